// Stand-in for the host's transaction scopes.
package kd.bos.db.tx;

import kd.bos.db.DB;

public class TX {

    /** A new transaction of this thread, apart from any the caller is in. */
    public static TXHandle requiresNew() {
        return new TXHandle(DB.beginTransaction());
    }
}
