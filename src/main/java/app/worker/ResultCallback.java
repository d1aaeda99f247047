package app.worker;

/**
 * Receives an integer code together with an associated value.
 */
public interface ResultCallback {
    /**
     * AssetCache.dispatch delivers here on its executor's thread.
     */
    void onResult(int id, Object result);
}
