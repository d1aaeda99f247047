package app.dispatch;

import app.content.r_2;
import app.util2.j;

/**
 * Log tag and the file suffixes of the SQLite database.
 */
public abstract class DatabasePathHelper {

    public static final String TAG;

    public static final String[] DATABASE_SUFFIXES;

    static {
        String tag = r_2.d("WrkDbPathHelper");
        j.d(tag, "tagWithPrefix(\"WrkDbPathHelper\")");
        TAG = tag;
        // SQLite side files beside the database: rollback journal, shared memory, write-ahead log.
        DATABASE_SUFFIXES = new String[]{"-journal", "-shm", "-wal"};
    }
}
