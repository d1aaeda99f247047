/*
 * Runnable for an AR placement activity whose job depends on the constructor used. The (activity,
 * string, flag) form sets mode 0: the string is a status message routed to the record button and
 * save panel by keywords (restored, prepare, pro_required) or prefixes (search:, searchhint:,
 * record:). Any other text is shown as a note, or with retry buttons when the flag is set. The
 * (activity, flag, callback) form sets mode 1, which switches session depth, logs the outcome and
 * reports success or the error to the callback on the UI thread.
 */
package app.ar3;

import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.widget.AppCompatButton;
import androidx.preference.PreferenceManager;
import app.dispatch.SwitchTask;
import app.qr.TrackingLog;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.ARSceneRecordButton;
import com.google.ar.core.Config;
import com.google.ar.core.Session;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;
import scene.LocalArSession;
import scene.PlacementMode;

public final class PlacementStatusTask implements Runnable {
    public final int mode;
    public final Object payload;
    public final boolean flag;
    public final ARPlacementActivity activity;

    public PlacementStatusTask(ARPlacementActivity activity, boolean flag, Function1 function1) {
        this.mode = 1;
        this.activity = activity;
        this.flag = flag;
        this.payload = function1;
    }

    @Override
    public final void run() {
        boolean flag3;
        int mode2 = this.mode;
        Config.DepthMode depthMode = null;
        boolean z = false;
        switch (mode2) {
            case 0:
                ARPlacementActivity activity = this.activity;
                String payload = (String) this.payload;
                flag3 = this.flag;
                int index = ARPlacementActivity.DEFAULT_INDEX;
                // Messages arriving after the activity is destroyed or finishing are dropped, so
                // no dead views are touched.
                if (activity.isDestroyed() || activity.isFinishing()) {
                    return;
                }
                activity.updateRecordButton();
                // For restored, the panel shows a confirmation and hides the place button. It then
                // waits 1600 ms, fades out over 400 ms, and runs HideViewRunnable.
                if (Intrinsics.areEqual(payload, "restored")) {
                    activity.updateControlStates();
                    PlacementSavePanel savePanel = activity.scanController;
                    if (savePanel != null) {
                        savePanel.showMessage("Привязка восстановлена", "Проверьте совпадение модели с объектом перед работой.");
                        AppCompatButton primary = savePanel.placeButton;
                        primary.setVisibility(8);
                        savePanel.layoutPanel();
                        savePanel.panel.animate().alpha(0.0f).setStartDelay(1600L).setDuration(400L).withEndAction(new HideViewRunnable(savePanel, 2)).start();
                        return;
                    }
                    return;
                }
                if (Intrinsics.areEqual(payload, "prepare")) {
                    // prepare does nothing unless proAccess is set and stillInUse is not.
                    if (activity.proAccess && !activity.stillInUse) {
                        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
                        // One-time migration guarded by depth_choice_v2. The first run forces
                        // depth_api_enabled off and marks the choice done, so later runs keep
                        // whatever the user set.
                        if (!sharedPreferences.getBoolean("depth_choice_v2", false)) {
                            sharedPreferences.edit().putBoolean("depth_api_enabled", false).putBoolean("depth_choice_v2", true).apply();
                        }
                        // Seeds opacity once from the older transparency value, clamped to 0..100
                        // first. For example, 30 becomes opacity 70, and 150 clamps to 100 and
                        // gives 0.
                        if (!sharedPreferences.contains("ar_default_opacity")) {
                            sharedPreferences.edit().putInt("ar_default_opacity", 100 - RangesKt.coerceIn(sharedPreferences.getInt("ar_default_transparency", 0), 0, 100)).apply();
                        }
                        if (sharedPreferences.getBoolean("offer_place_saving", false)) {
                            PlacementSavePanel savePanel2 = activity.scanController;
                            if (savePanel2 != null) {
                                savePanel2.showSavePrompt();
                                return;
                            }
                            return;
                        }
                        return;
                    }
                    return;
                }
                if (Intrinsics.areEqual(payload, "pro_required")) {
                    PlacementSavePanel savePanel3 = activity.scanController;
                    if (savePanel3 != null) {
                        savePanel3.hide();
                    }
                    activity.updateControlStates();
                    ModelAxisDialogs.showProFeatureDialog(activity, "Сохранение и восстановление места", true);
                    return;
                }
                if (StringsKt.startsWith(payload, "search:", false)) {
                    PlacementSavePanel savePanel4 = activity.scanController;
                    if (savePanel4 != null) {
                        // The text after the first colon must parse as an integer, e.g.
                        // "search:40" gives 40. Anything else throws NumberFormatException out of
                        // run.
                        savePanel4.updateProgress(Integer.parseInt(StringsKt.substringAfter(payload, ':', payload)));
                        return;
                    }
                    return;
                }
                if (StringsKt.startsWith(payload, "searchhint:", false)) {
                    PlacementSavePanel savePanel5 = activity.scanController;
                    if (savePanel5 != null) {
                        // valueOf needs the exact PlacementMode constant name and throws
                        // otherwise. The panel changes only while progress is active and the hint
                        // differs, and it then redraws with its current progress value.
                        PlacementMode hint = PlacementMode.valueOf(StringsKt.substringAfter(payload, ':', payload));
                        Intrinsics.checkNotNullParameter(hint, "hint");
                        if (!savePanel5.progressActive || savePanel5.mode == hint) {
                            return;
                        }
                        savePanel5.mode = hint;
                        savePanel5.updateProgress(savePanel5.progressValue);
                        savePanel5.layoutPanel();
                        return;
                    }
                    return;
                }
                if (StringsKt.startsWith(payload, "record:", false)) {
                    // record: updates are ignored while the scene is being saved, and they apply
                    // only while the cloud session reports busy.
                    if (activity.isSavingScene) {
                        return;
                    }
                    LocalArSession localArSession = activity.cloudSession;
                    if (localArSession != null && localArSession.isBusy()) {
                        z = true;
                    }
                    if (z) {
                        int remainingSceneRecordingSeconds = Integer.parseInt(StringsKt.substringAfter(payload, ':', payload));
                        ARSceneRecordButton recordButton = activity.sceneRecordButton;
                        // sceneRecordButton is a lateinit property, and reading it before
                        // assignment throws.
                        if (recordButton == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sceneRecordButton");
                            throw null;
                        }
                        if (recordButton.recording) {
                            // A positive count announces the remaining seconds. Zero or less
                            // switches the description to the saving message.
                            recordButton.setContentDescription(remainingSceneRecordingSeconds > 0 ? "Запись места · осталось " + remainingSceneRecordingSeconds + " секунд" : "Сохраняем карту места");
                        }
                        PlacementSavePanel savePanel6 = activity.scanController;
                        if (savePanel6 != null) {
                            savePanel6.showSavingState(remainingSceneRecordingSeconds);
                            return;
                        }
                        return;
                    }
                    return;
                }
                // Unmatched text is a message. Without the flag it is shown with the place button
                // hidden and fades out after a 5000 ms delay. With the flag the panel stays up
                // with a retry button, a new session button and the home view visible.
                if (!flag3) {
                    PlacementSavePanel savePanel7 = activity.scanController;
                    if (savePanel7 != null) {
                        savePanel7.showMessage("Сохранение места", payload);
                        AppCompatButton primary2 = savePanel7.placeButton;
                        primary2.setVisibility(8);
                        savePanel7.layoutPanel();
                        savePanel7.panel.animate().alpha(0.0f).setStartDelay(5000L).setDuration(400L).withEndAction(new HideViewRunnable(savePanel7, 1)).start();
                        return;
                    }
                    return;
                }
                PlacementSavePanel savePanel8 = activity.scanController;
                if (savePanel8 != null) {
                    savePanel8.showMessage("Место не распознано", payload);
                    AppCompatButton primary3 = savePanel8.placeButton;
                    primary3.setVisibility(0);
                    primary3.setText("Попробовать ещё раз");
                    primary3.setOnClickListener(new ActionClickListener2(savePanel8, 7));
                    View cancel = savePanel8.newSessionButton;
                    cancel.setVisibility(0);
                    cancel.setOnClickListener(new ActionClickListener2(savePanel8, 1));
                    savePanel8.homeView.setVisibility(0);
                    savePanel8.layoutPanel();
                    return;
                }
                return;
            default:
                ARPlacementActivity activity2 = this.activity;
                boolean flag4 = this.flag;
                Function1 callback = (Function1) this.payload;
                int index2 = ARPlacementActivity.DEFAULT_INDEX;
                try {
                    // Either outcome reaches the callback through runOnUiThread. An exception from
                    // switching depth, clearing the texture or logging is passed to SwitchTask
                    // instead of the success call.
                    activity2.arSessionManager.setDepthEnabled(flag4);
                    BackgroundRenderer backgroundRenderer = activity2.backgroundRenderer;
                    if (backgroundRenderer == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("backgroundRenderer");
                        throw null;
                    }
                    // The renderer's depth texture is cleared after every switch, whether depth
                    // was turned on or off.
                    backgroundRenderer.clearDepthTexture();
                    // useDepth needs both the request and proAccess, so without pro access it
                    // stays false even if the session enabled depth.
                    activity2.useDepth = flag4 && activity2.proAccess;
                    TrackingLog trackingLog = (TrackingLog) activity2.lazyLogger.getValue();
                    StringBuilder sb = new StringBuilder();
                    sb.append("depth requested=");
                    sb.append(flag4);
                    sb.append(" available=");
                    sb.append(activity2.arSessionManager.depthEnabled);
                    sb.append(" engine=");
                    // The logged engine value is the session config's depth mode, or null when
                    // there is no session or config.
                    Session session = activity2.arSessionManager.arSession;
                    if (session != null) {
                        Config config = session.getConfig();
                        if (config != null) {
                            depthMode = config.getDepthMode();
                        }
                    }
                    sb.append(depthMode);
                    trackingLog.log(sb.toString());
                    activity2.runOnUiThread(() -> callback.invoke(Boolean.TRUE));
                    return;
                } catch (Exception error) {
                    activity2.runOnUiThread(new SwitchTask(callback, activity2, error, 5));
                    return;
                }
        }
    }

    public PlacementStatusTask(ARPlacementActivity activity, String str, boolean z) {
        this.mode = 0;
        this.activity = activity;
        this.payload = str;
        this.flag = z;
    }
}
