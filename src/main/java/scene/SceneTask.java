package scene;

/**
 * Work on the local scene session's executor.
 * The boolean form loads the saved scene of the session: {@code paused} tells whether one exists,
 * the frame source hears it, and with PRO requested the search for it starts at once.
 * The int form (2) clears the tracker state after {@code LocalArSession.resetTracking()}.
 */
public final class SceneTask implements Runnable {
    public final LocalArSession session;
    public final boolean proActive;
    public final int kind;

    public SceneTask(LocalArSession session, boolean proActive) {
        this.session = session;
        this.proActive = proActive;
        this.kind = 1;
    }

    public SceneTask(LocalArSession session, int kind) {
        this.session = session;
        this.proActive = false;
        this.kind = kind;
    }

    @Override
    public void run() {
        LocalArSession session = this.session;
        if (kind == 1) {
            session.paused = session.sceneStore.loadScene(session.sceneId) != null;
            session.tracking = true;
            session.ready = true;
            if (session.closed) return;
            session.frameSource.invoke(session.paused);
            if (proActive && session.paused) {
                new SearchTask(session, session.generationCounter.get(), 0).run();
            }
            return;
        }
        // Results of earlier generations are already dropped by the generation counter; here the
        // per-reference trackers, the pose priors and the feature tracker start empty.
        session.matcher.reset();
        synchronized (session.estimator) {
            session.estimator.entries.clear();
        }
        PlaneTracker tracker = session.searchCache;
        if (tracker != null) tracker.clear();
    }
}
