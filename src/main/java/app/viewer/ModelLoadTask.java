/*
 * Runs one of two background-to-UI jobs chosen by kind. Kind 0 copies a GLB model from an asset or
 * a content URI into a temporary cache file and parses it. Under ModelCache.lock it then checks
 * free space and atomically replaces the stored current model, and for URI sources it adds the
 * model to the recent list. Finally it posts ModelSaveTask on success or SwitchTask on failure to
 * the UI thread. Kind 1 copies a Progress value into a dialog's text and progress bar, and asks
 * the dialog to re-show only when the message text changes.
 */
package app.viewer;

import android.net.Uri;
import android.util.AtomicFile;
import android.util.Log;
import android.widget.TextView;

import com.example.bim_inspector.MainActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import app.ar3.InfoSheetDialog;
import app.dispatch.SwitchTask;
import app.ifc.Progress;
import app.ifc.ShowIfShowingRunnable;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.functions.Function0;
import kotlin.io.CloseableKt;
import com.google.android.material.progressindicator.LinearProgressIndicator;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.internal.Ref;

public final class ModelLoadTask implements Runnable {
    /**
     * Each constructor sets kind, and kind decides which branch run() takes and what the five
     * untyped fields hold.
     */
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;
    public final Object fifth;
    /**
     * Kind 0 expects exactly one of assetName (second) or uri (third) to be usable; assetName
     * takes precedence whenever it is non-null.
     */
    public ModelLoadTask(MainActivity first, String second, Uri third, String fourth, Function0 fifth) {
        kind = 0;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    /**
     * Parameter order differs from the fields: the Progress argument is stored in fourth and the
     * LinearProgressIndicator in third.
     */
    public ModelLoadTask(InfoSheetDialog first, TextView second, Progress fourth, LinearProgressIndicator third, Ref.ObjectRef fifth) {
        kind = 1;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
        this.fifth = fifth;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = (MainActivity) this.first;
                String assetName = (String) this.second;
                Uri uri = (Uri) this.third;
                String displayName = (String) this.fourth;
                Function0 callback = (Function0) this.fifth;
                boolean initialized = MainActivity.initialized;
                // The temporary file lives in the cache directory and is named with the current
                // time in milliseconds.
                File file = new File(activity.getCacheDir(), "temp_model_" + System.currentTimeMillis() + ".glb");
                try {
                    InputStream inputStream;
                    if (assetName != null) {
                        inputStream = activity.getAssets().open(assetName);
                    } else {
                        inputStream = activity.getContentResolver().openInputStream(uri);
                        // openInputStream may return null. That case becomes an IOException, so it
                        // takes the same failure path as every other error.
                        if (inputStream == null) {
                            throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043e\u0442\u043a\u0440\u044b\u0442\u044c \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u044b\u0439 \u0444\u0430\u0439\u043b");
                        }
                    }
                    // Each stream is closed on the error path by CloseableKt.closeFinally before
                    // the throwable is rethrown. On success the output stream is closed first,
                    // then the input.
                    try {
                        FileOutputStream fileOutputStream = new FileOutputStream(file);
                        try {
                            // The copy goes through GlbParser.copyWithLimit, which receives a
                            // ServiceFactory built from the activity with argument 11.
                            GlbParser.copyWithLimit(inputStream, fileOutputStream, new ServiceFactory(activity, 11));
                        } catch (Throwable th) {
                            CloseableKt.closeFinally(fileOutputStream, th);
                            throw th;
                        }
                        fileOutputStream.close();
                    } catch (Throwable th) {
                        CloseableKt.closeFinally(inputStream, th);
                        throw th;
                    }
                    inputStream.close();
                    GlbModelLoader glbModelLoader = activity.modelImporter;
                    // A missing modelImporter is treated the same as a failed parse, and both
                    // raise an IOException.
                    GlbModel model = glbModelLoader != null ? glbModelLoader.loadGlbFile(file) : null;
                    if (model == null) {
                        throw new IOException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u0440\u043e\u0447\u0438\u0442\u0430\u0442\u044c \u043c\u043e\u0434\u0435\u043b\u044c GLB");
                    }
                    File targetFile = new File(activity.getFilesDir(), "bim_models/current_model.glb");
                    File parentFile = targetFile.getParentFile();
                    if (parentFile != null) {
                        parentFile.mkdirs();
                    }
                    Object lock = ModelCache.lock;
                    // Holding ModelCache.lock serialises replacing current_model.glb and updating
                    // the recent list with any other code that locks the same object.
                    synchronized (lock) {
                        // The free-space check runs before the AtomicFile write starts, so if it
                        // throws, the existing current_model.glb is left untouched.
                        GlbParser.ensureFreeMemory(file.length(), activity.getFilesDir().getUsableSpace());
                        // AtomicFile writes to a separate file and swaps it in only on
                        // finishWrite; failWrite discards it, so a failed copy keeps the previous
                        // model.
                        AtomicFile atomicFile = new AtomicFile(targetFile);
                        FileOutputStream output = atomicFile.startWrite();
                        try {
                            FileInputStream fileInputStream = new FileInputStream(file);
                            try {
                                Intrinsics.checkNotNull(output);
                                ByteStreamsKt.copyTo(fileInputStream, output, 8192);
                            } catch (Throwable th) {
                                CloseableKt.closeFinally(fileInputStream, th);
                                throw th;
                            }
                            fileInputStream.close();
                            atomicFile.finishWrite(output);
                        } catch (Exception e) {
                            atomicFile.failWrite(output);
                            throw e;
                        }
                        // Only URI-sourced models are added to the recent list. A failure there is
                        // only logged as a warning and does not fail the load.
                        if (assetName == null) {
                            try {
                                ModelCache modelCache = new ModelCache(activity);
                                String name = displayName;
                                // The stored name is displayName, or else the name resolved from
                                // the URI, or else a fixed default name.
                                if (name == null && (name = activity.resolveFileName(uri)) == null) {
                                    name = "\u041c\u043e\u0434\u0435\u043b\u044c.glb";
                                }
                                // The temporary file is deleted in the finally block after this,
                                // so addModel has it only for the duration of this call.
                                modelCache.addModel(file, name);
                            } catch (Exception e) {
                                Log.w("StructVision", "Could not store recent model", e);
                            }
                        }
                    }
                    // The parsed model, the original source details and the callback go to
                    // ModelSaveTask on the UI thread.
                    activity.runOnUiThread(new ModelSaveTask(activity, model, displayName, uri, assetName, callback));
                } catch (Exception e) {
                    // Any exception from reading, parsing, the space check or the write ends here,
                    // and the exception and callback go to SwitchTask on the UI thread.
                    activity.runOnUiThread(new SwitchTask(activity, e, callback, 3));
                } finally {
                    // The temporary copy is deleted after both success and failure; delete()'s
                    // return value is not checked.
                    file.delete();
                }
                return;
            }
            default: {
                InfoSheetDialog infoSheetDialog = (InfoSheetDialog) this.first;
                TextView textView = (TextView) this.second;
                Progress progress = (Progress) this.fourth;
                // third holds the progress indicator and fourth holds the Progress value, matching
                // the second constructor.
                LinearProgressIndicator indeterminateProgress = (LinearProgressIndicator) this.third;
                Ref.ObjectRef lastMessage = (Ref.ObjectRef) this.fifth;
                // Progress that arrives after the dialog is dismissed is ignored.
                if (infoSheetDialog.isShowing()) {
                    String message = progress.message;
                    Number percent = progress.percent;
                    StringBuilder sb = new StringBuilder();
                    sb.append(message);
                    // Example: message "Loading" with percent 42 shows "Loading · 42%"; with a
                    // null percent only "Loading" is shown.
                    sb.append(percent != null ? " \u00b7 " + percent.intValue() + "%" : "");
                    textView.setText(sb.toString());
                    // A shown indicator refuses the switch to indeterminate (Material 1.4), so it is
                    // hidden (4 is INVISIBLE) while the mode changes and shown again (0 is VISIBLE).
                    if (percent == null && !indeterminateProgress.isIndeterminate()) indeterminateProgress.setVisibility(4);
                    // A null percent switches the bar to indeterminate mode, and a number switches
                    // it back to determinate.
                    indeterminateProgress.setIndeterminate(percent == null);
                    indeterminateProgress.setVisibility(0);
                    if (percent != null) {
                        // setProgressCompat with true animates the bar toward the new value.
                        indeterminateProgress.setProgressCompat(percent.intValue(), true);
                    }
                    // areEqual also accepts nulls. When the message text is unchanged, for
                    // instance when only the percent moved, the method returns here without
                    // posting the re-show.
                    if (Intrinsics.areEqual(lastMessage.element, message)) {
                        return;
                    }
                    lastMessage.element = message;
                    // Remembers the new message, then posts the re-show to contentLayout so it
                    // runs after the text change has been queued on the UI thread.
                    infoSheetDialog.contentLayout.post(new ShowIfShowingRunnable(infoSheetDialog, 1));
                    return;
                }
                return;
            }
        }
    }
}
