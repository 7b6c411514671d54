// Stand-in for the host's listener of a filter container search.
package kd.bos.form.control.events;

public interface SearchClickListener {
    void click(SearchClickEvent e);
}
