/*
 * Drives the IFC-to-GLB conversion flow for a MainActivity. It registers an open-document picker
 * and a GLB save picker, shows an options sheet, and runs a conversion coroutine behind a progress
 * sheet. showOptions and onFilePicked lead into startConversion. startConversion builds the
 * progress UI, stores a GlbDownloader in activeRequest and launches IfcConvertTask in the
 * activity's lifecycle scope, keeping the Job in conversionJob. isRunning guards showOptions,
 * onFilePicked and startConversion, so only one conversion runs at a time. cancelConversion,
 * onDestroy and deleteConvertedFile share activeRequest, progressDialog and pendingFile, and
 * deleteConvertedFile consults PendingResultStore so that recorded files are kept unless forced.
 */
package app.ifc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.h0_2;

import app.ar.SupportUtils;
import app.ar3.InfoSheetDialog;
import app.dispatch.CallbackAdapter;
import app.license.LicenseManager;
import app.viewer.CallbackDispatcher;
import app.viewer.DragCommand;
import app.viewer.DemoItemClickListener;
import app.viewer.DialogCallbackAction;
import app.viewer.ServiceFactory;
import scene.InitTask;

import callbacks.DocumentCallback;
import tasks.ConversionTask;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.R;

import com.google.android.material.progressindicator.LinearProgressIndicator;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

public final class ConversionController implements DefaultLifecycleObserver {

    public final MainActivity activity;
    /**
     * Open-document picker; its result is delivered to the CallbackAdapter built with this
     * controller.
     */
    public final ActivityResultLauncher pickerLauncher;
    /** "Save GLB as" document picker; DocumentCallback copies pendingFile to the chosen Uri. */
    public final ActivityResultLauncher<String> saveLauncher;
    /**
     * The most recently shown sheet (options, progress or error). onDestroy dismisses it, and each
     * new sheet overwrites the reference without dismissing the previous one.
     */
    public InfoSheetDialog progressDialog;
    /**
     * Converted GLB waiting to be saved. deleteConvertedFile clears it only when it is passed this
     * same file.
     */
    public File pendingFile;

    // Активные корутины — отменяем в onDestroy
    public Job conversionJob;
    /**
     * Downloader of the current run. cancelConversion sets its cancelled flag and disconnects its
     * connection; the field is not cleared when a run ends.
     */
    public GlbDownloader activeRequest;

    public final CallbackDispatcher fileLauncherHost;

    public ConversionController(@NonNull MainActivity activity, @NonNull CallbackDispatcher fileLauncherHost) {
        // Both registerForActivityResult calls must happen before the activity reaches STARTED, as
        // the Activity Result API requires, so the controller has to be created early in the
        // activity's life.
        this.activity = activity;
        this.fileLauncherHost = fileLauncherHost;
        // The first registration's launcher is pickerLauncher; the second one is saveLauncher.
        this.pickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                new CallbackAdapter(1, this));
        this.saveLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.CreateDocument() {
                    @Override
                    public Intent createIntent(Context context, String input) {
                        // Sets the MIME type on the intent that CreateDocument builds, so the save
                        // picker creates a GLB document.
                        return super.createIntent(context, input).setType("model/gltf-binary");
                    }
                }, new DocumentCallback(this));
        // Registering as an observer is what makes onDestroy below run when the activity is
        // destroyed.
        activity.getLifecycle().addObserver(this);
    }

    @Override
    public final void onDestroy(@NonNull LifecycleOwner owner) {
        // Отменяем корутину и соединение при уничтожении Activity
        cancelConversion();
        // Dismissing here avoids leaving a window attached to a destroyed activity.
        if (progressDialog != null) progressDialog.dismiss();
        // This is a non-forced delete. A file recorded in PendingResultStore stays on disk and
        // only the reference is dropped; an unrecorded file is removed only if it lies under the
        // cache's ifc_conversion directory.
        if (pendingFile != null) deleteConvertedFile(pendingFile, false);
    }

    public final void cancelConversion() {
        // Job cancellation is cooperative, so the downloader also gets its flag set and its
        // connection closed below.
        if (conversionJob != null) conversionJob.cancel(null);
        GlbDownloader req = activeRequest;
        if (req != null) {
            req.cancelled.set(true);
            // getAndSet(null) takes the connection out atomically, so this call disconnects a
            // given connection at most once even if it races with other code on the same
            // reference.
            HttpURLConnection conn = req.activeConnection.getAndSet(null);
            if (conn != null) conn.disconnect();
        }
    }

    // ── Интро ─────────────────────────────────────────────────────────────────

    // Установленные биты mask (1, 2, 4) заменяют uri, displayName и onFileSelected на null.
    public static void showOptions(@NonNull ConversionController controller, Uri uri, String displayName, ServiceFactory onFileSelected, int mask) {
        // Example: mask 5 sets bits 1 and 4, which nulls uri and the callback but keeps
        // displayName.
        Uri supportedUri = (mask & 1) != 0 ? null : uri;
        if ((mask & 2) != 0) displayName = null;
        ServiceFactory fileSelectedCallback = (mask & 4) != 0 ? null : onFileSelected;
        MainActivity activity = controller.activity;
        // Returns before any sheet is built while a conversion Job is active, so the options sheet
        // cannot start a parallel run.
        if (controller.isRunning()) return;

        InfoSheetDialog dialog = new InfoSheetDialog(
                activity, "IFC → GLB", R.drawable.ic_inspector_convert);
        controller.progressDialog = dialog;
        // With a Uri the sheet describes the chosen model. Without one it offers to resume a
        // pending result or pick a new file.
        if (supportedUri != null) {
            dialog.addSection(
                    "Выбранная модель",
                    displayName != null ? displayName : "Модель IFC");
            dialog.addText(
                    "Подготовим IFC для AR. Готовая модель автоматически откроется в превью Sample Viewer.");
        } else {
            dialog.addText("Продолжите загрузку обработанной модели или выберите новый файл IFC или GLB.");
        }
        dialog.addSection(
                "Хранение файлов",
                "IFC удаляется после обработки. GLB удаляется с сервера после подтверждённой загрузки на телефон; незагруженный результат доступен один час.");
        dialog.addSection(
                "Загрузите IFC — приложение подготовит модель для AR",
                "Для обработки через интернет файл передаётся на sample-viewer.example. Для моделей от 1 ГБ удобнее сначала использовать конвертер для Windows, но прямая загрузка также доступна. Для конфиденциальных проектов выберите локальную обработку на Windows."
        );

        // The free-viewing section appears only for users without PRO access.
        if (!new LicenseManager(activity).getLicenseStatus().getHasProAccess()) {
            dialog.addSection(
                    "Просмотр бесплатно",
                    "3D-просмотрщик без тарифного лимита сложности. Полный AR — 4 дня бесплатно с активации, затем с PRO.");
        }

        LinearLayout supportOptions = dialog.createColumn();
        // The alternative rows start as GONE, taking no space. The row built below is given them,
        // itself and the dialog through DemoItemClickListener.
        supportOptions.setVisibility(View.GONE);
        supportOptions.addView(dialog.createClickableRow(
                "На компьютере · Windows",
                "Без отправки проекта на сервер",
                new OpenWebsiteAction(controller, 0)
        ));
        supportOptions.addView(dialog.createClickableRow(
                "В браузере",
                "Отдельная страница онлайн-конвертера",
                new OpenWebsiteAction(controller, 1)
        ));
        View otherOptions = dialog.createClickableRow(
                "Другие способы",
                null,
                new InitTask(1)
        );
        otherOptions.setOnClickListener(new DemoItemClickListener(supportOptions, otherOptions, dialog, 2));
        otherOptions.setContentDescription("Другие способы, раскрыть");
        ViewGroup content = dialog.contentLayout;
        // otherOptions is added before supportOptions so the hidden rows sit directly beneath it.
        content.addView(otherOptions);
        content.addView(supportOptions);

        // Карточки результатов: сохранённые на телефоне или ещё не начатые загрузки
        List<PendingConversion> pendingResults = new ArrayList<>();
        // Only entries saved on the phone or with zero bytes received get a card. An entry with a
        // partial download and no local path is left out.
        for (PendingConversion p : new PendingResultStore(activity).loadPendingResults())
            if (p.localPath != null || p.receivedBytes == 0L) pendingResults.add(p);
        for (PendingConversion pending : pendingResults) {
            // Any non-null localPath wins over ready. Example: localPath null and ready false give
            // Проверить обработанный GLB with the one-hour server suffix.
            String title = pending.localPath != null
                    ? "Открыть загруженный GLB"
                    : pending.ready
                    ? "Загрузить обработанный GLB"
                    : "Проверить обработанный GLB";
            String suffix = pending.localPath != null
                    ? " · сохранён на телефоне"
                    : " · хранится на сервере 1 час после обработки";
            content.addView(dialog.createClickableRow(
                    title,
                    pending.name + suffix,
                    new DialogCallbackAction(dialog, controller, pending, 1)
            ));
        }

        // This coroutine is bound to the activity's lifecycle scope, so it is cancelled on
        // destroy. It is not stored in conversionJob and does not affect isRunning.
        BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(activity),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new h0_2(controller, null, 3)
        );

        // The label is Подготовить модель when a Uri is present, else Выбрать модель when a
        // callback was given, else Выбрать IFC.
        InfoSheetDialog.styleActionButton$default(
                dialog,
                supportedUri != null ? "Подготовить модель" : (fileSelectedCallback != null ? "Выбрать модель" : "Выбрать IFC"),
                new DialogActionTask(dialog, supportedUri, controller, fileSelectedCallback, 0),
                6
        );
        dialog.show();
    }

    public final boolean isRunning() {
        // A finished or cancelled Job reports inactive, so a new run may start even though
        // conversionJob still holds the old Job.
        return conversionJob != null && conversionJob.isActive();
    }

    // ── Прогресс-диалог ───────────────────────────────────────────────────────

    public final void startConversion(@NonNull String name, @NonNull ConversionTask task) {
        if (isRunning()) return;
        // A leftover result from an earlier run is released first. If PendingResultStore still
        // records it, the file stays on disk.
        if (pendingFile != null) deleteConvertedFile(pendingFile, false);

        MainActivity activity = this.activity;
        InfoSheetDialog dialog = new InfoSheetDialog(activity, "Готовим модель", R.drawable.ic_inspector_info);
        TextView statusText = dialog.createTextView("Подготовка…", 18f, true);
        statusText.setMinHeight(dpToPx(72));
        statusText.setGravity(Gravity.CENTER_VERTICAL);
        // statusText, progress and resultHolder are handed to IfcConvertTask below, so the running
        // task shares them with this sheet.
        Ref.ObjectRef resultHolder = new Ref.ObjectRef();
        LinearProgressIndicator progress = new LinearProgressIndicator(activity);

        // The LinearProgressIndicator constructor installs the linear indeterminate and
        // determinate drawables itself (contiguous or disjoint animation by its animation type).

        progress.setIndeterminate(true);
        progress.setTrackThickness(dpToPx(5));
        progress.setTrackCornerRadius(dpToPx(3));
        progress.setIndicatorColor(Color.rgb(0, 143, 239));
        progress.setTrackColor(Color.rgb(230, 239, 249));

        dialog.addSection("IFC → GLB", name);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, with height fitted to the text.
        LinearLayout.LayoutParams statusParams = new LinearLayout.LayoutParams(-1, -2);
        statusParams.topMargin = dpToPx(8);
        statusParams.bottomMargin = dpToPx(16);
        ViewGroup lp = dialog.contentLayout;
        lp.addView(statusText, statusParams);
        // The bar is full width and a fixed 8 dp tall.
        lp.addView(progress, new LinearLayout.LayoutParams(-1, dpToPx(8)));
        TextView hintText = dialog.createTextView(
                "Не закрывайте приложение. После загрузки модель появится в превью автоматически. При обрыве вернитесь в конвертер: готовый GLB доступен один час.",
                13f, false);
        LinearLayout.LayoutParams hintParams = new LinearLayout.LayoutParams(-1, -2);
        hintParams.topMargin = dpToPx(20);
        lp.addView(hintText, hintParams);

        GlbDownloader downloader = new GlbDownloader(activity);
        // Published before the Job exists, so an immediate cancel from the sheet still reaches the
        // downloader.
        activeRequest = downloader;

        progressDialog = dialog;
        InfoSheetDialog.styleActionButton$default(
                dialog,
                "Отменить конвертацию",
                new DragCommand(this, 3, dialog),
                4
        );
        // Cancelling the sheet, for example with back, also cancels the run. Touches outside the
        // sheet do not close it.
        dialog.setOnCancelListener(d -> cancelConversion());
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        // The Job is assigned only after launch returns, and isRunning stays false until then.
        conversionJob = BuildersKt.launch(
                LifecycleOwnerKt.getLifecycleScope(activity),
                EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                (scope, continuation) -> new IfcConvertTask(task, downloader, this, dialog, statusText, progress, resultHolder).invoke((kotlinx.coroutines.CoroutineScope) scope, (kotlin.coroutines.Continuation) continuation)
        );
    }

    // ── Выбор файла ───────────────────────────────────────────────────────────

    public final void onFilePicked(Uri uri) {
        // Fallback name, kept when the resolver yields no name or the query throws.
        String fileName = "Модель.ifc";
        if (isRunning()) return;
        try {
            String displayName;
            try (Cursor c = this.activity.getContentResolver()
                    .query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                // A null or empty cursor yields null, and try-with-resources closes the cursor on
                // every path.
                displayName = c != null && c.moveToFirst() ? c.getString(0) : null;
            }
            if (displayName != null) {
                fileName = displayName;
            } else {
                // Without DISPLAY_NAME, the Uri's last path segment is used instead.
                String lastSegment = uri.getLastPathSegment();
                if (lastSegment != null) fileName = lastSegment;
            }
        } catch (Exception ignored) {
        }
        try {
            // Бросает IllegalArgumentException, если имя файла не подходит для конвертации
            SupportUtils.toGlbFileName(fileName);
        } catch (IllegalArgumentException e) {
            // requireNonNull turns an exception without a message into a NullPointerException
            // rather than an empty error sheet.
            showError(Objects.requireNonNull(e.getMessage()));
            return;
        }
        // Wraps the picked Uri and the resolved name as the ConversionTask that startConversion
        // runs.
        ConversionTask source = new ImportUriTask(uri, fileName);
        startConversion(fileName, source);
    }

    // ── Управление файлом ─────────────────────────────────────────────────────

    public final void deleteConvertedFile(File file, boolean force) {
        try {
            MainActivity hostActivity = this.activity;
            PendingResultStore store = new PendingResultStore(hostActivity);

            // Finds the store entry whose localPath equals this file's absolute path; the first
            // match wins.
            PendingConversion pending = null;
            for (PendingConversion candidate : store.loadPendingResults()) {
                if (Intrinsics.areEqual(candidate.localPath, file.getAbsolutePath())) {
                    pending = candidate;
                    break;
                }
            }
            // Without force, a recorded file is kept on disk. The only effect is forgetting
            // pendingFile when it is this file.
            if (pending != null && !force) {
                if (!Intrinsics.areEqual(pendingFile, file)) return;
                pendingFile = null;
                return;
            }
            if (pending != null) {
                // When forced, an acknowledged entry is dropped. Otherwise it is rewritten with
                // localPath null and every other field kept, so the entry survives without a local
                // copy.
                if (pending.acknowledged) store.removePendingResult(pending.id);
                else store.savePendingResult(
                        PendingConversion.copy(pending, 0L, 0L, null, 95));
                // Canonical paths resolve .. and symbolic links before the prefix check, so only
                // files really inside filesDir/ifc_conversion are deleted.
                File managedRoot = new File(hostActivity.getFilesDir(), "ifc_conversion").getCanonicalFile();
                String path = file.getCanonicalPath();
                // The appended separator keeps a sibling such as ifc_conversion2, and the root
                // itself, from matching. Example: …/files/ifc_conversion/a/model.glb matches, but
                // …/files/ifc_conversion2/model.glb does not.
                if (StringsKt.startsWith(path, managedRoot.getPath() + File.separator, false)) {
                    file.delete();
                    File p = file.getParentFile();
                    // File.delete returns false on a non-empty directory, so the parent goes only
                    // when the GLB was its last entry.
                    if (p != null) p.delete();
                }
            }

            // Reached when no entry matched or force is true. A file under cacheDir/ifc_conversion
            // is removed whether or not it is recorded.
            File cacheDir = new File(hostActivity.getCacheDir(), "ifc_conversion").getCanonicalFile();
            String path = file.getCanonicalPath();
            if (StringsKt.startsWith(path, cacheDir.getPath() + File.separator, false)) {
                file.delete();
                File p = file.getParentFile();
                if (p != null) p.delete();
            }
            // The reference is cleared only if it is this file; any other pendingFile is left
            // alone.
            if (Intrinsics.areEqual(pendingFile, file)) pendingFile = null;
        } catch (IOException e) {
            // The canonical-path calls can throw IOException. It is rethrown unchecked, so callers
            // such as onDestroy receive it without a throws clause.
            throw sneakyThrow(e);
        }
    }

    // ── Вспомогательные ───────────────────────────────────────────────────────

    public final int dpToPx(int dp) {
        // The cast truncates. Example: 72 dp at density 1.5 gives 108 px, and 5 dp at density
        // 2.625 gives 13 px.
        float d = activity.getResources().getDisplayMetrics().density;
        return (int) (dp * d);
    }

    public final void showError(String message) {
        Activity a = activity;
        // Showing nothing here lets callers report errors safely after the screen has started
        // closing.
        if (a.isFinishing() || a.isDestroyed()) return;
        InfoSheetDialog dialog = new InfoSheetDialog(a, "Не удалось завершить", R.drawable.ic_inspector_info);
        // The error sheet becomes progressDialog, so onDestroy dismisses it; a progress sheet that
        // is still open is no longer tracked.
        progressDialog = dialog;
        dialog.addText(message);
        InfoSheetDialog.styleActionButton$default(dialog, "Понятно", new DialogDismissAction(dialog, 0), 4);
        dialog.show();
    }

    // Пробрасывает проверяемое исключение, не объявляя его в сигнатуре
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Never returns. The RuntimeException return type only lets callers write throw
        // sneakyThrow(e), so the compiler sees that branch end.
        throw (T) thrown;
    }
}
