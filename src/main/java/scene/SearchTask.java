package scene;

import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;


/**
 * Starts the search for the saved place (kind 0): loads the saved sections of the scene, builds
 * the section index that SceneProcessor matches frames against, and turns frame scanning on.
 * Does nothing when the session is closed or a newer generation has started.
 */
public final class SearchTask implements Runnable {
    public final LocalArSession session;
    public final int generation;
    public final int kind;

    public SearchTask(LocalArSession session, int generation, int kind) {
        this.session = session;
        this.generation = generation;
        this.kind = kind;
    }

    private boolean isCurrent() {
        return !session.closed && generation == session.generationCounter.get();
    }

    @Override
    public void run() {
        if (!isCurrent()) return;
        try {
            ArrayList<SceneSection> sections = session.routeStore.listSavedModels(session.sceneId);
            if (!isCurrent()) return;
            if (sections.isEmpty()) {
                // Mask 14 keeps only the generation and the message.
                session.pendingResult.set(new SceneResult(generation, null, null, 0L,
                        "Не удалось восстановить карту места. Начните новую сессию.", 14));
                return;
            }
            session.sectionIndex = new LocalArSession.SectionIndex(sections);
            session.tracking = true;
            session.searching = true;
            session.searchStartTime = SystemClock.elapsedRealtime();
            session.scanning = true;
        } catch (Exception e) {
            Log.w("LocalARSession", "Loading saved place failed", e);
            if (isCurrent()) {
                session.pendingResult.set(new SceneResult(generation, null, null, 0L,
                        "Не удалось восстановить карту места. Начните новую сессию.", 14));
            }
        }
    }
}
