// Stand-in for the host's event of a list pager click.
package kd.bos.form.events;

import java.util.EventObject;

public class PagerClickEvent extends EventObject {
    public PagerClickEvent(Object source) {
        super(source);
    }
}
