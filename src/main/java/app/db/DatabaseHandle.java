/*
 * A Closeable handle that gives out the database object and switches write-ahead logging.
 */
package app.db;

import java.io.Closeable;

public interface DatabaseHandle extends Closeable {
    v1.c_2 getDatabase();

    void setWriteAheadLoggingEnabled(boolean enabled);
}
