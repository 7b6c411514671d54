// Stand-in for the host's tab container; remembers the active tab.
package kd.bos.form.container;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;

public class Tab extends Control {
    private String activeTabKey;

    public Tab(String key, IFormView view) {
        super(key, view);
    }

    public void activeTab(String tabKey) {
        this.activeTabKey = tabKey;
    }

    public String getActiveTabKey() {
        return activeTabKey;
    }
}
