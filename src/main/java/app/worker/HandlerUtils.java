package app.worker;

import android.os.Handler;
import android.os.Looper;

public abstract class HandlerUtils {

    /**
     * Creates a {@link Handler} on the given looper whose messages are asynchronous.
     */
    public static Handler createAsyncHandler(Looper looper) {
        // Handler.createAsync needs API 28 or later. Its messages are not held back by
        // synchronization barriers.
        return Handler.createAsync(looper);
    }
}
