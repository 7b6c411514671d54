// Stand-in for the host's id generator; ids come from the database's one sequence.
package kd.bos.id;

import kd.bos.db.DB;

public class ID {

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = DB.genLongId("");
        }
        return ids;
    }
}
