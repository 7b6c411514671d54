// Stand-in for the host's event of a closed message box.
package kd.bos.form.events;

import java.util.EventObject;

public class MessageBoxClosedEvent extends EventObject {
    public MessageBoxClosedEvent(Object source) {
        super(source);
    }
}
