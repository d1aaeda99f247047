package app.ar3;

import android.view.View;

import kotlin.jvm.functions.Function0;

/**
 * Main button of the reset prompt. When a saved place exists it reads "Восстановить место" and
 * restarts with the saved place ({@code onRestore}); otherwise it reads "Сбросить размещение"
 * and starts a new session ({@code onNewSession}, the same action as "Новая сессия").
 */
public final class RestoreChoiceListener implements View.OnClickListener {
    public final boolean restoreOffered;
    public final PlacementSavePanel panel;
    public final Function0 onRestore;
    public final Function0 onNewSession;

    public RestoreChoiceListener(boolean restoreOffered, PlacementSavePanel panel, Function0 onRestore, Function0 onNewSession) {
        this.restoreOffered = restoreOffered;
        this.panel = panel;
        this.onRestore = onRestore;
        this.onNewSession = onNewSession;
    }

    @Override
    public void onClick(View view) {
        panel.hide();
        if (restoreOffered) {
            onRestore.invoke();
        } else {
            onNewSession.invoke();
        }
    }
}
