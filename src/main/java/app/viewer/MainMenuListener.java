/*
 * Handles clicks for the main screen: each listener is built with the activity and an integer id,
 * and onClick switches on that id to pick a single action. The actions read state held on
 * MainActivity (renderer, GL view, conversion controller, loading flag, export session) and either
 * start another activity, queue a task on the GL thread, or build and show an InfoSheetDialog. The
 * import actions for ids 4, 5 and 6 do nothing while the activity is loading, and 4 and 5 also do
 * nothing while a conversion is running. Any id outside 0–8 opens SettingsActivity.
 */
package app.viewer;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ModelPlanActivity;
import com.example.bim_inspector.ui.SettingsActivity;
import com.google.android.material.textfield.TextInputEditText;

import java.util.List;

import app.ar3.ArSessionHelper;
import app.ar3.DemoCatalog;
import app.ar3.ActionTask;
import app.ar3.ExportSession;
import app.ar3.InfoSheetDialog;
import app.ar3.ModelEntry;
import app.ar3.ModelRenderer;
import app.ifc.CancelListener;
import app.ifc.ConversionController;
import app.ifc.PendingConversion;
import app.ifc.PendingResultStore;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;

public final class MainMenuListener implements View.OnClickListener {
    /**
     * Fixed at construction; selects the branch of onClick, so one instance serves one button.
     */
    public final int id;
    public final MainActivity activity;

    public MainMenuListener(MainActivity activity, int id) {
        this.id = id;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.id) {
            case 0: {
                boolean initialized = MainActivity.initialized;
                this.activity.startActivity(new Intent(this.activity, ModelPlanActivity.class));
                break;
            }
            case 1: {
                // When previewHelper is null the click does nothing.
                DragCommand actionPanel = this.activity.previewHelper;
                if (actionPanel != null) {
                    actionPanel.invoke();
                }
                break;
            }
            case 2: {
                boolean initialized = MainActivity.initialized;
                // A press with something selected only clears the selection. Only a press with
                // nothing selected reaches the renderer.
                // The preview's selection is held by the callout controller of its toolbar.
                app.ar3.PreviewToolbar toolbar = this.activity.previewController;
                if (toolbar != null && toolbar.panel.lastSelectedId != null) {
                    toolbar.panel.reset();
                } else {
                    ModelRenderer renderer = this.activity.modelRenderer;
                    if (renderer != null) {
                        // throwUninitializedPropertyAccessException always throws, so the
                        // following throw null is never reached; the same pattern guards
                        // sessionHelper below.
                        GLSurfaceView modelPreviewGL = this.activity.modelPreviewGL;
                        if (modelPreviewGL == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                            throw null;
                        }
                        // queueEvent runs the task on the GL render thread, so the renderer is
                        // used on the thread that owns its GL context rather than the UI thread.
                        modelPreviewGL.queueEvent(new PanelRevealTask(renderer, this.activity));
                    }
                }
                break;
            }
            case 3: {
                boolean initialized = MainActivity.initialized;
                // startActivity throws ActivityNotFoundException when no app handles ACTION_VIEW;
                // the catch then shows the same address in an error dialog instead of crashing.
                try {
                    this.activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://bim-viewer.example/ifc-i-glb/")));
                } catch (ActivityNotFoundException ex) {
                    int zeroValue = InfoSheetDialog.ZERO_VALUE;
                    ArSessionHelper.showErrorDialog(this.activity, "Откройте сайт в браузере", "https://bim-viewer.example/ifc-i-glb/");
                }
                break;
            }
            case 4:
                if (!this.activity.loading) {
                    ConversionController ifcConversion = this.activity.sessionHelper;
                    if (ifcConversion == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
                        throw null;
                    }
                    if (!ifcConversion.isRunning()) {
                        ConversionController ifcConversion1 = this.activity.sessionHelper;
                        if (ifcConversion1 == null) {
                            Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
                            throw null;
                        }
                        // Before offering the file picker, earlier conversion results saved by the
                        // controller are checked.
                        PendingResultStore pendingStore = new PendingResultStore(ifcConversion1.activity);
                        List<PendingConversion> pending = pendingStore.loadPendingResults();
                        if (!pending.isEmpty()) {
                            for (PendingConversion entry : pending) {
                                // The first entry that has a local path or has received zero bytes
                                // opens the options dialog and returns, so the picker is skipped.
                                // Example: entries (no path, 500 bytes) then (a path, 0 bytes)
                                // match on the second. An empty list or no match falls through to
                                // the picker.
                                if (entry.localPath != null || entry.receivedBytes == 0L) {
                                    ConversionController ifcConversion2 = this.activity.sessionHelper;
                                    if (ifcConversion2 == null) {
                                        Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
                                        throw null;
                                    }
                                    ConversionController.showOptions(ifcConversion2, null, null, new ServiceFactory(this.activity, 10), 3);
                                    return;
                                }
                            }
                        }
                        this.activity.filePicker.launch(new String[]{"*/*"});
                    }
                }
                break;
            case 5:
                if (!this.activity.loading) {
                    ConversionController ifcConversion = this.activity.sessionHelper;
                    if (ifcConversion == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("sessionHelper");
                        throw null;
                    }
                    if (!ifcConversion.isRunning()) {
                        // cleanupLazy yields the shared ExportSession; its job is the last
                        // download started from this dialog.
                        ExportSession plyImport = (ExportSession) this.activity.cleanupLazy.getValue();
                        Job downloadJob = plyImport.job;
                        // Only one download dialog while a download is still running.
                        if (downloadJob == null || !downloadJob.isActive()) {
                            InfoSheetDialog dialog = new InfoSheetDialog(plyImport.activity, "Модель по ссылке", R.drawable.ic_model_link);
                            // Stored on the session so the session can reach the dialog after this
                            // method returns.
                            plyImport.dialog = dialog;
                            dialog.addText("Вставьте ссылку на файл IFC или GLB. Доступ к файлу должен быть открыт для скачивания.");
                            TextInputEditText input = dialog.addInputField(17, "https://…", "");
                            TextView statusText = dialog.createTextView("", 13.0f, false);
                            ViewGroup contentLayout = dialog.contentLayout;
                            contentLayout.addView(statusText);
                            // The bar starts hidden with a range of 0 to 1000; it, the status
                            // text, the input and the session are all passed to the ActionTask run
                            // by the action button.
                            ProgressBar percentBar = new ProgressBar(plyImport.activity, null, android.R.attr.progressBarStyleHorizontal);
                            percentBar.setVisibility(View.GONE);
                            percentBar.setMax(1000);
                            contentLayout.addView(percentBar);
                            ActionTask action = new ActionTask(input, dialog, percentBar, statusText, plyImport, 1);
                            InfoSheetDialog.styleActionButton$default(dialog, "Загрузить", action, 6);
                            // Cancelling the dialog hands the session to CancelListener with code
                            // 1.
                            dialog.setOnCancelListener(new CancelListener(1, plyImport));
                            dialog.showStatus("Отмена");
                            dialog.show();
                        }
                    }
                }
                break;
            case 6:
                if (!this.activity.loading) {
                    List list = DemoCatalog.demos;
                    MainActionHandler demoAction = new MainActionHandler(this.activity, 1);
                    InfoSheetDialog dialog6 = new InfoSheetDialog(this.activity, "Тестовые модели", R.drawable.ic_inspector_cube);
                    dialog6.showStatus("Закрыть");
                    // index is counted by hand alongside the loop; the negative check only trips
                    // after more than Integer.MAX_VALUE items.
                    int index = 0;
                    for (Object item : DemoCatalog.demos) {
                        int i = index + 1;
                        if (index < 0) {
                            CollectionsKt.throwIndexOverflow();
                            throw null;
                        }
                        ModelEntry demo = (ModelEntry) item;
                        LinearLayout row = new LinearLayout(this.activity);
                        row.setOrientation(0);
                        row.setGravity(16);
                        int dpToPx = DemoCatalog.dpToPx(this.activity, 8);
                        int dpToPx2 = DemoCatalog.dpToPx(this.activity, 10);
                        int dpToPx3 = DemoCatalog.dpToPx(this.activity, 12);
                        int dpToPx4 = DemoCatalog.dpToPx(this.activity, 10);
                        row.setPadding(dpToPx, dpToPx2, dpToPx3, dpToPx4);
                        row.setMinimumHeight(DemoCatalog.dpToPx(this.activity, 82));
                        GradientDrawable cardBackground = new GradientDrawable();
                        cardBackground.setColor(-1);
                        cardBackground.setCornerRadius((float) DemoCatalog.dpToPx(this.activity, 8));
                        // A 1 dp stroke is clamped to at least one pixel, so the card border is
                        // drawn even if the conversion yields 0.
                        int strokeWidth = DemoCatalog.dpToPx(this.activity, 1);
                        if (strokeWidth < 1) {
                            strokeWidth = 1;
                        }
                        cardBackground.setStroke(strokeWidth, -2104344);
                        row.setBackground(cardBackground);
                        row.setClickable(true);
                        row.setFocusable(true);
                        TypedValue outValue = new TypedValue();
                        // The foreground is set only when the theme resolves the attribute;
                        // otherwise the row has none.
                        if (this.activity.getTheme().resolveAttribute(16843534, outValue, true)) {
                            row.setForeground(this.activity.getDrawable(outValue.resourceId));
                        }
                        row.setContentDescription(demo.title);
                        // Tags are zero-based: the first demo row gets "demo_model_0".
                        row.setTag("demo_model_" + index);
                        // Each row's listener gets the dialog, the shared handler and that row's
                        // demo entry.
                        row.setOnClickListener(new DemoItemClickListener(dialog6, demoAction, demo, 5));
                        ImageView thumbnail = new ImageView(this.activity);
                        thumbnail.setImageResource(demo.thumbnail);
                        thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);
                        thumbnail.setImportantForAccessibility(2);
                        LinearLayout.LayoutParams thumbnailParams = new LinearLayout.LayoutParams(DemoCatalog.dpToPx(this.activity, 56), DemoCatalog.dpToPx(this.activity, 60));
                        thumbnailParams.setMarginEnd(DemoCatalog.dpToPx(this.activity, 10));
                        row.addView(thumbnail, thumbnailParams);
                        LinearLayout textColumn = new LinearLayout(this.activity);
                        textColumn.setOrientation(1);
                        TextView title = new TextView(this.activity);
                        title.setText(demo.title);
                        title.setTextSize(14.0f);
                        Typeface fontByRes = ResourcesCompat.getFont(this.activity, R.font.inter_semibold);
                        // If the font cannot be loaded, the else branch throws
                        // IllegalArgumentException mid-loop, so the dialog is never shown and rows
                        // built so far are lost.
                        if (fontByRes != null) {
                            title.setTypeface(fontByRes);
                            title.setTextColor(-14671063);
                            textColumn.addView(title);
                            TextView detail = new TextView(this.activity);
                            detail.setText(demo.detail);
                            detail.setTextSize(12.0f);
                            detail.setTextColor(-9997955);
                            detail.setPadding(0, DemoCatalog.dpToPx(this.activity, 5), 0, 0);
                            textColumn.addView(detail);
                            // Width 0 with weight 1 lets the text column take all width left after
                            // the thumbnail and its margin.
                            row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
                            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-1, -2);
                            rowParams.bottomMargin = DemoCatalog.dpToPx(this.activity, 8);
                            dialog6.contentLayout.addView(row, rowParams);
                            // index advances only after the row is added, keeping tags in step
                            // with row order.
                            index = i;
                        } else {
                            throw new IllegalArgumentException("Required value was null.");
                        }
                    }
                    // Shown once, after every demo row has been added.
                    dialog6.show();
                }
                break;
            case 7: {
                boolean initialized = MainActivity.initialized;
                this.activity.showArConsentDialog();
                break;
            }
            case 8: {
                boolean initialized = MainActivity.initialized;
                // Nothing is removed here; removal runs only when the dialog's action button
                // triggers DialogOptionAction.
                InfoSheetDialog dialog = new InfoSheetDialog(this.activity, "Убрать модель из превью?", R.drawable.ic_inspector_delete);
                dialog.addText("Превью будет очищено. Исходный файл останется на устройстве. Обычную модель можно снова открыть из списка недавних; тестовую — из демомоделей.");
                InfoSheetDialog.styleActionButton$default(dialog, "Убрать модель", new DialogOptionAction(dialog, this.activity, 0), 2);
                dialog.showStatus("Отмена");
                dialog.show();
                break;
            }
            // Reached for every id other than 0 to 8.
            default: {
                boolean initialized = MainActivity.initialized;
                this.activity.startActivity(new Intent(this.activity, SettingsActivity.class));
                break;
            }
        }
    }
}
