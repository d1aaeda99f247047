/*
 * Seven suspend blocks share one coroutine lambda class, and the int kind given to the constructor
 * selects the block: registering a lifecycle scope (0), an ArrayList-based block (1), saving a
 * preview bitmap as PNG (2), exporting preview images to a PDF at a content Uri (3), writing a
 * QR-marker PDF into the cache (4), decoding a model image (5) and looking up a model entry by
 * hash (6, the default). Coroutine machinery calls create to copy the captured values into a fresh
 * instance, then invoke runs that copy's invokeSuspend, which switches on f. No block calls a
 * suspending function, so each runs to completion in one call and either returns its value or
 * throws.
 */
package androidx.lifecycle;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.example.bim_inspector.MainActivity;
import com.example.bim_inspector.ui.QRCodeGeneratorActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.Boxing;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.io.FilesKt;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.Job;
import app.ar3.ArSessionHelper;
import app.ar3.Crop;
import app.ar3.Marker2;
import app.ar3.Orientation;
import app.ar3.PaperSetup;
import app.ar3.PaperSize;
import app.previewpdf.PdfPreviewPanel;
import app.viewer.ModelCache;
import app.viewer.ModelEntry;

public final class n_2 extends SuspendLambda implements Function2<Object, Object, Object> {
    // selects which of the suspend blocks below this instance runs
    public final int f;
    /**
     * For kinds 0 and 1 this holds the value that create receives, and kind 0 casts it to
     * CoroutineScope; for the other kinds it holds the first captured argument.
     */
    public Object g;
    /**
     * The captured argument: the lifecycle scope for kind 0, the list for kind 1, and the second
     * constructor argument for kinds 2 through 6.
     */
    public final Object h;

    /**
     * Used for kinds 2 to 6, which capture two values; the arity 2 passed to super matches
     * Function2.
     */
    public n_2(Object first, Object second, Continuation completion, int kind) {
        super(2, completion);
        this.f = kind;
        this.g = first;
        this.h = second;
    }

    @Override
    public final Continuation create(Object value, Continuation completion) {
        // Kinds 0 and 1 keep the incoming value in g because their blocks read it. Kinds 2 to 6
        // ignore that value and rebuild from g and h, so every run starts on a fresh instance with
        // the same captures.
        switch (this.f) {
            case 0: {
                n_2 block = new n_2((LifecycleCoroutineScopeImpl) this.h, completion, 0);
                block.g = value;
                return block;
            }
            case 1: {
                n_2 block = new n_2((ArrayList) this.h, completion, 1);
                block.g = value;
                return block;
            }
            case 2:
                return new n_2((PdfPreviewPanel) this.g, (Bitmap) this.h, completion, 2);
            case 3:
                return new n_2((PdfPreviewPanel) this.g, (Uri) this.h, completion, 3);
            case 4:
                return new n_2((List) this.g, (QRCodeGeneratorActivity) this.h, completion, 4);
            case 5:
                return new n_2((ModelCache) this.g, (ModelEntry) this.h, completion, 5);
            default:
                return new n_2((String) this.g, (ModelCache) this.h, completion, 6);
        }
    }

    @Override
    public final Object invoke(Object scope, Object completion) {
        int kind = this.f;
        Continuation resumable = (Continuation) completion;
        // Kinds 0 and 2 drop invokeSuspend's return value and answer Unit. The others pass their
        // result through, such as the Pair from kind 3 or the File from kind 4.
        switch (kind) {
            case 0: {
                n_2 block = (n_2) create(scope, resumable);
                Unit unit = Unit.INSTANCE;
                block.invokeSuspend(unit);
                return unit;
            }
            case 1:
                return ((n_2) create(scope, resumable)).invokeSuspend(Unit.INSTANCE);
            case 2: {
                n_2 block = (n_2) create(scope, resumable);
                Unit unit = Unit.INSTANCE;
                block.invokeSuspend(unit);
                return unit;
            }
            case 3:
                return ((n_2) create(scope, resumable)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((n_2) create(scope, resumable)).invokeSuspend(Unit.INSTANCE);
            case 5:
                return ((n_2) create(scope, resumable)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((n_2) create(scope, resumable)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        try {
            int kind = this.f;
            Unit unit = Unit.INSTANCE;
            Object resultValue = null;
            Object captured = this.h;
            switch (kind) {
                case 0: {
                    ResultKt.throwOnFailure(result);
                    CoroutineScope scope = (CoroutineScope) this.g;
                    LifecycleCoroutineScopeImpl lifecycleScope = (LifecycleCoroutineScopeImpl) captured;
                    Lifecycle lifecycle = lifecycleScope.getLifecycle$lifecycle_runtime_ktx_release();
                    // Lifecycle.State orders DESTROYED below INITIALIZED, so the else branch runs
                    // only for a destroyed lifecycle. In that case the scope's job is cancelled
                    // instead of the scope being registered as an observer, and nothing happens if
                    // the context holds no Job.
                    if (lifecycle.getCurrentState().compareTo(Lifecycle.State.INITIALIZED) >= 0) {
                        lifecycle.addObserver(lifecycleScope);
                    } else {
                        Job job = scope.getCoroutineContext().get(Job.Key);
                        if (job != null) {
                            job.cancel(null);
                        }
                    }
                    return unit;
                }
                case 1: {
                    ResultKt.throwOnFailure(result);
                    ArrayList list = (ArrayList) captured;
                    Object merged;
                    try {
                        throw new UnsupportedOperationException("document merge is not part of this build");
                    } catch (Throwable e) {
                        merged = ResultKt.createFailure(e);
                    }
                    return !(merged instanceof Result.Failure) ? merged : resultValue;
                }
                case 2: {
                    Bitmap bitmap = (Bitmap) captured;
                    ResultKt.throwOnFailure(result);
                    PdfPreviewPanel panel = (PdfPreviewPanel) this.g;
                    File previewDir = (File) panel.previewDir;
                    // The bitmap is written first to '<name>.part' and then renamed to
                    // '<millis>-<random uuid>.png'. The final name therefore appears only after a
                    // complete write, and the random part keeps two saves in the same millisecond
                    // from colliding.
                    String name = System.currentTimeMillis() + "-" + UUID.randomUUID() + ".png";
                    File target = new File(previewDir, name);
                    File partDir = (File) panel.previewDir;
                    String partName = target.getName() + ".part";
                    File partFile = new File(partDir, partName);
                    FileOutputStream stream;
                    Throwable error;
                    try {
                        stream = new FileOutputStream(partFile);
                    } catch (Throwable e) {
                        error = e;
                        partFile.delete();
                        // Every path, failing or not, deletes the part file and recycles the
                        // bitmap. This block owns the bitmap, so a caller must not use it after
                        // handing it over.
                        bitmap.recycle();
                        throw error;
                    }
                    try {
                        // A false return from compress becomes an IllegalStateException; PNG is
                        // lossless, so the quality value of 100 has no effect on the output.
                        if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
                            throw new IllegalStateException("Check failed.");
                        }
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } catch (Throwable rethrown) {
                            try {
                                // closeFinally closes the stream and attaches any close failure to
                                // e as suppressed. The rethrow then lands in the catch below, so
                                // cleanup runs whichever exception escapes.
                                CloseableKt.closeFinally(stream, e);
                                throw rethrown;
                            } catch (Throwable closeError) {
                                error = closeError;
                                partFile.delete();
                                bitmap.recycle();
                                throw error;
                            }
                        }
                    }
                    try {
                        stream.close();
                        // A failed rename becomes an IllegalStateException carrying the message
                        // below, and the handler removes the part file.
                        if (!partFile.renameTo(target)) {
                            throw new IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0441\u043e\u0445\u0440\u0430\u043d\u0438\u0442\u044c \u0441\u043d\u0438\u043c\u043e\u043a");
                        }
                    } catch (Throwable e) {
                        error = e;
                        partFile.delete();
                        bitmap.recycle();
                        throw error;
                    }
                    // After a successful rename nothing exists under the part name, so this delete
                    // does nothing, while the recycle still releases the bitmap's pixels.
                    partFile.delete();
                    bitmap.recycle();
                    return unit;
                }
                case 3: {
                    ResultKt.throwOnFailure(result);
                    PdfPreviewPanel panel = (PdfPreviewPanel) this.g;
                    Context context = (MainActivity) panel.activity;
                    File previewDir = (File) panel.previewDir;
                    File exportFile = (File) panel.exportFile;
                    // The export file is JSON holding a 'files' array of names inside previewDir,
                    // the 'paper' and 'orientation' enum names, and an optional 'crops' array
                    // indexed like 'files'.
                    String json = FilesKt.readText(exportFile, Charsets.UTF_8);
                    JSONObject object = new JSONObject(json);
                    JSONArray names = object.getJSONArray("files");
                    IntRange nameRange = RangesKt.until(0, names.length());
                    int capacity = CollectionsKt.collectionSizeOrDefault(nameRange, 10);
                    ArrayList files = new ArrayList<>(capacity);
                    Iterator iterator = nameRange.iterator();
                    while (true) {
                        IntIterator rangeIterator = (IntIterator) iterator;
                        if (!rangeIterator.hasNext()) {
                            break;
                        }
                        String fileName = names.getString(rangeIterator.nextInt());
                        // For example, 'a.png' passes, while '../a.png' or 'sub/a.png' fail
                        // because their canonical parent is not previewDir, and a missing file
                        // fails isFile. Any rejection aborts the export before anything is
                        // written.
                        File file = new File(previewDir, fileName);
                        File parentFile = file.getParentFile();
                        // only plain files directly inside the preview directory are accepted
                        if (!Intrinsics.areEqual(parentFile != null ? parentFile.getCanonicalFile() : null,
                                previewDir.getCanonicalFile()) || !file.isFile()) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        files.add(file);
                    }
                    String paperName = object.getString("paper");
                    // valueOf throws IllegalArgumentException for an unknown name, which also
                    // aborts before any output.
                    PaperSize paper = PaperSize.valueOf(paperName);
                    String orientationName = object.getString("orientation");
                    Orientation orientation = Orientation.valueOf(orientationName);
                    PaperSetup setup = new PaperSetup(paper, orientation);
                    JSONArray crops = object.optJSONArray("crops");
                    IntRange indices = CollectionsKt.getIndices(files);
                    int cropCapacity = CollectionsKt.collectionSizeOrDefault(indices, 10);
                    ArrayList cropList = new ArrayList<>(cropCapacity);
                    Iterator indexIterator = indices.iterator();
                    while (true) {
                        IntIterator rangeIterator = (IntIterator) indexIterator;
                        if (!rangeIterator.hasNext()) {
                            break;
                        }
                        int index = rangeIterator.nextInt();
                        JSONObject cropObject;
                        Crop crop;
                        // Each crop comes from the entry at the same index. A missing 'crops'
                        // array, a shorter array or a non-object entry gives new Crop(), and a
                        // missing x or y defaults to 0.5. For example, crops [{"x":0.2}] with two
                        // files gives Crop(0.2, 0.5) and then Crop().
                        if (crops != null && (cropObject = crops.optJSONObject(index)) != null) {
                            float x = (float) cropObject.optDouble("x", 0.5);
                            float y = (float) cropObject.optDouble("y", 0.5);
                            crop = new Crop(x, y);
                        } else {
                            crop = new Crop();
                        }
                        cropList.add(crop);
                    }
                    File cacheDir = context.getCacheDir();
                    // The whole PDF is built in a cache file first; the destination Uri is opened
                    // only after writePdf succeeds, so a failed write leaves it untouched.
                    String previewName = "preview-" + UUID.randomUUID() + ".pdf";
                    File tmpOut = new File(cacheDir, previewName);
                    FileOutputStream stream;
                    Throwable error;
                    try {
                        stream = new FileOutputStream(tmpOut);
                    } catch (Throwable e) {
                        error = e;
                        tmpOut.delete();
                        throw error;
                    }
                    try {
                        ArSessionHelper.writePdf(stream, files, setup, cropList);
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } catch (Throwable rethrown) {
                            try {
                                CloseableKt.closeFinally(stream, e);
                                throw rethrown;
                            } catch (Throwable closeError) {
                                error = closeError;
                                tmpOut.delete();
                                throw error;
                            }
                        }
                    }
                    OutputStream out;
                    try {
                        stream.close();
                        // Mode "wt" opens for writing and truncates, so a longer document already
                        // at the Uri leaves no trailing bytes. A null stream from the resolver
                        // becomes an IllegalStateException.
                        out = context.getContentResolver().openOutputStream((Uri) captured, "wt");
                        if (out == null) {
                            throw new IllegalStateException("\u041d\u0435\u0442 \u0434\u043e\u0441\u0442\u0443\u043f\u0430 \u043a \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u043e\u0439 \u043f\u0430\u043f\u043a\u0435");
                        }
                    } catch (Throwable e) {
                        error = e;
                        tmpOut.delete();
                        throw error;
                    }
                    Throwable copyError;
                    // The labelled block lets a failure while opening, copying or closing the temp
                    // file input jump past the success path. The handler after the block then
                    // closes out with that error attached and deletes the temp file before
                    // rethrowing.
                    copy: {
                        FileInputStream input;
                        try {
                            input = new FileInputStream(tmpOut);
                        } catch (Throwable e) {
                            copyError = e;
                            break copy;
                        }
                        try {
                            ByteStreamsKt.copyTo(input, out, 8192);
                        } catch (Throwable e) {
                            try {
                                throw e;
                            } catch (Throwable rethrown) {
                                try {
                                    CloseableKt.closeFinally(input, e);
                                    throw rethrown;
                                } catch (Throwable closeError) {
                                    copyError = closeError;
                                    break copy;
                                }
                            }
                        }
                        try {
                            input.close();
                        } catch (Throwable e) {
                            copyError = e;
                            break copy;
                        }
                        try {
                            out.close();
                        } catch (Throwable e) {
                            error = e;
                            tmpOut.delete();
                            throw error;
                        }
                        // The sources and the export file are deleted only after the copy and both
                        // closes succeed, so any earlier failure leaves them in place.
                        tmpOut.delete();
                        SharedPreferences.Editor editor = ((SharedPreferences) panel.prefs).edit();
                        int size = files.size();
                        int i = 0;
                        int failed = 0;
                        while (i < size) {
                            Object item = files.get(i);
                            i++;
                            File file = (File) item;
                            // A file that can't be deleted but still exists is counted in failed
                            // and keeps its preference keys, while a file that is already gone
                            // counts as deleted. For example, three files with one stuck yield
                            // Pair(3, 1).
                            if (!file.delete() && file.exists()) {
                                Boxing.boxInt(failed);
                                failed++;
                                continue;
                            }
                            // Removes the prefs keys '<name>-x' and '<name>-y' for each file that
                            // is gone.
                            editor.remove(file.getName() + "-x").remove(file.getName() + "-y");
                        }
                        // apply updates the in-memory preferences at once and writes all the
                        // removals to disk asynchronously as one batch.
                        editor.apply();
                        exportFile.delete();
                        int total = files.size();
                        Integer totalCount = new Integer(total);
                        Integer failedCount = new Integer(failed);
                        return new Pair(totalCount, failedCount);
                    }
                    try {
                        throw copyError;
                    } catch (Throwable rethrown) {
                        try {
                            CloseableKt.closeFinally(out, copyError);
                            throw rethrown;
                        } catch (Throwable closeError) {
                            error = closeError;
                        }
                    }
                    tmpOut.delete();
                    throw error;
                }
                case 4: {
                    QRCodeGeneratorActivity activity = (QRCodeGeneratorActivity) captured;
                    ResultKt.throwOnFailure(result);
                    List markers = (List) this.g;
                    String base;
                    // A single marker names the file after its id, while zero or several markers
                    // use 'QR_Markers', so first is called only on a one-element list.
                    if (markers.size() == 1) {
                        base = "QR_" + ((Marker2) CollectionsKt.first(markers)).id;
                    } else {
                        base = "QR_Markers";
                    }
                    // Replaces every character that is not a letter, digit, '.', '_' or '-' with
                    // '_' and keeps at most 64 characters. For example, id 'A/1 b' gives the
                    // prefix 'QR_A_1_b_'. The 'QR_' start keeps the prefix at the three or more
                    // characters that createTempFile requires.
                    Pattern pattern = Pattern.compile("[^\\p{L}\\p{N}._-]");
                    String sanitized = pattern.matcher(base).replaceAll("_");
                    String prefix = StringsKt.take(sanitized, 64).concat("_");
                    File cacheDir = activity.getCacheDir();
                    File dir = new File(cacheDir, "qr_exports");
                    // An existing directory is reused, mkdirs runs only when it is missing, and a
                    // failure there throws the exception below.
                    if (!dir.isDirectory() && !dir.mkdirs()) {
                        throw new IllegalStateException("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u043f\u043e\u0434\u0433\u043e\u0442\u043e\u0432\u0438\u0442\u044c PDF \u0434\u043b\u044f \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438.");
                    }
                    // createTempFile inserts a unique part between the prefix and '.pdf', so
                    // repeated exports of the same markers don't overwrite each other.
                    File tmp = File.createTempFile(prefix, ".pdf", dir);
                    Intrinsics.checkNotNull(tmp);
                    FileOutputStream stream = new FileOutputStream(tmp);
                    try {
                        // If writing fails, the finally closes the stream and the original
                        // exception propagates; the temp file is returned only after a clean
                        // close.
                        ArSessionHelper.writeQrPdf(stream, markers, (Bitmap) activity.qrBitmapProvider.getValue());
                    } catch (Throwable e) {
                        try {
                            throw e;
                        } finally {
                            CloseableKt.closeFinally(stream, e);
                        }
                    }
                    stream.close();
                    return tmp;
                }
                case 5: {
                    ResultKt.throwOnFailure(result);
                    ModelCache cache = (ModelCache) this.g;
                    ModelEntry entry = (ModelEntry) captured;
                    // Prefers the cache's full image for the entry and falls back to '<hash>.png'
                    // in modelDir. The result is null when neither is a file or when decoding
                    // fails, since decodeFile yields null for data it cannot decode.
                    File image = cache.fullImageFile(entry);
                    if (!image.isFile()) {
                        File modelDir = cache.modelDir;
                        String fileName = entry.hash + ".png";
                        image = new File(modelDir, fileName);
                    }
                    try {
                        if (image.isFile()) {
                            resultValue = BitmapFactory.decodeFile(image.getAbsolutePath());
                        }
                    } catch (Exception e) {
                        // an unreadable image yields null
                    }
                    return resultValue;
                }
                default: {
                    ModelCache cache = (ModelCache) captured;
                    ResultKt.throwOnFailure(result);
                    CharSequence hash = (String) this.g;
                    // A non-empty hash returns the first entry from readEntries with an equal
                    // hash, or null when none matches; an empty hash asks the cache for its
                    // current entry instead.
                    if (hash.length() > 0) {
                        Iterator iterator = cache.readEntries().iterator();
                        while (iterator.hasNext()) {
                            Object candidate = iterator.next();
                            if (Intrinsics.areEqual(((ModelEntry) candidate).hash, hash)) {
                                resultValue = candidate;
                                break;
                            }
                        }
                        return (ModelEntry) resultValue;
                    }
                    return cache.findCurrentModelEntry();
                }
            }
        } catch (Throwable thrown) {
            // sneakyThrow never returns, so this throw only satisfies the compiler. The original
            // exception, checked or not, reaches the caller unchanged.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Leaves g null. create() fills it from the value it receives.
     */
    public n_2(Object captured, Continuation completion, int kind) {
        super(2, completion);
        this.f = kind;
        this.h = captured;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
