/*
 * Handles clicks for the buttons of a placement save panel, choosing the action by a code fixed at
 * construction so one class serves every button. Codes 1, 3 and 5 clear the saved placement, 2 and
 * 4 hide the panel, 6 finishes the host activity, 0 saves the place and any other code restores
 * it.
 */
package app.ar3;

import android.view.View;

public final class ActionClickListener2 implements View.OnClickListener {
    public final PlacementSavePanel host;
    public final int action;

    public ActionClickListener2(PlacementSavePanel host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override public final void onClick(View v) {
        switch (action) {
            case 0:
                // Saving goes ahead only if checkAvailable passes for this label. The tracker then
                // saves and the panel shows its saving state with the value 30.
                if (host.checkAvailable("Сохранение места")) {
                    host.tracker.save();
                    host.showSavingState(30);
                }
                break;
            case 1:
                host.placementStore.clearSaved();
                break;
            case 2:
                host.hide();
                break;
            case 3:
                host.placementStore.clearSaved();
                break;
            case 4:
                host.hide();
                break;
            case 5:
                host.placementStore.clearSaved();
                break;
            case 6:
                host.activity.finish();
                break;
            // Any code outside 0 to 6 lands here. The session is restored only if checkAvailable
            // passes for the restore label.
            default:
                if (host.checkAvailable("Восстановление места")) {
                    host.sessionStore.restore();
                }
                break;
        }
    }
}
