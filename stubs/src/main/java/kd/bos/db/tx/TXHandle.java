// Stand-in for the host's transaction handle: commits on close unless marked for rollback.
package kd.bos.db.tx;

import java.sql.Connection;

import kd.bos.db.DB;

public class TXHandle implements AutoCloseable {
    private final Connection conn;
    private boolean rollback;

    TXHandle(Connection conn) {
        this.conn = conn;
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        DB.endTransaction(conn, rollback);
    }
}
