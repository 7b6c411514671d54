// Stand-in for the host's filter container of a list: its search fires listeners, then refreshes.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.SearchClickEvent;
import kd.bos.form.control.events.SearchClickListener;

public class FilterContainer extends Control {
    private final List<SearchClickListener> listeners = new ArrayList<>();

    public FilterContainer(String key, IFormView view) {
        super(key, view);
    }

    public void addSearchClickListener(SearchClickListener listener) {
        listeners.add(listener);
    }

    /** Host side: tells the listeners of a search with these fast filter values. */
    public void fireSearch(List<Map<String, List<Object>>> fastFilterValues) {
        SearchClickEvent e = new SearchClickEvent(this, fastFilterValues);
        for (SearchClickListener listener : listeners) {
            listener.click(e);
        }
    }
}
