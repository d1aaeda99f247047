/*
 * Wires the AR screen's screenshot and video buttons to the recording service and keeps their look
 * in step with it. The constructor finds the views, registers the two result launchers and a
 * not-exported receiver for the service's change broadcast, and attaches click and layout
 * listeners. It then calls updateRecordingUi once, so the buttons match whatever state the service
 * already holds. updateRecordingUi reads the service's static state and this controller's flags
 * (paused, recordingBlocked, screenshotBusy, pendingIntent) to enable, dim and relabel the
 * buttons. Lifecycle events toggle hasPermission and, on destroy, set destroyed, which showMessage
 * and requestStoragePermission check before acting.
 */
package app.ar3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ARCaptureSurfaceView;
import com.example.bim_inspector.ui.ARPlacementActivity;
import com.example.bim_inspector.ui.ARVideoRecordingService;
import com.example.bim_inspector.ui.ToolIconButton;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;

import kotlin.jvm.functions.Function0;

/** Экранные кнопки AR-сессии: скриншот и запись видео. */
public final class ArCaptureController {

    public final ARPlacementActivity activity;
    public final Context appContext;
    public final View rootView;
    public final ARCaptureSurfaceView surface;
    public final ArButtonState launcherA;
    public final ArButtonState launcherB;
    public final ImageButton screenshotButton;
    public final ImageButton recordButton;
    public final TextView timerText;
    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so submitted jobs run one at a time in submission order.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Set true on ON_START and false on ON_STOP by lifecycleObserver; requestStoragePermission
     * does nothing while it is false.
     */
    public boolean hasPermission;
    public boolean destroyed;
    /**
     * While true, the screenshot button is disabled and dimmed to 0.4 alpha.
     */
    public boolean screenshotBusy;
    /**
     * Any one of recordingBlocked, paused, a STOPPING service or a non-null pendingIntent disables
     * the record button in updateRecordingUi.
     */
    public boolean recordingBlocked;
    public boolean paused;
    /**
     * Holds the action deferred until the storage permission result; while non-null,
     * requestStoragePermission rejects new requests.
     */
    public Function0 permissionCallback;
    public Intent pendingIntent;

    public final ActivityResultLauncher permissionLauncher;
    public final ActivityResultLauncher overlayLauncher;

    public final BroadcastReceiver recordingReceiver;
    public final LifecycleEventObserver lifecycleObserver;

    public ArCaptureController(ARPlacementActivity activity, ARCaptureSurfaceView surface,
                               ArButtonState launcherA, ArButtonState launcherB) {
        this.activity = activity;
        this.surface = surface;
        this.launcherA = launcherA;
        this.launcherB = launcherB;
        this.rootView = activity.findViewById(android.R.id.content);
        this.screenshotButton = activity.findViewById(R.id.btn_screenshot);
        this.recordButton = activity.findViewById(R.id.btn_record_video);
        this.timerText = activity.findViewById(R.id.ar_video_timer);
        this.appContext = activity.getApplicationContext();

        this.permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                new ActivityResultHandler(this, 0));

        this.overlayLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                new ActivityResultHandler(this, 1));

        this.recordingReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The recording service broadcast a state change: refresh the buttons.
                updateRecordingUi();
            }
        };
        this.lifecycleObserver = (owner, event) -> {
            // Capture and recording run only while the screen is started (hasPermission).
            if (event == Lifecycle.Event.ON_START) hasPermission = true;
            else if (event == Lifecycle.Event.ON_STOP) hasPermission = false;
            // On destroy the controller stops reacting and the receiver is unregistered.
            if (event == Lifecycle.Event.ON_DESTROY) {
                destroyed = true;
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, so a repeated unregister is swallowed rather than crashing.
                    activity.unregisterReceiver(recordingReceiver);
                } catch (IllegalArgumentException ignored) {
                }
            }
        };

        // Removing the tint lets the record and stop drawables show their own colors.
        recordButton.setImageTintList(null);
        IntentFilter filter = new IntentFilter("com.example.bim_inspector.AR_VIDEO_CHANGED");
        if (Build.VERSION.SDK_INT >= 33) {
            activity.registerReceiver(recordingReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else if (Build.VERSION.SDK_INT >= 26) {
            activity.registerReceiver(recordingReceiver, filter, null, null, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Below API 26 the overload with flags is unavailable, so the receiver is restricted
            // by a permission name built from the package instead.
            activity.registerReceiver(recordingReceiver, filter, activity.getPackageName() + ".DYNAMIC_RECEIVER_NOT_EXPORTED_PERMISSION", null);
        }

        TooltipCompat.setTooltipText(screenshotButton, "Скриншот AR");
        TooltipCompat.setTooltipText(recordButton, "Видео AR · без звука");
        screenshotButton.setOnClickListener(new RecordClickListener(this, 0));
        recordButton.setOnClickListener(new RecordClickListener(this, 1));
        rootView.addOnLayoutChangeListener(new LayoutChangeDispatcher(0, this));
        // Syncs the buttons with the service state that existed before the receiver could see any
        // broadcast.
        updateRecordingUi();
    }

    public final void showMessage(String text) {
        if (!destroyed && !activity.isFinishing()) {
            // A null text throws NullPointerException here, on the caller's thread, rather than
            // inside the posted task.
            Objects.requireNonNull(text, "message");
            // Callers may run on the capture worker, so the toast is posted to the UI thread.
            activity.runOnUiThread(() -> Toast.makeText(activity, text, Toast.LENGTH_SHORT).show());
        }
    }

    public final void updateRecordingUi() {
    RecordingState state = ARVideoRecordingService.state;
    boolean recording = state == RecordingState.RECORDING;
    boolean stopping = state == RecordingState.STOPPING;
    // paused marks a start in flight (RecordingStarter); once the service has left IDLE the start
    // took effect and the button must work again, so it can stop the recording.
    if (paused && state != RecordingState.IDLE) paused = false;
    // While the service is RECORDING and no flag is set, the button stays enabled so a tap can
    // stop the recording.
    recordButton.setEnabled(!recordingBlocked && !paused && !stopping && pendingIntent == null);
    recordButton.setAlpha(recordButton.isEnabled() ? 1f : .4f);
    recordButton.setImageResource(recording ? R.drawable.ic_ar_video_stop : R.drawable.ic_ar_video);
    // Сбрасываем цветовой фильтр кнопки.
    recordButton.clearColorFilter();
    screenshotButton.setEnabled(!screenshotBusy);
    screenshotButton.setAlpha(screenshotBusy ? .4f : 1f);
    // A ToolIconButton shows the time in its own caption, so the separate timer label is hidden
    // for it.
    timerText.setVisibility(recording && !(recordButton instanceof ToolIconButton)
            ? View.VISIBLE : View.GONE);
    // Whole seconds on the elapsedRealtime clock since ARVideoRecordingService.statusMessage,
    // clamped at 0. For example, 125 000 ms gives 125 s, formatted below as 02:05; Locale.ROOT
    // keeps ASCII digits.
    long seconds = Math.max(0L, (SystemClock.elapsedRealtime() - ARVideoRecordingService.statusMessage) / 1000L);
    if (recording) {
        timerText.setText(String.format(Locale.ROOT, "%02d:%02d",
                seconds / 60, seconds % 60));
    }
    if (recordButton instanceof ToolIconButton ib) {
        ib.setCaptionText(recording ? timerText.getText().toString() : "Видео");
    }
    // Reads timerText, whose text is refreshed only while recording, so the time appears only in
    // the recording description.
    recordButton.setContentDescription(recording
            ? "Остановить видео AR · " + timerText.getText()
            : stopping ? "Сохраняем видео"
            : "Записать видео AR без звука");
}

    public final void stopVideoRecording() {
    try {
        // Only sends the stop action; the buttons are not changed here and follow the next change
        // broadcast.
        activity.startService(new Intent(activity, ARVideoRecordingService.class)
                .setAction("com.example.bim_inspector.AR_VIDEO_STOP"));
    } catch (Exception e) {
        Log.w("ARCapture", "Stopping video failed", e);
    }
}

    public final void requestStoragePermission(Function0 action) {
        // Returns silently when destroyed, when the screen is not started, or while an earlier
        // request is still pending.
        if (destroyed || !hasPermission || permissionCallback != null) return;
        // From API 29 no write permission is checked and the action runs at once; below that, it
        // waits for the permission result if the permission is missing.
        if (Build.VERSION.SDK_INT < 29
                && ContextCompat.checkSelfPermission(activity, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != android.content.pm.PackageManager.PERMISSION_GRANTED) {
            // Stored before launching so it is available when the result arrives, and so new
            // requests are refused meanwhile.
            permissionCallback = action;
            permissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        } else action.invoke();
    }

}
