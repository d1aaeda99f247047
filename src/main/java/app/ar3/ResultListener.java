package app.ar3;

/** Receives the last result the AR screen kept (ARPlacementActivity.lastResult). */
public interface ResultListener {
    void onResult(Object result);
}
