/*
 * Runs one of three UI or scheduling jobs chosen by kind, casting its four untyped arguments to
 * the types that job expects. Kind 0 cancels a work-spec id in every scheduler and reschedules
 * eligible work. Kind 1 shows a freshly loaded model on MainActivity, records its triangle count
 * and ends the loading state. Any other kind either answers a pending callback or opens a sheet
 * that offers to restore a saved scene placement. The argument order given to the constructor must
 * match the casts in run.
 */
package app.dispatch;

import android.content.SharedPreferences;
import android.text.SpannableString;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatButton;
import androidx.work.Configuration;
import androidx.work.impl.Scheduler;
import androidx.work.impl.Schedulers;
import androidx.work.impl.WorkDatabase;

import app.ar3.DismissListener2;
import app.ar3.InfoSheetDialog;
import app.ar3.TypeBadgeSpan;
import app.ar3.WeakRegistry;
import app.ifc.DialogActionTask;
import app.license.LicenseManager;
import app.viewer.BIModel;
import app.viewer.CallbackDispatcher;
import app.viewer.DialogCallbackAction;
import app.viewer.GlbMesh;
import app.viewer.GlbModel;
import scene.LocalSceneMap;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class TaskRunnable implements Runnable {

    /**
     * 0 and 1 select their own branches, and every other value falls through to the scene-restore
     * dialog.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public TaskRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override
    public final void run() {
        int kind = this.kind;
        Object fourth = this.fourth;
        Object third = this.third;
        Object second = this.second;
        Object first = this.first;
        switch (kind) {
            case 0:
                List schedulers = (List) first;
                // The work-spec id (WorkManager 2.7 has no WorkGenerationalId).
                String id = (String) second;
                Configuration configuration = (Configuration) third;
                WorkDatabase workDatabase = (WorkDatabase) fourth;
                // Every scheduler cancels the id before the reschedule pass runs.
                for (Scheduler scheduler : (List<Scheduler>) schedulers) {
                    String str = id;
                    scheduler.cancel(str);
                }
                Schedulers.schedule(configuration, workDatabase, schedulers);
                break;
            case 1:
                MainActivity mainActivity = (MainActivity) first;
                SharedPreferences sharedPreferences = (SharedPreferences) second;
                GlbModel glbModel = (GlbModel) third;
                BIModel biModel = (BIModel) fourth;
                boolean initialized = MainActivity.initialized;
                // Nothing is touched once the activity is finishing or destroyed, and in that case
                // loading also stays true.
                if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
                    mainActivity.clearPreview();
                    // Each lateinit view reference throws if it was never assigned. 8 is GONE and
                    // 0 is VISIBLE, so the load buttons give way to the action buttons and the
                    // preview.
                    View view = mainActivity.layoutLoadButtons;
                    if (view == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("layoutLoadButtons");
                        throw null;
                    }
                    view.setVisibility(8);
                    View view2 = mainActivity.actionButtonsLayout;
                    if (view2 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("actionButtonsLayout");
                        throw null;
                    }
                    view2.setVisibility(0);
                    View view3 = mainActivity.modelPreviewLayout;
                    if (view3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout");
                        throw null;
                    }
                    view3.setVisibility(0);
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    Iterator it = glbModel.elements.iterator();
                    // Triangles are summed per mesh using integer division, so meshes with 9 and 5
                    // indices give 3 + 1 = 4.
                    long triangleCount = 0;
                    while (it.hasNext()) {
                        triangleCount += ((GlbMesh) it.next()).indexCount / 3L;
                    }
                    // apply() writes asynchronously, so the stored count may be saved after the UI
                    // updates below.
                    editor.putLong("current_model_triangles", triangleCount).apply();
                    mainActivity.updateModelInfo(biModel);
                    mainActivity.showModelPreview(biModel);
                    // After the preview is shown, an overlay that is already on screen hides it
                    // again; otherwise only the loading indicator is hidden.
                    if (mainActivity.overlayShown) {
                        mainActivity.hideModelPreview();
                    } else {
                        mainActivity.hideLoading();
                    }
                    View btnLoadDemo = mainActivity.btnLoadDemo;
                    if (btnLoadDemo == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("btnLoadDemo");
                        throw null;
                    }
                    // Re-enabling the demo button and clearing loading end the load; both steps
                    // are skipped when the activity is gone.
                    btnLoadDemo.setEnabled(true);
                    mainActivity.loading = false;
                    break;
                }
                return;
            default:
                MainActivity mainActivity2 = (MainActivity) first;
                LocalSceneMap localSceneMap = (LocalSceneMap) second;
                CallbackDispatcher callbackDispatcher = (CallbackDispatcher) third;
                String callbackId = (String) fourth;
                WeakHashMap weakHashMap = WeakRegistry.cache;
                // A gone activity is dropped from the registry without invoking the callback, so
                // callbackId gets no answer.
                if (mainActivity2.isFinishing() || mainActivity2.isDestroyed()) {
                    weakHashMap.remove(mainActivity2);
                    break;
                } else if (localSceneMap == null) {
                    weakHashMap.remove(mainActivity2);
                    callbackDispatcher.invoke(callbackId, Boolean.FALSE);
                    break;
                } else {
                    InfoSheetDialog infoSheetDialog = new InfoSheetDialog(mainActivity2, "Разместить модель", R.drawable.ic_inspector_info);
                    infoSheetDialog.setOnDismissListener(new DismissListener2(1, mainActivity2));
                    // savedAt is read as epoch milliseconds and shown as day.month · hour:minute
                    // in the default locale.
                    infoSheetDialog.addText("Есть сохранённые места модели. Последний обзор — " + new SimpleDateFormat("dd.MM · HH:mm", Locale.getDefault()).format(new Date(localSceneMap.savedAt)) + ". Осмотрите один из знакомых участков: приложение автоматически найдёт подходящую запись. Данные хранятся на устройстве, пока модель есть в недавних. Интернет не нужен.");
                    DialogActionTask dialogActionTask = new DialogActionTask(mainActivity2, infoSheetDialog, callbackDispatcher, callbackId);
                    String actionText = "Восстановить сессию";
                    CharSequence charSequence = actionText;
                    InfoSheetDialog.styleActionButton$default(infoSheetDialog, actionText, dialogActionTask, 6);
                    // Without pro access the label gets a two-space PRO suffix; with it, the text
                    // set by styleActionButton stays.
                    boolean isLicensed = new LicenseManager(mainActivity2).getLicenseStatus().getHasProAccess();
                    AppCompatButton paperButton = infoSheetDialog.actionButton;
                    if (!isLicensed) {
                        boolean isLicensed2 = new LicenseManager(mainActivity2).getLicenseStatus().getHasProAccess();
                        if (!isLicensed2) {
                            String str2 = actionText + "  PRO";
                            SpannableString spannableString = new SpannableString(str2);
                            // The badge covers the last three characters, so a 19-character label
                            // becomes 21 long with the span running from 18 to 21; flag 33 is
                            // SPAN_EXCLUSIVE_EXCLUSIVE.
                            spannableString.setSpan(new TypeBadgeSpan(mainActivity2, "PRO", 10.0f), str2.length() - 3, str2.length(), 33);
                            charSequence = spannableString;
                        }
                        paperButton.setText(charSequence);
                    }
                    // Sizes are given in dp, multiplied by density and truncated, so a density of
                    // 2.5 gives a minimum height of 135 px and padding of 30 by 25 px.
                    float f = paperButton.getResources().getDisplayMetrics().density;
                    paperButton.setMinimumHeight((int) (54 * f));
                    int i = (int) (12 * f);
                    int i2 = (int) (10 * f);
                    paperButton.setPadding(i, i2, i, i2);
                    // Two lines and a wrap-content height (-2) let the longer PRO label wrap
                    // instead of being clipped.
                    paperButton.setSingleLine(false);
                    paperButton.setMaxLines(2);
                    ViewGroup.LayoutParams layoutParams = paperButton.getLayoutParams();
                    layoutParams.height = -2;
                    paperButton.setLayoutParams(layoutParams);
                    // The new-session row is a second path through the same callbackDispatcher and
                    // callbackId, passed with the value 8.
                    LinearLayout newSessionRow = infoSheetDialog.createClickableRow("Начать новую сессию", "Разместить заново. Сохранённые места не удаляются; новые обзоры добавляются отдельно.", new DialogCallbackAction(infoSheetDialog, callbackDispatcher, callbackId, 8));
                    infoSheetDialog.contentLayout.addView(newSessionRow);
                    infoSheetDialog.showStatus("Отмена");
                    infoSheetDialog.show();
                    break;
                }
        }
    }
}
