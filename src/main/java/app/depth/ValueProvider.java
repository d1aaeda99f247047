package app.depth;

/** One depth-capture write, run on the DepthCapture thread (DispatchRunnable kind 11). */
public interface ValueProvider {
    void write() throws Exception;
}
