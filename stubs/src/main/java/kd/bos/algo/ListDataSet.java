// Stand-in host part: a data set held in memory.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * In this stub rows come from a list read once by a cursor; names match ignoring case, and close
 * only ends the reading.
 */
public class ListDataSet implements DataSet {
    private final List<String> columns;
    private final List<Object[]> rows;
    private int next;

    public ListDataSet(List<String> columns, List<Object[]> rows) {
        this.columns = new ArrayList<>(columns);
        this.rows = rows;
    }

    public boolean hasNext() {
        return next < rows.size();
    }

    public Row next() {
        final Object[] values = rows.get(next++);
        return new Row() {
            public Object get(int index) {
                return values[index];
            }

            public Object get(String column) {
                int index = indexOf(column);
                if (index < 0) {
                    throw new IllegalArgumentException("No column " + column + " in " + columns);
                }
                return values[index];
            }
        };
    }

    private int indexOf(String column) {
        String wanted = column.toLowerCase(Locale.ROOT);
        for (int i = 0; i < columns.size(); i++) {
            if (columns.get(i).toLowerCase(Locale.ROOT).equals(wanted)) {
                return i;
            }
        }
        return -1;
    }

    public List<String> getColumnNames() {
        return columns;
    }

    public void close() {
        next = rows.size();
    }
}
