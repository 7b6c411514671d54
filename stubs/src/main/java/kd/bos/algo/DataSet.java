// Stand-in for the host's data set: the rows of a query, read in order.
package kd.bos.algo;

import java.util.Iterator;
import java.util.List;

public interface DataSet extends Iterable<Row>, AutoCloseable {

    boolean hasNext();

    Row next();

    @Override
    void close();

    /** The column names, in select order. */
    List<String> getColumnNames();

    @Override
    default Iterator<Row> iterator() {
        return new Iterator<Row>() {
            public boolean hasNext() {
                return DataSet.this.hasNext();
            }

            public Row next() {
                return DataSet.this.next();
            }
        };
    }
}
