/*
 * Holds the settings for opening a database: a context, a name, a callback and two flags for data
 * loss and in-memory use. The callback is passed to j.e before any field is set.
 */
package app.db;

import android.content.Context;

import app.util2.j;

public final class DatabaseConfiguration {
    public final Context context;
    public final String name;
    public final j0.d_2 callback;
    public final boolean allowDataLoss;
    public final boolean inMemory;

    public DatabaseConfiguration(Context context, String name, j0.d_2 callback, boolean allowDataLoss, boolean inMemory) {
        j.e(callback, "callback");
        this.context = context;
        this.name = name;
        this.callback = callback;
        this.allowDataLoss = allowDataLoss;
        this.inMemory = inMemory;
    }
}
