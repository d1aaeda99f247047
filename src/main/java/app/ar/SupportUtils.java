/*
 * Gathers unrelated helpers behind one abstract base with no fields: abstract hooks for
 * subclasses, a few overridable defaults, and many static utilities. The static part resolves
 * theme attributes, converts integer codes for WorkManager and camera states, schedules periodic
 * work and moves the WorkManager database files. It also checks IFC input and downloaded GLB links
 * and files, supplies the geometry tests for directional focus search, samples barcode grids and
 * scores width patterns, and turns AR depth frames into point samples. It fits a model's height to
 * measured marker heights. writeSceneMap and readSceneMap share one binary scene-map layout with a
 * CRC32 trailer, so the two must change together.
 */
package app.ar;

import android.animation.TimeInterpolator;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.Image;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AnimationUtils;

import androidx.activity.result.contract.ActivityResultContract;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.FontResourcesParserCompat.FontFamilyFilesResourceEntry;
import androidx.core.graphics.PathParser;
import androidx.core.graphics.TypefaceCompatUtil;
import androidx.core.provider.FontsContractCompat.FontInfo;
import androidx.core.view.animation.PathInterpolatorCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ContentUriTriggers;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.Logger;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.google.android.material.resources.MaterialAttributes;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.PerspectiveTransform;

import kotlin.ExceptionsKt;
import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.MapsKt;
import kotlin.collections.SetsKt;
import kotlin.coroutines.CoroutineContext;
import kotlin.internal.ProgressionUtilKt;
import kotlin.jdk7.AutoCloseableKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.CharsKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import kotlinx.coroutines.channels.BufferOverflow;
import kotlinx.coroutines.channels.Channel;
import kotlinx.coroutines.channels.ChannelKt;

import app.qr.ModelFitResult;
import app.qr.TimedSample;
import scene.LocalSceneMap;
import scene.SceneLandmark;
import scene.SceneMarker;
import scene.ScenePlacement;
import scene.SceneRoutePlacement;
import app.util.AppHelpers;
import app.viewer.SceneElement;

import com.example.bim_inspector.licensing.LicenseRefreshWorker;
import com.google.ar.core.CameraIntrinsics;
import com.google.ar.core.Coordinates2d;
import com.google.ar.core.Frame;
import com.google.ar.core.Pose;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so each static helper works only on its arguments. Subclasses add behaviour
 * through the abstract hooks and by overriding the concrete methods that return null or do nothing
 * here.
 */
public abstract class SupportUtils {

    public SupportUtils() {
        new ConcurrentHashMap<>();
    }

    public SupportUtils(int variant) {}

    public abstract Constructor getDeclaredConstructor(Class<?> clazz);

    public abstract Method findDeclaredMethod(Class<?> clazz, Field field);

    public abstract String[] getRecordComponentNames(Class<?> clazz);

    public abstract boolean isNativeClass(Class<?> clazz);

    public abstract View getView(int id);

    public abstract void onFailure(int reason);

    public abstract void onTypefaceReady(Typeface typeface, boolean synchronous);

    public abstract boolean isReady();

    /**
     * parseResult and createIntent are the two halves of an activity-result contract. Because
     * getSynchronousResult returns null below, every launch goes through createIntent and the
     * result comes back through parseResult.
     */
    public abstract Object parseResult(Intent intent, int resultCode);

    public abstract Typeface createFromFontFamilyFilesResourceEntry(Context context, FontFamilyFilesResourceEntry entry, Resources resources, int style);

    public abstract Typeface createFromFontInfo(Context context, FontInfo[] fonts, int style);

    public abstract Intent createIntent(AppCompatActivity activity, Object input);

    /**
     * The result is built with plus, so any element in context whose key matches element's key
     * takes the place of element, as coroutine contexts always combine.
     */
    public static CoroutineContext joinContexts(CoroutineContext.Element element, CoroutineContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return element.plus(context);
    }

    /**
     * Because element is a single element, minusKey yields the empty context when key is element's
     * own key, and element itself otherwise.
     */
    public static CoroutineContext dropKey(CoroutineContext.Element element, CoroutineContext.Key key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return element.minusKey(key);
    }

    /**
     * A missing attribute gives the default. So does any type other than a decimal integer: a hex
     * integer, a dimension or an unresolved reference all return defaultValue rather than their
     * raw data.
     */
    public static int getThemeIntOrDefault(Context context, int attr, int defaultValue) {
        TypedValue value = MaterialAttributes.resolve(context, attr);
        // 16 is TypedValue.TYPE_INT_DEC
        return (value == null || value.type != 16) ? defaultValue : value.data;
    }

    /**
     * Unresolved attributes give the default. String values are parsed as cubic-bezier(...) or
     * path(...) easing, or else loaded as an interpolator resource. Any non-string type throws.
     */
    public static TimeInterpolator resolveMotionInterpolator(Context context, int attr, TimeInterpolator defaultInterpolator) {
        TypedValue typedValue = new TypedValue();
        // Passing true resolves references, so an attribute that points at an interpolator
        // resource still arrives here with its resourceId filled in.
        if (!context.getTheme().resolveAttribute(attr, typedValue, true)) {
            return defaultInterpolator;
        }
        // 3 is TypedValue.TYPE_STRING
        if (typedValue.type == 3) {
            String value = String.valueOf(typedValue.string);
            if (isCallOf(value, "cubic-bezier") || isCallOf(value, "path")) {
                if (isCallOf(value, "cubic-bezier")) {
                    // "cubic-bezier(" is 13 characters, so "cubic-bezier(0.4, 0, 0.2, 1)" yields
                    // "0.4, 0, 0.2, 1", which splits into four parts. Float.parseFloat ignores the
                    // spaces around each part.
                    String[] points = value.substring(13, value.length() - 1).split(",");
                    if (points.length != 4) {
                        throw new IllegalArgumentException("Motion easing theme attribute must have 4 control points if using bezier curve format; instead got: " + points.length);
                    }
                    // The four values are taken in order as x1, y1, x2, y2 of the curve's two
                    // control points, and each must lie in 0 to 1.
                    return PathInterpolatorCompat.create(parseEasingPoint(points, 0), parseEasingPoint(points, 1), parseEasingPoint(points, 2), parseEasingPoint(points, 3));
                }
                if (!isCallOf(value, "path")) {
                    throw new IllegalArgumentException("Invalid motion easing type: ".concat(value));
                }
                // "path(" is 5 characters, so "path(M 0,0 L 1,1)" leaves "M 0,0 L 1,1" as
                // SVG-style path data for PathParser.
                String pathData = value.substring(5, value.length() - 1);
                Path path = new Path();
                PathParser.PathDataNode[] nodes = PathParser.createNodesFromPathData(pathData);
                if (nodes != null) {
                    try {
                        // Any RuntimeException raised while building the path is wrapped with the
                        // path text, so the message names the bad attribute value.
                        PathParser.PathDataNode.nodesToPath(nodes, path);
                    } catch (RuntimeException e) {
                        throw new RuntimeException("Error in parsing " + pathData, e);
                    }
                } else {
                    path = null;
                }
                return PathInterpolatorCompat.create(path);
            }
            // Reached for a string that is in neither easing form. Such a value is taken to come
            // from an interpolator resource reference and is loaded by its resource id.
            return AnimationUtils.loadInterpolator(context, typedValue.resourceId);
        }
        // Only strings are accepted here. An integer, colour or other resolved type means the
        // theme attribute is set up wrongly.
        throw new IllegalArgumentException("Motion easing theme attribute must be an @interpolator resource for ?attr/motionEasing*Interpolator attributes or a string for ?attr/motionEasing* attributes.");
    }

    /**
     * True when str equals str2, or when str is wrapped in exactly one outer pair of parentheses
     * whose trimmed inside equals str2. For example "( fill )" matches "fill", but "(a)(b)" does
     * not match "a)(b".
     */
    public static boolean matchesParenthesized(String str, String str2) {
        Intrinsics.checkNotNullParameter(str, "current");
        if (str.equals(str2)) {
            return true;
        }
        // Only when str is empty does this block get skipped, and an empty str that didn't equal
        // str2 can't match.
        if (str.length() != 0) {
            int index = 0;
            int depth = 0;
            int position = 0;
            while (index < str.length()) {
                char ch = str.charAt(index);
                int nextPosition = position + 1;
                // The first character must open a parenthesis, so any unwrapped string that
                // differed from str2 fails right away.
                if (position == 0 && ch != '(') {
                    return false;
                }
                if (ch == '(') {
                    depth++;
                } else if (ch == ')') {
                    depth--;
                    // Depth coming back to zero before the last character means the outer pair
                    // closes early. "(a)(b)" fails when it reaches index 2.
                    if (depth == 0 && position != str.length() - 1) {
                        return false;
                    }
                }
                index++;
                position = nextPosition;
            }
            // A non-zero depth here means unbalanced input such as "((a)", which is rejected.
            // Balanced input has '(' first and ')' last, so stripping one character from each end
            // gives the inside.
            if (depth == 0) {
                String inner = str.substring(1, str.length() - 1);
                Intrinsics.checkNotNullExpressionValue(inner, "this as java.lang.String…ing(startIndex, endIndex)");
                return Intrinsics.areEqual(StringsKt.trim(inner).toString(), str2);
            }
        }
        return false;
    }

    /**
     * Checks only the "name(" prefix and the ")" suffix. The text between them is not inspected,
     * so "path()" also counts as a call.
     */
    public static boolean isCallOf(String str, String str2) {
        return str.startsWith(str2.concat("(")) && str.endsWith(")");
    }

    /**
     * Values outside 0 to 1 throw; for example "1.2" is rejected, while "0" and "1" pass. A
     * non-numeric part throws NumberFormatException from parseFloat.
     */
    public static float parseEasingPoint(String[] points, int index) {
        float value = Float.parseFloat(points[index]);
        if (value < 0.0f || value > 1.0f) {
            throw new IllegalArgumentException("Motion easing control point value must be between 0 and 1; instead got: " + value);
        }
        return value;
    }

    /**
     * An end equal to the size is allowed; only an end beyond it throws, e.g. toIndex 5 with size
     * 4.
     */
    public static final void checkIndexRange(int newSize, int end) {
        if (newSize > end) {
            throw new IndexOutOfBoundsException("toIndex (" + newSize + ") is greater than size (" + end + ").");
        }
    }

    /**
     * Maps code 0 to 1 and code 1 to 2. Any other code throws, so new codes need a branch added
     * here.
     */
    public static final int toBackoffPolicy(int backoffPolicy) {
        if (backoffPolicy != 0) {
            if (backoffPolicy == 1) {
                return 2;
            }
            throw new IllegalArgumentException("Could not convert " + backoffPolicy + " to BackoffPolicy");
        }
        return 1;
    }

    /**
     * Same two-value mapping as toBackoffPolicy: 0 becomes 1, 1 becomes 2, anything else throws.
     */
    public static final int toOutOfQuotaPolicy(int outOfQuotaPolicy) {
        if (outOfQuotaPolicy != 0) {
            if (outOfQuotaPolicy == 1) {
                return 2;
            }
            throw new IllegalArgumentException("Could not convert " + outOfQuotaPolicy + " to OutOfQuotaPolicy");
        }
        return 1;
    }

    /**
     * Ordinals 0 to 5 map to the same values; anything else throws NoWhenBranchMatchedException.
     */
    public static final int toCameraState(int cameraState) {
        // 0 stands for a null state; 1 to 6 are the unboxed ordinals 0 to 5.
        if (cameraState == 0) {
            throw new NullPointerException("state");
        }
        // The nested branches move result up one step for each test that ordinal fails. For
        // example ordinal 3 passes through result 1, 2 and 3, then stops because ordinal equals 3,
        // and returns 3.
        int ordinal = cameraState - 1;
        if (ordinal != 0) {
            int result = 1;
            if (ordinal != 1) {
                result = 2;
                if (ordinal != 2) {
                    result = 3;
                    if (ordinal != 3) {
                        result = 4;
                        if (ordinal != 4) {
                            if (ordinal != 5) {
                                throw new NoWhenBranchMatchedException();
                            }
                            return 5;
                        }
                    }
                }
            }
            return result;
        }
        return 0;
    }

    /**
     * Shifts codes 0 to 5 up by one, giving 1 to 6. Anything outside that range throws.
     */
    public static final int toWorkState(int workState) {
        if (workState != 0) {
            if (workState != 1) {
                if (workState != 2) {
                    if (workState != 3) {
                        if (workState != 4) {
                            if (workState == 5) {
                                return 6;
                            }
                            throw new IllegalArgumentException("Could not convert " + workState + " to State");
                        }
                        return 5;
                    }
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Codes 0 to 4 map to 1 to 5. Code 5 maps to 6 only on API 30 and above, and on older devices
     * it throws like any other unknown code.
     */
    public static final int toNetworkType(int networkType) {
        if (networkType != 0) {
            if (networkType != 1) {
                if (networkType != 2) {
                    if (networkType != 3) {
                        if (networkType != 4) {
                            if (Build.VERSION.SDK_INT >= 30 && networkType == 5) {
                                return 6;
                            }
                            throw new IllegalArgumentException("Could not convert " + networkType + " to NetworkType");
                        }
                        return 5;
                    }
                    return 4;
                }
                return 3;
            }
            return 2;
        }
        return 1;
    }

    /**
     * Produces the .glb name for a chosen IFC file. It keeps the last path segment, replaces
     * forbidden characters with "_", trims, requires a case-insensitive ".ifc" ending, keeps at
     * most 180 base characters and appends ".glb".
     */
    public static String toGlbFileName(String source) {
        Intrinsics.checkNotNullParameter(source, "source");
        // Backslashes become slashes first, so Windows-style paths such as "dir\\Plan.IFC" also
        // give "Plan.IFC" as the last segment.
        String normalized = StringsKt.replace(source, '\\', '/', false);
        String fileName = StringsKt.substringAfterLast(normalized, '/', normalized);
        // Control characters and <>:"|?* each become "_", so "a:b?.ifc" turns into "a_b_.ifc".
        // Slashes cannot reach this point because the segment was already cut after the last one.
        Pattern patternCompile = Pattern.compile("[\\p{Cntrl}<>:\"|?*]");
        Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
        String sanitized = patternCompile.matcher(fileName).replaceAll("_");
        Intrinsics.checkNotNullExpressionValue(sanitized, "replaceAll(...)");
        String trimmed = StringsKt.trim(sanitized).toString();
        // The ignore-case flag lets "Plan.IFC" through. "plan.ifcx" and names with no extension
        // throw the user-facing message.
        if (StringsKt.endsWith(trimmed, ".ifc", true)) {
            // dropLast(4) removes ".ifc" and take(180) caps the length, so a 300-character base
            // name is cut to its first 180 characters.
            String baseName = StringsKt.take(StringsKt.dropLast(trimmed, 4), 180);
            // A name that was only ".ifc", or whose base trims to nothing, gets a fixed default
            // base name so the result is never just ".glb".
            if (StringsKt.isBlank(baseName)) {
                baseName = "Модель";
            }
            return baseName.concat(".glb");
        }
        throw new IllegalArgumentException("Выберите файл с расширением .ifc");
    }

    /**
     * Accepts a link only if every part matches: the https scheme, one of two fixed hosts, no port
     * in the text, no user info, no fragment, one exact raw path, and a raw query of exactly the
     * download action with a 32-character lowercase hex file name. Anything else throws
     * IllegalArgumentException, and text that isn't a URI at all throws URISyntaxException from
     * the constructor.
     */
    public static void validateGlbUrl(String rawUrl) throws URISyntaxException {
        URI uri = new URI(rawUrl);
        // getPort() is -1 only when no port is written, so even an explicit ":443" is rejected.
        if (Intrinsics.areEqual(uri.getScheme(), "https") && SetsKt.setOf(new String[]{"models-one.example", "models-two.example"}).contains(uri.getHost()) && uri.getPort() == -1 && uri.getUserInfo() == null && uri.getFragment() == null && Intrinsics.areEqual(uri.getRawPath(), "/wp-admin/admin-ajax.php")) {
            String rawQuery = uri.getRawQuery();
            if (rawQuery != null) {
                // matches() must cover the whole raw query, so extra parameters, a different
                // parameter order, uppercase hex or percent-encoding all fail.
                Pattern patternCompile = Pattern.compile("action=download_glb&file=[a-f0-9]{32}\\.glb");
                Intrinsics.checkNotNullExpressionValue(patternCompile, "compile(...)");
                if (patternCompile.matcher(rawQuery).matches()) {
                    return;
                }
            }
        }
        throw new IllegalArgumentException("Сервер вернул некорректную ссылку на GLB");
    }

    /**
     * Checks a downloaded GLB's layout without parsing its content. The file must be 20 bytes to
     * 512 MiB, have a valid 12-byte header whose length field equals the real size, and be made of
     * chunks that tile the rest exactly, the first being a non-empty JSON chunk. Every failure
     * raises the same IOException text.
     */
    public static void validateGlbFile(File file) throws IOException {
        RandomAccessFile randomAccessFile = new RandomAccessFile(file, "r");
        try {
            long length = randomAccessFile.length();
            // 536870912 is 512 × 1024 × 1024 bytes. 20 bytes is the 12-byte header plus one 8-byte
            // chunk header.
            if (length < 20L || length > 536870912L) {
                throw new IOException("GLB загружен не полностью или повреждён. Повторите конвертацию.");
            }
            // Header: "glTF" magic, version 2, total length
            if (readUInt32LE(randomAccessFile) != 1179937895L || readUInt32LE(randomAccessFile) != 2L || readUInt32LE(randomAccessFile) != length) {
                throw new IOException("GLB загружен не полностью или повреждён. Повторите конвертацию.");
            }
            // Tracks whether the chunk being read is the first one; only that chunk has its type
            // and non-zero length checked.
            boolean firstChunk = true;
            while (randomAccessFile.getFilePointer() < length) {
                // Each chunk needs 8 bytes for its length and type words, so a file that ends with
                // 1 to 7 stray bytes after the last chunk fails here.
                if (length - randomAccessFile.getFilePointer() < 8L) {
                    throw new IOException("GLB загружен не полностью или повреждён. Повторите конвертацию.");
                }
                // After these two reads the pointer sits at the chunk body. For example, in a
                // 100-byte file the first chunk's body starts at 20, so its length may be at most
                // 80 and must be a multiple of 4.
                long chunkLength = readUInt32LE(randomAccessFile);
                long chunkType = readUInt32LE(randomAccessFile);
                // The first chunk must be a non-empty JSON chunk
                if (chunkLength % 4L != 0L || chunkLength > length - randomAccessFile.getFilePointer() || firstChunk && chunkType != 1313821514L) {
                    throw new IOException("GLB загружен не полностью или повреждён. Повторите конвертацию.");
                }
                // A JSON chunk of length 0 passes the alignment and size checks above, so it needs
                // this separate test.
                if (firstChunk && chunkLength == 0L) {
                    throw new IOException("GLB загружен не полностью или повреждён. Повторите конвертацию.");
                }
                // Skips the body. A well-formed file leaves the pointer exactly at length, which
                // ends the loop.
                randomAccessFile.seek(randomAccessFile.getFilePointer() + chunkLength);
                firstChunk = false;
            }
        } catch (Throwable th) {
            // Rethrows the original error after closing the file. Any failure while closing is
            // attached to it as suppressed instead of taking its place.
            try {
                throw th;
            } finally {
                closeFinally(randomAccessFile, th);
            }
        }
        // Reached only on success, so the normal close here is the only close on that path.
        randomAccessFile.close();
    }

    public static final long readUInt32LE(RandomAccessFile randomAccessFile) throws IOException {
        // readInt reads big-endian, so the bytes are reversed to get little-endian, then masked to
        // an unsigned value. Bytes 02 00 00 00 read as 0x02000000, reverse to 2, and stay 2 after
        // the mask.
        return Integer.reverseBytes(randomAccessFile.readInt()) & 4294967295L;
    }

    /**
     * Enqueues 12-hour periodic work with a 30-minute backoff under a fixed unique name. 12 h is
     * 43,200,000 ms, far above the 900,000 ms (15 min) interval floor, so the builder's interval
     * clamping changes nothing. The 1,800,000 ms backoff lies within the 10 s to 5 h range.
     */
    public static void scheduleLicenseRefresh(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        TimeUnit timeUnit = TimeUnit.HOURS;
        Intrinsics.checkNotNullParameter(timeUnit, "repeatIntervalTimeUnit");
        PeriodicWorkRequest.Builder requestBuilder = new PeriodicWorkRequest.Builder(LicenseRefreshWorker.class, 12L, timeUnit);
        // The work runs only while some network connection is available; otherwise WorkManager
        // holds it until one is.
        Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
        requestBuilder.setConstraints(constraints);
        TimeUnit timeUnit2 = TimeUnit.MINUTES;
        Intrinsics.checkNotNullParameter(timeUnit2, "timeUnit");
        requestBuilder.setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30L, timeUnit2);
        PeriodicWorkRequest workRequest = requestBuilder.build();
        // With KEEP, a request already queued under this unique name is left unchanged. Calling
        // this again, for example on every app start, does not reset the 12-hour schedule.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork("bim-license-refresh-v2", ExistingPeriodicWorkPolicy.KEEP, workRequest);
    }

    /**
     * Reads the content-URI trigger list: an ObjectInputStream header, an int count, then count
     * pairs of a UTF URI string and a descendants flag. An empty array means no triggers.
     */
    public static final ContentUriTriggers deserializeUris(byte[] bytes) {
        try {
            Intrinsics.checkNotNullParameter(bytes, "bytes");
            ContentUriTriggers triggers = new ContentUriTriggers();
            // The empty case returns before creating an ObjectInputStream, whose constructor would
            // otherwise fail trying to read a stream header from no bytes.
            if (bytes.length == 0) {
                return triggers;
            }
            ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
            try {
                try {
                    // The constructor reads the serialization stream header at once, so bytes must
                    // begin with one.
                    ObjectInputStream objectInputStream = new ObjectInputStream(byteArrayInputStream);
                    try {
                        // A count of zero or less reads no entries and returns an empty trigger
                        // set.
                        int count = objectInputStream.readInt();
                        for (int i = 0; i < count; i++) {
                            Uri uri = Uri.parse(objectInputStream.readUTF());
                            boolean triggerForDescendants = objectInputStream.readBoolean();
                            Intrinsics.checkNotNullExpressionValue(uri, "uri");
                            triggers.add(uri, triggerForDescendants);
                        }
                    } catch (Throwable th) {
                        closeFinally(objectInputStream, th);
                        throw th;
                    }
                    objectInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    closeFinally(byteArrayInputStream, th);
                }
            }
            // Closing a ByteArrayInputStream has no effect on its data; it is done here to match
            // the closing pattern used elsewhere in this method.
            byteArrayInputStream.close();
            return triggers;
        } catch (Throwable t) {
            // sneakyThrow passes any other failure on unchanged, without wrapping it in a checked
            // exception.
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs only if the WorkManager database still exists in the default database directory. It
     * then renames the database file and its "-journal", "-shm" and "-wal" side files into the
     * no-backup files directory.
     */
    public static final void migrateWorkDatabase(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        File databasePath = context.getDatabasePath("androidx.work.workdb");
        Intrinsics.checkNotNullExpressionValue(databasePath, "context.getDatabasePath(WORK_DATABASE_NAME)");
        if (databasePath.exists()) {
            Logger logger = Logger.get();
            String tag = Logger.tagWithPrefix("WrkDbPathHelper");
            logger.getClass();
            File defaultPath = context.getDatabasePath("androidx.work.workdb");
            Intrinsics.checkNotNullExpressionValue(defaultPath, "context.getDatabasePath(WORK_DATABASE_NAME)");
            // The target keeps the same file name, so only the parent directory changes.
            File targetPath = new File(context.getNoBackupFilesDir(), "androidx.work.workdb");
            String[] extensions = {"-journal", "-shm", "-wal"};
            int capacity = MapsKt.mapCapacity(extensions.length);
            // Sets a lower bound of 16 on the map's starting capacity; the map's contents do not
            // depend on it.
            int initialCapacity = capacity < 16 ? 16 : capacity;
            Map<File, File> migrations = new LinkedHashMap<>(initialCapacity);
            for (String extension : extensions) {
                migrations.put(new File(defaultPath.getPath() + extension), new File(targetPath.getPath() + extension));
            }
            // Each map entry pairs a source file with its destination. The main database pair is
            // added after the three side files, so the insertion order, which LinkedHashMap keeps,
            // moves the side files first.
            Pair databasePair = new Pair(defaultPath, targetPath);
            Map<File, File> allMigrations;
            if (migrations.isEmpty()) {
                allMigrations = MapsKt.mapOf(databasePair);
            } else {
                LinkedHashMap<File, File> copy = new LinkedHashMap<>(migrations);
                allMigrations = copy;
                copy.put(defaultPath, targetPath);
            }
            // Side files that don't exist are skipped one by one, so a database without a "-wal"
            // file still moves its other files.
            for (Map.Entry<File, File> entry : allMigrations.entrySet()) {
                File source = entry.getKey();
                File destination = entry.getValue();
                if (source.exists()) {
                    // An existing destination is overwritten by the rename that follows; the
                    // warning is the only trace of this.
                    if (destination.exists()) {
                        Logger.get().warning(Logger.tagWithPrefix("WrkDbPathHelper"), "Over-writing contents of " + destination);
                    }
                    if (source.renameTo(destination)) {
                        source.toString();
                        destination.toString();
                    } else {
                        source.toString();
                        destination.toString();
                    }
                    Logger logger2 = Logger.get();
                    String tag2 = Logger.tagWithPrefix("WrkDbPathHelper");
                    logger2.getClass();
                }
            }
        }
    }

    /**
     * Picks the font closest to the requested style. Bit 1 of style asks for bold (target weight
     * 700, otherwise 400) and bit 2 asks for italic. The lowest score wins, and an empty array
     * gives null.
     */
    public FontInfo findBestInfo(FontInfo[] fontInfoArr, int style) {
        int targetWeight = (style & 1) == 0 ? 400 : 700;
        boolean italic = (style & 2) != 0;
        FontInfo best = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo fontInfo : fontInfoArr) {
            // Weight difference counts double and an italic mismatch adds 1, so weight decides
            // nearly everything. For style 1, a 600-weight regular scores 200 and a 700-weight
            // italic scores 1, so the italic 700 wins.
            int score = (Math.abs(fontInfo.getWeight() - targetWeight) * 2) + (fontInfo.isItalic() == italic ? 0 : 1);
            // The comparison is strict, so on a tied score the font listed first is kept.
            if (best == null || bestScore > score) {
                best = fontInfo;
                bestScore = score;
            }
        }
        return best;
    }

    /**
     * Returning null means there is no result available without launching; callers go through
     * createIntent.
     */
    public ActivityResultContract.SynchronousResult getSynchronousResult(AppCompatActivity activity, Object input) {
        return null;
    }

    /**
     * Empty by default; subclasses that need these callbacks override them.
     */
    public void onViewEvent(View view) {
    }

    public void onEvent() {
    }

    /**
     * The stream is copied into a temporary file because Typeface can only load from a file path
     * here. Failure to get the temp file, to copy, or to decode the font gives null.
     */
    public Typeface createFromInputStream(Context context, InputStream stream) {
        File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(file, stream)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // The finally block deletes the temp file on every path, including after a successful
            // load and after a caught exception.
            file.delete();
        }
    }

    /**
     * Follows the same temp-file flow as createFromInputStream but copies the font from resource
     * id. path and style have no effect on the result.
     */
    public Typeface createFromResourcesFontFile(Context context, Resources resources, int id, String path, int style) {
        File file = TypefaceCompatUtil.getTempFile(context);
        if (file == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyToFile(file, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(file.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            file.delete();
        }
    }

    /**
     * Writes exactly expectedSize floats in big-endian order. Both checks run before the first
     * write, so a rejected array leaves the stream untouched.
     */
    public static final void writeFloats(DataOutputStream stream, float[] values, int expectedSize) throws IOException {
        if (values.length != expectedSize) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        for (float value : values) {
            // Math.abs(NaN) <= MAX_VALUE is false, so the negation throws for NaN as well as for
            // both infinities.
            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
        }
        for (float value : values) {
            stream.writeFloat(value);
        }
    }

    /**
     * Builds a SceneElement from a JSON object and fills in defaults for anything missing.
     * Position defaults to the origin, scale to 1 on each axis, rotation to (0, 0, 0, 1), opacity
     * to 1 and colour to "#CCCCCC".
     */
    public static SceneElement parseElement(JSONObject json) throws JSONException {
        // optJSONArray returns null both when "position" is missing and when it isn't an array, so
        // a string there also falls back to the origin.
        JSONArray position = json.optJSONArray("position");
        if (position == null) {
            position = new JSONArray();
            position.put(0.0);
            position.put(0.0);
            position.put(0.0);
        }
        JSONArray scale = json.optJSONArray("scale");
        if (scale == null) {
            scale = new JSONArray();
            scale.put(1.0);
            scale.put(1.0);
            scale.put(1.0);
        }
        float[] rotation;
        // Unlike position and scale, a "rotation" key that holds something other than an array
        // makes getJSONArray throw JSONException.
        if (json.has("rotation")) {
            JSONArray rotationArray = json.getJSONArray("rotation");
            // Shorter arrays are padded from the optDouble defaults. [0.5] becomes (0.5, 0, 0, 1),
            // and entries after the fourth are ignored.
            rotation = new float[]{(float) rotationArray.optDouble(0, 0.0), (float) rotationArray.optDouble(1, 0.0),
                    (float) rotationArray.optDouble(2, 0.0), (float) rotationArray.optDouble(3, 1.0)};
        } else {
            rotation = new float[]{0.0F, 0.0F, 0.0F, 1.0F};
        }
        Map<String, String> properties = new LinkedHashMap<>();
        // A "properties" value that isn't an object is ignored, leaving an empty map. Insertion
        // order follows the JSON object's key iteration.
        if (json.has("properties")) {
            JSONObject propertiesObject = json.optJSONObject("properties");
            if (propertiesObject != null) {
                Iterator<String> keys = propertiesObject.keys();
                Intrinsics.checkNotNullExpressionValue(keys, "keys(...)");
                while (keys.hasNext()) {
                    String key = keys.next();
                    // Each value is turned into its string form. A nested object or number becomes
                    // its text, and a JSON null gives "null" rather than the empty default.
                    properties.put(key, propertiesObject.optString(key, ""));
                }
            }
        }
        // Every string field has a non-null default, so the SceneElement constructor never
        // receives null text from this method.
        String id = json.optString("id", "unknown");
        Intrinsics.checkNotNullExpressionValue(id, "optString(...)");
        String globalId = json.optString("globalId", "");
        Intrinsics.checkNotNullExpressionValue(globalId, "optString(...)");
        String type = json.optString("type", "unknown");
        Intrinsics.checkNotNullExpressionValue(type, "optString(...)");
        String name = json.optString("name", "Unnamed");
        Intrinsics.checkNotNullExpressionValue(name, "optString(...)");
        String description = json.optString("description", "");
        Intrinsics.checkNotNullExpressionValue(description, "optString(...)");
        // Position and scale arrays shorter than three entries are padded here: [1, 2] gives
        // position (1, 2, 0), and [2] gives scale (2, 1, 1).
        float[] positionValues = {(float) position.optDouble(0, 0.0), (float) position.optDouble(1, 0.0),
                (float) position.optDouble(2, 0.0)};
        float[] scaleValues = {(float) scale.optDouble(0, 1.0), (float) scale.optDouble(1, 1.0),
                (float) scale.optDouble(2, 1.0)};
        String color = json.optString("color", "#CCCCCC");
        Intrinsics.checkNotNullExpressionValue(color, "optString(...)");
        String system = json.optString("system", "other");
        Intrinsics.checkNotNullExpressionValue(system, "optString(...)");
        // A non-numeric "opacity" also falls back to 1.0 because optDouble returns the default
        // when it can't convert.
        float opacity = (float) json.optDouble("opacity", 1.0);
        return new SceneElement(id, globalId, type, name, description, positionValues, rotation, scaleValues, color, system, opacity, properties);
    }

    /**
     * Finds the Up-navigation target for activity. The activity's own answer is used first, then
     * the manifest parent name. The intent is a launcher-style main intent when that parent has no
     * parent of its own, and a plain component intent otherwise.
     */
    public static Intent getParentActivityIntent(AppCompatActivity activity) {
        // A non-null intent from the activity is used as is, so the manifest lookup below runs
        // only when the activity provides none.
        Intent intent = activity.getParentActivityIntent();
        if (intent != null) {
            return intent;
        }
        String parentName;
        try {
            // NameNotFoundException for the activity's own component is turned into
            // IllegalArgumentException, since the running activity ought to be registered.
            parentName = getParentActivityName(activity, activity.getComponentName());
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
        if (parentName == null) {
            return null;
        }
        ComponentName target = new ComponentName(activity, parentName);
        try {
            // A parent with no further parent is treated as a root and gets
            // Intent.makeMainActivity, which marks it as a main, launcher-category start.
            if (getParentActivityName(activity, target) == null) {
                return Intent.makeMainActivity(target);
            }
            return new Intent().setComponent(target);
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("NavUtils", "getParentActivityIntent: bad parentActivityName '" + parentName + "' in manifest");
            return null;
        }
    }

    /**
     * Same selection as getParentActivityIntent, but for any component, and resolving the parent
     * inside componentName's own package. Lookup failures propagate to the caller.
     */
    public static Intent getParentIntentForComponent(AppCompatActivity activity, ComponentName componentName) throws PackageManager.NameNotFoundException {
        String parentName = getParentActivityName(activity, componentName);
        if (parentName == null) {
            return null;
        }
        ComponentName target = new ComponentName(componentName.getPackageName(), parentName);
        if (getParentActivityName(activity, target) == null) {
            return Intent.makeMainActivity(target);
        }
        return new Intent().setComponent(target);
    }

    /**
     * Reads the parent activity's class name from the manifest. The parentActivityName attribute
     * takes precedence over the "android.support.PARENT_ACTIVITY" meta-data entry, and null means
     * neither is set.
     */
    public static String getParentActivityName(Context context, ComponentName componentName) throws PackageManager.NameNotFoundException {
        // The flag set passed to getActivityInfo differs from API 29 on. In both cases metaData
        // must be requested for the fallback below to see anything.
        ActivityInfo activityInfo = context.getPackageManager()
                .getActivityInfo(componentName, Build.VERSION.SDK_INT >= 29 ? 269222528 : 787072);
        String parentActivityName = activityInfo.parentActivityName;
        if (parentActivityName != null) {
            return parentActivityName;
        }
        // metaData stays null when the activity declares no meta-data, which means no parent.
        BaseBundle metaData = activityInfo.metaData;
        if (metaData == null) {
            return null;
        }
        String parentName = metaData.getString("android.support.PARENT_ACTIVITY");
        if (parentName == null) {
            return null;
        }
        // A leading dot means the name is relative to the application package
        if (parentName.charAt(0) == '.') {
            // The name is joined to context's package name, so ".Main" in package "a.b" becomes
            // "a.b.Main".
            return context.getPackageName() + parentName;
        }
        return parentName;
    }

    /**
     * Ranks a pattern of element widths among all patterns with the same element count and module
     * total. For each element except the last, it adds how many patterns use a smaller width at
     * that position. maxWidth removes patterns in which some element is too wide; noNarrow removes
     * patterns with no width-1 element.
     */
    public static int getRssValue(int[] widths, int maxWidth, boolean noNarrow) {
        // n starts as the total module count and shrinks by each element's width as the loop moves
        // right, so it always holds the modules left for the remaining elements.
        int n = 0;
        for (int width : widths) {
            n += width;
        }
        int elements = widths.length;
        int bar = 0;
        int value = 0;
        int narrowMask = 0;
        // The last element is never scored, because its width is fixed by the modules that remain.
        // For 3 modules over 2 elements, {1,2} ranks 0 and {2,1} ranks 1.
        while (true) {
            int lastBar = elements - 1;
            if (bar >= lastBar) {
                return value;
            }
            // The bit for this element is set before trying widths. It stays set only if the
            // element really has width 1, so narrowMask records whether a width-1 element has
            // appeared so far.
            int barMask = 1 << bar;
            narrowMask |= barMask;
            int elementWidth = 1;
            // Counts every pattern whose element here is narrower than the real width. With widths
            // {2,1}, trying width 1 leaves 2 modules for 1 element, giving combinations(1, 0) = 1.
            while (elementWidth < widths[bar]) {
                int remaining = n - elementWidth;
                int elementsLeft = elements - bar;
                int subElements = elementsLeft - 2;
                // combinations(remaining - 1, elements left after this one - 1) counts the ways to
                // split remaining modules among those elements with each at least 1.
                int subValue = combinations(remaining - 1, subElements);
                // When no width-1 element exists yet, including the width being tried, this
                // subtracts the patterns where every later element is at least 2 wide, since those
                // would have no narrow element at all.
                if (noNarrow && narrowMask == 0) {
                    int others = elementsLeft - 1;
                    if (remaining - others >= others) {
                        subValue -= combinations(remaining - elementsLeft, subElements);
                    }
                }
                // With two or more later elements, the loop counts the splits that give one
                // element a width above maxWidth. The count is weighted by the number of positions
                // that element could hold, and the total is subtracted.
                if (elementsLeft - 1 > 1) {
                    int lessValue = 0;
                    for (int maxElement = remaining - subElements; maxElement > maxWidth; maxElement--) {
                        lessValue += combinations(remaining - maxElement - 1, elementsLeft - 3);
                    }
                    subValue -= (lastBar - bar) * lessValue;
                } else if (remaining > maxWidth) {
                    // With one later element its width is exactly remaining, so the single pattern
                    // is dropped when that exceeds maxWidth.
                    subValue--;
                }
                // Adds the counts for this trial width to the running rank before the next, wider
                // trial.
                value += subValue;
                elementWidth++;
                // From the second trial width on, this element is no longer width 1, so its bit is
                // cleared.
                narrowMask &= ~barMask;
            }
            // elementWidth now equals the real width, so the loop takes exactly this element's
            // modules off the total.
            n -= elementWidth;
            bar++;
        }
    }

    /**
     * Tests whether dest lies beyond source in the travel direction. For 17, dest's left edge must
     * be left of source's left edge, and either source reaches past dest's right edge or starts at
     * or after it. 33, 66 and 130 apply the same test upward, rightward and downward.
     */
    public static boolean isCandidate(int direction, Rect source, Rect dest) {
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction != 130) {
                        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    }
                    // Downward: dest must end below source's bottom, and source must either start
                    // above dest or lie wholly at or above dest's top.
                    int top = source.top;
                    int destTop = dest.top;
                    if ((top < destTop || source.bottom <= destTop) && source.bottom < dest.bottom) {
                        return true;
                    }
                } else {
                    int left = source.left;
                    int destLeft = dest.left;
                    if ((left < destLeft || source.right <= destLeft) && source.right < dest.right) {
                        return true;
                    }
                }
            } else {
                int bottom = source.bottom;
                int destBottom = dest.bottom;
                if ((bottom > destBottom || source.top >= destBottom) && source.top > dest.top) {
                    return true;
                }
            }
        } else {
            int right = source.right;
            int destRight = dest.right;
            // The strict comparison on the left edges means a rectangle sharing source's left edge
            // never counts as being to its left.
            if ((right > destRight || source.left >= destRight) && source.left > dest.left) {
                return true;
            }
        }
        return false;
    }

    /**
     * Decides whether bytes look like an IFC file. After stripping a UTF-8 byte order mark and
     * leading whitespace, the text must start with "ISO-10303-21" in any letter case and contain a
     * FILE_SCHEMA declaration whose first schema name starts with IFC.
     */
    public static boolean isIfcContent(byte[] bytes) {
        // The whole array is decoded as UTF-8. Invalid sequences become replacement characters
        // rather than causing a failure.
        String text = StringsKt.removePrefix(new String(bytes, Charsets.UTF_8), "\ufeff");
        int length = text.length();
        int index = 0;
        CharSequence content;
        // Finds the first non-whitespace character. All-whitespace or empty input leaves content
        // empty, which the header check then rejects.
        while (true) {
            if (index >= length) {
                content = "";
                break;
            }
            if (!CharsKt.isWhitespace(text.charAt(index))) {
                content = text.subSequence(index, text.length());
                break;
            }
            index++;
        }
        String header = content.toString();
        Intrinsics.checkNotNullParameter(header, "<this>");
        // STEP physical file header followed by an IFC schema declaration
        if (StringsKt.regionMatches(header, 0, "ISO-10303-21", 0, 12, true)) {
            // find() searches anywhere after the header, and spaces are allowed between the
            // parentheses, so "FILE_SCHEMA ( ( 'IFC4' ) )" matches and so does a double-quoted
            // name.
            Pattern pattern = Pattern.compile("FILE_SCHEMA\\s*\\(\\s*\\(\\s*['\"]IFC", 66);
            Intrinsics.checkNotNullExpressionValue(pattern, "compile(...)");
            // For example "  ISO-10303-21;\nHEADER;\nFILE_SCHEMA(('IFC2X3'));" passes, while a
            // STEP file whose schema isn't IFC fails.
            if (pattern.matcher(header).find()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gap between source's leading edge and dest's near edge along the travel direction. For 130
     * with dest.top 150 and source.bottom 100 the gap is 50.
     */
    public static int majorAxisDistance(int direction, Rect source, Rect dest) {
        int near;
        int far;
        if (direction != 17) {
            if (direction != 33) {
                if (direction != 66) {
                    if (direction != 130) {
                        throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                    }
                    near = dest.top;
                    far = source.bottom;
                } else {
                    near = dest.left;
                    far = source.right;
                }
            } else {
                near = source.top;
                far = dest.bottom;
            }
        } else {
            near = source.left;
            far = dest.right;
        }
        // Overlapping rectangles give a negative difference, which is clamped to 0.
        return Math.max(0, near - far);
    }

    /**
     * Offset between the two centres across the travel direction. For 33 and 130 it compares
     * horizontal centres, and for 17 and 66 vertical centres.
     */
    public static int minorAxisDistance(int direction, Rect source, Rect dest) {
        if (direction != 17) {
            int left;
            int sourceCenter;
            int destLeft;
            // Up and down compare x centres. A source at left 0, width 100 (centre 50) and a dest
            // at left 80, width 40 (centre 100) differ by 50.
            if (direction == 33) {
                left = source.left;
                sourceCenter = source.width() / 2 + left;
                destLeft = dest.left;
                return Math.abs(sourceCenter - (dest.width() / 2 + destLeft));
            }
            if (direction != 66) {
                if (direction != 130) {
                    throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                }
                left = source.left;
                sourceCenter = source.width() / 2 + left;
                destLeft = dest.left;
                return Math.abs(sourceCenter - (dest.width() / 2 + destLeft));
            }
        }
        // Reached for 17 directly and for 66 when the vertical-direction checks are skipped, so
        // both horizontal directions compare y centres. Integer halving rounds each centre down.
        int top = source.top;
        int sourceCenter = source.height() / 2 + top;
        int destTop = dest.top;
        return Math.abs(sourceCenter - (dest.height() / 2 + destTop));
    }

    /**
     * Turns a placement into a stored route snapshot. Each marker's measured point is mapped
     * through the inverse of anchorInArea, anchorLocal is copied as the model matrix, and the
     * calibration flags are carried over with the given timestamp.
     */
    public static SceneRoutePlacement createSnapshot(ScenePlacement placement, long timestamp) {
        Intrinsics.checkNotNullParameter(placement, "placement");
        // The inverse is computed once and reused for every marker.
        float[] matrix = AppHelpers.invertTransform(placement.anchorInArea);
        // copyOf gives the snapshot its own 16-element array, so later changes to
        // placement.anchorLocal don't reach it.
        float[] modelMatrix = Arrays.copyOf(placement.anchorLocal, 16);
        Intrinsics.checkNotNullExpressionValue(modelMatrix, "copyOf(...)");
        ArrayList landmarks = placement.markers;
        ArrayList<SceneMarker> transformed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(landmarks, 10));
        int size = landmarks.size();
        int index = 0;
        // Markers are visited in list order and the output keeps that order.
        while (index < size) {
            Object item = landmarks.get(index);
            index++;
            SceneMarker landmark = (SceneMarker) item;
            float[] point = landmark.measured;
            float[] worldPoint = new float[3];
            // Column-major 4x4 matrix applied to the point
            for (int row = 0; row < 3; row++) {
                // Only the affine part is used: the point is treated as having w = 1 and the
                // bottom row is ignored. With the identity matrix plus translation (1, 2, 3) in
                // entries 12 to 14, point (0, 0, 0) maps to (1, 2, 3).
                float x = matrix[row] * point[0];
                float xy = matrix[row + 4] * point[1] + x;
                worldPoint[row] = matrix[row + 8] * point[2] + xy + matrix[row + 12];
            }
            transformed.add(SceneMarker.withMeasured(landmark, worldPoint));
        }
        // Both flags pass through unchanged from the placement.
        boolean primaryFlag = placement.calibrated;
        boolean secondaryFlag = placement.heightReliable;
        return new SceneRoutePlacement(timestamp, modelMatrix, transformed, primaryFlag, secondaryFlag);
    }

    /**
     * The timestamp, landmarks and flags come from the snapshot and the features from the section.
     * Both the model matrix and the landmark points are combined with section.modelMatrix.
     */
    public static LocalSceneMap applySnapshot(LocalSceneMap section, SceneRoutePlacement snapshot) {
        Intrinsics.checkNotNullParameter(section, "section");
        float[] transform = section.modelMatrix;
        // section.modelMatrix is the first argument to multiplyMatrices and the stored
        // modelInAnchor the second.
        float[] combined = AppHelpers.multiplyMatrices(transform, snapshot.modelInAnchor);
        long timestamp = snapshot.savedAt;
        ArrayList landmarks = snapshot.markersInAnchor;
        ArrayList<SceneMarker> transformed = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(landmarks, 10));
        int size = landmarks.size();
        int index = 0;
        while (index < size) {
            Object item = landmarks.get(index);
            index++;
            SceneMarker landmark = (SceneMarker) item;
            float[] point = landmark.measured;
            float[] mappedPoint = new float[3];
            // The same affine point mapping as createSnapshot, here using section.modelMatrix
            // directly instead of an inverse.
            for (int row = 0; row < 3; row++) {
                float x = transform[row] * point[0];
                float xy = transform[row + 4] * point[1] + x;
                mappedPoint[row] = transform[row + 8] * point[2] + xy + transform[row + 12];
            }
            transformed.add(SceneMarker.withMeasured(landmark, mappedPoint));
        }
        boolean primaryFlag = snapshot.calibrated;
        boolean secondaryFlag = snapshot.heightReliable;
        // Feature points come from section as is; only markers and the matrix are rebuilt from the
        // snapshot.
        List features = section.landmarks;
        return new LocalSceneMap(timestamp, combined, features, transformed, primaryFlag, secondaryFlag);
    }

    /**
     * Bit 2 of defaultsMask replaces onBufferOverflow with 1, the default policy. Capacities -2,
     * -1, 0 and Integer.MAX_VALUE are special, and any other value is a fixed buffer size. -2 with
     * the default policy takes the default buffered capacity. -1 (conflated) accepts only the
     * default policy and becomes a one-slot channel with policy 2. 0 with a non-default policy
     * becomes a one-slot overflow channel.
     */
    public static Channel createChannel(int capacity, int onBufferOverflow, int defaultsMask) {
        // The mask test runs before any capacity check, so a masked policy is always treated as
        // the default.
        if ((defaultsMask & 2) != 0) {
            onBufferOverflow = 1;
        }
        // The checks run in order -2, -1, 0 and Integer.MAX_VALUE; any other capacity is treated
        // as a fixed buffer size.
        if (capacity != -2) {
            if (capacity != -1) {
                if (capacity != 0) {
                    if (capacity != Integer.MAX_VALUE) {
                        if (onBufferOverflow == 1) {
                            return ChannelKt.Channel(capacity, BufferOverflow.SUSPEND, null);
                        }
                        // The policy code minus 1 indexes BufferOverflow.values() in declaration
                        // order, so 1, 2 and 3 select SUSPEND, DROP_OLDEST and DROP_LATEST. A code
                        // outside 1 to 3 throws ArrayIndexOutOfBoundsException.
                        return ChannelKt.Channel(capacity, BufferOverflow.values()[onBufferOverflow - 1], null);
                    }
                    // An unlimited channel never overflows, so the policy is ignored and SUSPEND
                    // is used.
                    return ChannelKt.Channel(Integer.MAX_VALUE, BufferOverflow.SUSPEND, null);
                }
                if (onBufferOverflow == 1) {
                    return ChannelKt.Channel(0, BufferOverflow.SUSPEND, null);
                }
                return ChannelKt.Channel(1, BufferOverflow.values()[onBufferOverflow - 1], null);
            }
            if (onBufferOverflow != 1) {
                throw new IllegalArgumentException("CONFLATED capacity cannot be used with non-default onBufferOverflow");
            }
            // Conflated behaviour is built as one slot that drops the oldest element, which keeps
            // only the latest value.
            return ChannelKt.Channel(1, BufferOverflow.DROP_OLDEST, null);
        }
        if (onBufferOverflow == 1) {
            Channel.Factory.getClass();
            int defaultCapacity = Channel.BUFFERED;
            return ChannelKt.Channel(defaultCapacity, BufferOverflow.SUSPEND, null);
        }
        // A non-default policy with the default capacity becomes a single-slot channel, the same
        // as capacity 0 with a non-default policy.
        return ChannelKt.Channel(1, BufferOverflow.values()[onBufferOverflow - 1], null);
    }

    /**
     * Returns true when rect1 should be preferred over rect2 for focus from source. rect1 must be
     * in source's beam and rect2 outside it; then rect2 loses if it is not fully ahead in the
     * direction, or, when moving up or down, if rect1's gap is smaller than rect2's far-edge
     * distance.
     */
    public static boolean beamBeats(int direction, Rect source, Rect rect1, Rect rect2) {
        // Computed first so that both beam tests are made before any direction-specific work.
        boolean rect1InBeam = beamsOverlap(direction, source, rect1);
        // If rect2 is also in the beam, or rect1 isn't, the beam gives no advantage and the method
        // returns false.
        if (!beamsOverlap(direction, source, rect2) && rect1InBeam) {
            if (direction != 17) {
                if (direction != 33) {
                    if (direction != 66) {
                        if (direction != 130) {
                            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                        }
                        // Downward, rect2 starting above source's bottom means it isn't fully
                        // below, so the in-beam rect1 wins.
                        if (source.bottom > rect2.top) {
                            return true;
                        }
                    } else if (source.right > rect2.left) {
                        return true;
                    }
                } else if (source.top < rect2.bottom) {
                    return true;
                }
            } else if (source.left < rect2.right) {
                return true;
            }
            // Left and right moves reach here only with rect2 fully ahead, and the in-beam rect1
            // still wins outright; only vertical moves weigh the distances.
            if (direction != 17 && direction != 66) {
                int distance = majorAxisDistance(direction, source, rect1);
                int farEdge;
                int sourceEdge;
                if (direction != 17) {
                    if (direction != 33) {
                        if (direction != 66) {
                            if (direction != 130) {
                                throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
                            }
                            farEdge = rect2.bottom;
                            sourceEdge = source.bottom;
                        } else {
                            farEdge = rect2.right;
                            sourceEdge = source.right;
                        }
                    } else {
                        farEdge = source.top;
                        sourceEdge = rect2.top;
                    }
                } else {
                    farEdge = source.left;
                    sourceEdge = rect2.left;
                }
                // The comparison uses at least 1 so that a zero far-edge distance can't let rect2
                // win. For 130 with source.bottom 100, rect1.top 300 (gap 200) and rect2.bottom
                // 250 (distance 150), 200 ≥ 150, so rect2 wins.
                if (distance >= Math.max(1, farEdge - sourceEdge)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * True when dest's span across the travel direction overlaps source's. The comparisons are
     * inclusive, so rectangles that only share an edge count; source top 0, bottom 100 overlaps
     * dest top 100.
     */
    public static boolean beamsOverlap(int direction, Rect source, Rect dest) {
        // Horizontal moves (17 and 66) compare vertical extents.
        if (direction == 17 || direction == 66) {
            return dest.bottom >= source.top && dest.top <= source.bottom;
        }
        if (direction != 33 && direction != 130) {
            throw new IllegalArgumentException("direction must be one of {FOCUS_UP, FOCUS_DOWN, FOCUS_LEFT, FOCUS_RIGHT}.");
        }
        // Vertical moves (33 and 130) compare horizontal extents, using the same inclusive edge
        // rules.
        return dest.right >= source.left && dest.left <= source.right;
    }

    /**
     * Builds a dimensionX × dimensionY bit grid by mapping the centre of each module through
     * transform into image and reading that pixel. It works one row at a time, fixes points that
     * fall just outside the image, and throws NotFoundException if any point falls further out.
     */
    public static BitMatrix sampleGrid(BitMatrix image, int dimensionX, int dimensionY, PerspectiveTransform transform) throws NotFoundException {
        // A zero or negative size can't describe a grid, so it is reported as not found rather
        // than producing an empty matrix.
        if (dimensionX <= 0 || dimensionY <= 0) {
            throw NotFoundException.getNotFoundInstance();
        }
        BitMatrix bits = new BitMatrix(dimensionX, dimensionY);
        // points holds x,y pairs for one row, so its length is twice the column count; dimension
        // 21 gives 42 floats.
        int maxOffset = dimensionX * 2;
        float[] points = new float[maxOffset];
        for (int y = 0; y < dimensionY; y++) {
            // Adding 0.5 samples the middle of each module, so module (3, 4) is sampled at (3.5,
            // 4.5) before transforming.
            float yValue = y + 0.5F;
            for (int x = 0; x < maxOffset; x += 2) {
                points[x] = x / 2 + 0.5F;
                points[x + 1] = yValue;
            }
            // Transforms the whole row in place, so later reads see image coordinates rather than
            // grid coordinates.
            transform.transformPoints(points);
            int width = image.getWidth();
            int height = image.getHeight();
            // Nudge points that are just outside the image back inside, from the start
            int lastOffset = maxOffset - 1;
            boolean nudged = true;
            // Walks from the left end while the previous point needed a fix, so only a run of edge
            // points is corrected. The first point already inside the image stops the walk.
            for (int offset = 0; offset < lastOffset && nudged; offset += 2) {
                // The (int) cast truncates toward zero, so a coordinate between -1 and 0 already
                // reads as 0. Only values from -2 up to but not including -1 become -1 and get
                // moved to 0.
                int px = (int) points[offset];
                int py = (int) points[offset + 1];
                // Points more than one pixel outside the image can't be pulled back in and mean
                // the transform doesn't fit the image.
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw NotFoundException.getNotFoundInstance();
                }
                nudged = false;
                if (px == -1) {
                    points[offset] = 0.0F;
                    nudged = true;
                } else if (px == width) {
                    points[offset] = width - 1;
                    nudged = true;
                }
                if (py == -1) {
                    points[offset + 1] = 0.0F;
                    nudged = true;
                } else if (py == height) {
                    points[offset + 1] = height - 1;
                    nudged = true;
                }
            }
            // ... and from the end
            nudged = true;
            // Walks the same way from the right end of the row, because a perspective transform
            // can push either end out.
            for (int offset = maxOffset - 2; offset >= 0 && nudged; offset -= 2) {
                int px = (int) points[offset];
                int py = (int) points[offset + 1];
                if (px < -1 || px > width || py < -1 || py > height) {
                    throw NotFoundException.getNotFoundInstance();
                }
                nudged = false;
                if (px == -1) {
                    points[offset] = 0.0F;
                    nudged = true;
                } else if (px == width) {
                    points[offset] = width - 1;
                    nudged = true;
                }
                if (py == -1) {
                    points[offset + 1] = 0.0F;
                    nudged = true;
                } else if (py == height) {
                    points[offset + 1] = height - 1;
                    nudged = true;
                }
            }
            // Every module is read after the fixes, and grid column x / 2 takes each pair's bit.
            for (int x = 0; x < maxOffset; x += 2) {
                try {
                    if (image.get((int) points[x], (int) points[x + 1])) {
                        bits.set(x / 2, y);
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    // A point in the middle of the row that wasn't fixed can still be out of
                    // range; that case becomes not-found too.
                    throw NotFoundException.getNotFoundInstance();
                }
            }
        }
        return bits;
    }

    /**
     * Turns one AR frame into a depth sample. It finds the confident depth point nearest the
     * centre of a fixed screen region, gathers about 850 confident points from that region within
     * 0.9 m of it, and converts them to world space. It returns null when tracking has stopped,
     * depth isn't ready, the images don't match, or fewer than 35 points remain.
     */
    public static TimedSample captureDepthSample(Frame frame, int viewWidth, int viewHeight) {
        try {
            // A zero view size or any tracking state other than TRACKING gives null without
            // touching the depth images.
            if (viewWidth > 0 && viewHeight > 0 && frame.getCamera().getTrackingState() == TrackingState.TRACKING) {
                Image depthImage;
                try {
                    // Depth may not exist yet for the first frames; that case returns null instead
                    // of failing.
                    depthImage = frame.acquireRawDepthImage16Bits();
                } catch (NotYetAvailableException e) {
                    return null;
                }
                TimedSample sample = null;
                try {
                    // The confidence image is acquired inside the depth image's try, so the depth
                    // image is still closed if this call throws.
                    Image confidenceImage = frame.acquireRawDepthConfidenceImage();
                    try {
                        // Confidence must come from the same capture: equal width, height and
                        // timestamp. Otherwise the result stays null, though both images are still
                        // closed.
                        if (confidenceImage.getWidth() == depthImage.getWidth()
                                && confidenceImage.getHeight() == depthImage.getHeight()
                                && confidenceImage.getTimestamp() == depthImage.getTimestamp()) {
                            // Region of interest in view coordinates, mapped to normalized texture coordinates
                            float[] region = new float[8];
                            Coordinates2d viewCoordinates = Coordinates2d.VIEW;
                            float width = viewWidth;
                            // The region covers 26 % to 74 % of the width and 30 % to 53 % of the
                            // height. A 1000 × 2000 view gives left 260, right 740, top 600 and
                            // bottom 1060.
                            float left = 0.26F * width;
                            float height = viewHeight;
                            float top = 0.3F * height;
                            float right = width * 0.74F;
                            float bottom = height * 0.53F;
                            // The four corners go in the order top-left, top-right, bottom-right,
                            // bottom-left. region receives them as normalized texture coordinates,
                            // which may be rotated relative to the view.
                            frame.transformCoordinates2d(viewCoordinates,
                                    new float[]{left, top, right, top, right, bottom, left, bottom},
                                    Coordinates2d.TEXTURE_NORMALIZED, region);
                            int depthWidth = depthImage.getWidth();
                            int depthHeight = depthImage.getHeight();
                            // Using the minimum and maximum over all four corners gives an
                            // axis-aligned box in the depth image whatever the rotation.
                            float minU = AppHelpers.min4(region[0], region[2], region[4], region[6]);
                            float depthWidthF = depthWidth;
                            int lastColumn = depthWidth - 1;
                            // Clamping keeps the box inside the depth image. A normalized value of
                            // 1.0 on a 160-pixel width would give 160, which becomes 159.
                            int minX = RangesKt.coerceIn((int) (minU * depthWidthF), 0, lastColumn);
                            int maxX = RangesKt.coerceIn((int) (AppHelpers.max4(region[0], region[2], region[4], region[6]) * depthWidthF), 0, lastColumn);
                            float minV = AppHelpers.min4(region[1], region[3], region[5], region[7]);
                            float depthHeightF = depthHeight;
                            int lastRow = depthHeight - 1;
                            int minY = RangesKt.coerceIn((int) (minV * depthHeightF), 0, lastRow);
                            int maxY = RangesKt.coerceIn((int) (AppHelpers.max4(region[1], region[3], region[5], region[7]) * depthHeightF), 0, lastRow);
                            // The centre is the midpoint of the top-left and bottom-right corners,
                            // in depth-image pixels.
                            float centerX = (region[0] + region[4]) * 0.5F * depthWidthF;
                            float centerY = (region[1] + region[5]) * 0.5F * depthHeightF;
                            // Camera intrinsics scaled to the depth image size
                            CameraIntrinsics intrinsics = frame.getCamera().getTextureIntrinsics();
                            int[] imageDimensions = intrinsics.getImageDimensions();
                            float[] focalLength = intrinsics.getFocalLength();
                            float[] principalPoint = intrinsics.getPrincipalPoint();
                            // Intrinsics describe the texture resolution, so they are rescaled to
                            // the depth image. A focal length of 500 at texture width 640 becomes
                            // 125 for a 160-pixel depth width.
                            float scaledFocalX = focalLength[0] * depthWidthF;
                            float textureWidth = imageDimensions[0];
                            float focalX = scaledFocalX / textureWidth;
                            float scaledFocalY = focalLength[1] * depthHeightF;
                            float textureHeight = imageDimensions[1];
                            float focalY = scaledFocalY / textureHeight;
                            float principalX = principalPoint[0] * depthWidthF / textureWidth;
                            float principalY = principalPoint[1] * depthHeightF / textureHeight;
                            Image.Plane depthPlane = depthImage.getPlanes()[0];
                            // duplicate() gives this method its own position and byte order
                            // without changing the image's buffer. Native order matches how the
                            // 16-bit depth values are laid out.
                            ByteBuffer depthBuffer = depthPlane.getBuffer().duplicate()
                                    .order(ByteOrder.nativeOrder());
                            Image.Plane confidencePlane = confidenceImage.getPlanes()[0];
                            // Confidence is read one byte at a time, so its byte order doesn't
                            // matter.
                            ByteBuffer confidenceBuffer = confidencePlane.getBuffer().duplicate();
                            // Pick the valid depth point nearest to the region centre
                            int centerRow = (int) centerY;
                            // The centre search looks at a window of up to 5 × 5 pixels around the
                            // centre, clipped to the box.
                            int row = Math.max(minY, centerRow - 2);
                            int endRow = Math.min(maxY, centerRow + 2);
                            float[] center;
                            if (row <= endRow) {
                                float bestDistance = Float.POSITIVE_INFINITY;
                                center = null;
                                while (true) {
                                    int centerColumn = (int) centerX;
                                    int column = Math.max(minX, centerColumn - 2);
                                    int endColumn = Math.min(maxX, centerColumn + 2);
                                    if (column <= endColumn) {
                                        while (true) {
                                            // bestDistance is overwritten with this pixel's
                                            // squared distance and then restored below if the
                                            // pixel is invalid or not closer. Only a valid,
                                            // strictly nearer pixel replaces center.
                                            float previousBest = bestDistance;
                                            double exponent = 2;
                                            float dxSquared = (float) Math.pow(column - centerX, exponent);
                                            bestDistance = (float) Math.pow(row - centerY, exponent) + dxSquared;
                                            float[] point = unprojectDepth(depthPlane, confidencePlane, depthBuffer, confidenceBuffer, principalX, focalX,
                                                    principalY, focalY, column, row);
                                            if (point != null && bestDistance < previousBest) {
                                                center = point;
                                            } else {
                                                bestDistance = previousBest;
                                            }
                                            if (column == endColumn) {
                                                break;
                                            }
                                            column++;
                                        }
                                    }
                                    if (row == endRow) {
                                        break;
                                    }
                                    row++;
                                }
                            } else {
                                center = null;
                            }
                            if (center != null) {
                                // The camera pose converts camera-space points from unprojectDepth
                                // into world coordinates.
                                Pose pose = frame.getCamera().getPose();
                                // Sample about 850 points across the region
                                int step = (int) Math.ceil(Math.sqrt((maxY - minY + 1) * (maxX - minX + 1) / 850.0));
                                // step is about sqrt(area / 850) rounded up, which keeps the
                                // sample count near 850. A 100 × 200 box gives sqrt(23.5) ≈ 4.85,
                                // so step 5 and 20 × 40 = 800 samples.
                                if (step < 1) {
                                    step = 1;
                                }
                                ArrayList<float[]> points = new ArrayList<>(850);
                                if (step <= 0) {
                                    String message = "Step must be positive, was: " + step + ".";
                                    throw new IllegalArgumentException(message);
                                }
                                // The last row actually reached when stepping; rows 0 to 99 with
                                // step 5 end at 95, so the loop can stop on an exact match.
                                int lastSampledRow = ProgressionUtilKt.getProgressionLastElement(minY, maxY, step);
                                rows:
                                {
                                    if (minY <= lastSampledRow) {
                                        int sampleRow = minY;
                                        while (step > 0) {
                                            int lastSampledColumn = ProgressionUtilKt.getProgressionLastElement(minX, maxX, step);
                                            if (minX <= lastSampledColumn) {
                                                int sampleColumn = minX;
                                                while (true) {
                                                    // Each sampled pixel goes through the same
                                                    // confidence and range checks as the centre search.
                                                    float[] sampled = unprojectDepth(depthPlane, confidencePlane, depthBuffer, confidenceBuffer, principalX,
                                                            focalX, principalY, focalY, sampleColumn, sampleRow);
                                                    if (sampled != null) {
                                                        // The squared 3-D distance to the centre point is
                                                        // summed over the x, y and z axes.
                                                        Iterator iterator = new IntRange(0, 2).iterator();
                                                        double distanceSquared = 0.0;
                                                        while (iterator.hasNext()) {
                                                            int axis = ((IntIterator) iterator).nextInt();
                                                            float delta = sampled[axis] - center[axis];
                                                            distanceSquared += (double) (delta * delta);
                                                        }
                                                        // Keep only points within 0.9 m of the centre point
                                                        if (!(distanceSquared > 0.81)) {
                                                            // Points more than 0.9 m from the centre (squared
                                                            // distance above 0.81) are treated as background and
                                                            // left out.
                                                            points.add(pose.transformPoint(sampled));
                                                        }
                                                    }
                                                    if (sampleColumn == lastSampledColumn) {
                                                        break;
                                                    }
                                                    sampleColumn += step;
                                                }
                                            }
                                            if (sampleRow == lastSampledRow) {
                                                break rows;
                                            }
                                            sampleRow += step;
                                        }
                                        String message = "Step must be positive, was: " + step + ".";
                                        throw new IllegalArgumentException(message);
                                    }
                                }
                                // At least 35 points are needed; a smaller set leaves the result
                                // null even though both images were read.
                                if (points.size() >= 35) {
                                    long timestamp = depthImage.getTimestamp();
                                    float[] worldCenter = pose.transformPoint(center);
                                    Intrinsics.checkNotNullExpressionValue(worldCenter, "transformPoint(...)");
                                    sample = new TimedSample(timestamp, worldCenter, points);
                                }
                            }
                        }
                    } catch (Throwable th) {
                        // Closes the confidence image and rethrows, so a failure during processing
                        // still frees it.
                        AutoCloseableKt.closeFinally(confidenceImage, th);
                        throw th;
                    }
                    // Normal close of the confidence image when processing succeeds.
                    AutoCloseableKt.closeFinally(confidenceImage, null);
                } catch (Throwable th) {
                    try {
                        // The depth image is closed before the error is passed on.
                        AutoCloseableKt.closeFinally(depthImage, th);
                        throw th;
                    } catch (NotYetAvailableException e) {
                        // A missing confidence image is treated like missing depth and gives null
                        // instead of an error.
                        return null;
                    }
                }
                // The depth image is closed on the success path as well, before the sample, or
                // null, is returned.
                AutoCloseableKt.closeFinally(depthImage, null);
                return sample;
            }
            // Reached when the view has no size or the camera isn't tracking.
            return null;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Delegates to TooltipCompat so the tooltip is set the same way on all supported API levels.
     */
    public static void setTooltipText(View view, CharSequence text) {
        TooltipCompat.setTooltipText(view, text);
    }

    /** Converts a confident depth pixel into a camera-space point, or returns null. */
    public static final float[] unprojectDepth(Image.Plane depthPlane, Image.Plane confidencePlane, ByteBuffer depthBuffer, ByteBuffer confidenceBuffer,
            float principalX, float focalX, float principalY, float focalY, int x, int y) {
        // Byte offsets come from each plane's row and pixel strides, so padded rows are handled;
        // for depth the pixel stride covers the two bytes of each value.
        int depthRowOffset = depthPlane.getRowStride() * y;
        int depthIndex = depthPlane.getPixelStride() * x + depthRowOffset;
        int confidenceRowOffset = confidencePlane.getRowStride() * y;
        int confidenceIndex = confidencePlane.getPixelStride() * x + confidenceRowOffset;
        // Needs both bytes of the depth value and the confidence byte inside their buffers.
        // Confidence is read unsigned and must be at least 160 out of 255.
        if (depthIndex + 1 < depthBuffer.limit() && confidenceIndex < confidenceBuffer.limit() && (confidenceBuffer.get(confidenceIndex) & 0xff) >= 160) {
            // Depth is stored in millimetres
            float depth = (depthBuffer.getShort(depthIndex) & 0xffff) * 0.001F;
            // Depths outside 0.35 m to 5 m are rejected as unreliable, so a raw value of 300 (0.3
            // m) gives null.
            if (0.35F <= depth && depth <= 5.0F) {
                // Pinhole unprojection. The y term is flipped because image rows grow downward,
                // and z is negative so the point lies in front of a camera that looks down −Z.
                // With u = cx + 10, fx = 100 and depth 2, x is 0.2.
                return new float[]{(x - principalX) * depth / focalX, (principalY - y) * depth / focalY, -depth};
            }
        }
        return null;
    }

    /**
     * Fits only the vertical offset of a model matrix to paired height readings. It checks inputs,
     * requires an upright, unrotated Y axis, and averages marker − model × scaleY. It rejects the
     * fit if any pair is off the mean by more than 0.15, otherwise writes the mean into entry 13.
     */
    public static ModelFitResult fitHeight(ArrayList modelHeights, ArrayList markerHeights, float[] matrix) {
        // Lists must be non-empty and the same length, since index i in one pairs with index i in
        // the other.
        if (modelHeights.isEmpty() || modelHeights.size() != markerHeights.size()) {
            throw new IllegalArgumentException("Считайте хотя бы одну высотную метку");
        }
        // The two lists are joined only so one loop can check every value for NaN or infinity.
        List allHeights = CollectionsKt.plus(modelHeights, markerHeights);
        int count = 0;
        int allSize = allHeights.size();
        int position = 0;
        while (position < allSize) {
            Object value = allHeights.get(position);
            position++;
            if (!(Math.abs(((Number) value).floatValue()) <= Float.MAX_VALUE)) {
                throw new IllegalArgumentException("Некорректная высота QR");
            }
        }
        // The matrix must be a full 4 × 4 array of finite values before any entry is read.
        if (matrix.length != 16) {
            throw new IllegalArgumentException("Некорректная высота QR");
        }
        for (float value : matrix) {
            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                throw new IllegalArgumentException("Некорректная высота QR");
            }
        }
        // In the column-major layout, entry 5 is the Y scale and entry 13 the Y translation.
        float scaleY = matrix[5];
        vertical:
        {
            if (scaleY > 0.0F) {
                // The model must not be tilted: all off-axis terms touching Y are near zero
                List offAxis = ArraysKt.asList(new Integer[]{1, 4, 6, 9});
                // Entries 1, 4, 6 and 9 mix Y with X or Z. Each must be below 0.0001 times max(1,
                // scaleY), so any tilt or rotation affecting Y fails the fit.
                Iterator offAxisIterator = offAxis.iterator();
                while (offAxisIterator.hasNext()) {
                    if (!(Math.abs(matrix[((Number) offAxisIterator.next()).intValue()]) < Math.max(1.0F, scaleY) * 0.0001F)) {
                        break vertical;
                    }
                }
                // The indices of modelHeights are used for both lists, which the size check above
                // allows.
                IntRange indices = CollectionsKt.getIndices(modelHeights);
                ArrayList offsets = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(indices, 10));
                Iterator iterator = indices.iterator();
                while (true) {
                    IntIterator indexIterator = (IntIterator) iterator;
                    if (!indexIterator.hasNext()) {
                        break;
                    }
                    int index = indexIterator.nextInt();
                    // Offset for one pair: marker height minus scaled model height. Model heights
                    // 1 and 2 against markers 11.05 and 11.95 at scale 1 give 10.05 and 9.95.
                    offsets.add(Double.valueOf(((Number) markerHeights.get(index)).floatValue()
                            - (double) ((Number) modelHeights.get(index)).floatValue() * scaleY));
                }
                int size = offsets.size();
                double sum = 0.0;
                int i = 0;
                while (i < size) {
                    Object offset = offsets.get(i);
                    i++;
                    sum += ((Number) offset).doubleValue();
                    // Guards the count against int overflow while summing.
                    if (++count < 0) {
                        CollectionsKt.throwIndexOverflow();
                        throw null;
                    }
                }
                double mean;
                if (count == 0) {
                    mean = Double.NaN;
                } else {
                    mean = sum / count;
                }
                Iterator offsetIterator = offsets.iterator();
                if (!offsetIterator.hasNext()) {
                    throw new NoSuchElementException();
                }
                // The largest absolute difference from the mean; for 10.05 and 9.95 the mean is
                // 10.0 and the deviation 0.05.
                double maxDeviation = Math.abs(((Number) offsetIterator.next()).doubleValue() - mean);
                while (offsetIterator.hasNext()) {
                    maxDeviation = Math.max(maxDeviation, Math.abs(((Number) offsetIterator.next()).doubleValue() - mean));
                }
                float deviation = (float) maxDeviation;
                // Deviation is in the same unit as the heights, and the message shows it times
                // 1000 as millimetres. 0.2 reports 200 mm and stops the fit without changing the
                // matrix.
                if (!(deviation <= 0.15F)) {
                    String message = String.format("Высотная невязка %.0f мм превышает 150 мм. Проверьте Z и переснимите метки; высота не изменена",
                            Arrays.copyOf(new Object[]{Float.valueOf(deviation * 1000)}, 1));
                    throw new IllegalArgumentException(message.toString());
                }
                // The caller's matrix is not modified; only the copy gets the new offset.
                float[] adjusted = Arrays.copyOf(matrix, matrix.length);
                Intrinsics.checkNotNullExpressionValue(adjusted, "copyOf(...)");
                // Only the Y translation changes; scale and the other entries stay as they were.
                float newOffset = adjusted[13] = (float) mean;
                // The second value is the shift applied (new offset minus old) and the third the
                // deviation that was accepted.
                return new ModelFitResult(adjusted, newOffset - matrix[13], deviation);
            }
        }
        // Reached when scaleY isn't positive or any off-axis entry is too large.
        throw new IllegalArgumentException("Для привязки только по высоте модель должна быть выровнена по вертикали");
    }

    /**
     * With no pending error, close failures propagate normally. With a pending cause, close
     * failures are attached to cause as suppressed so the caller can rethrow the original.
     */
    public static final void closeFinally(Closeable closeable, Throwable cause) {
        try {
            if (closeable != null) {
                // A null closeable does nothing, so callers can pass resources that may not have
                // been created.
                if (cause == null) {
                    closeable.close();
                    return;
                }
                // Any Throwable from close is attached, not only IOException, so cause stays the
                // error the caller sees.
                try {
                    closeable.close();
                } catch (Throwable closeException) {
                    ExceptionsKt.addSuppressed(cause, closeException);
                }
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Number of combinations of r items out of n. */
    public static int combinations(int n, int r) {
        // The smaller of n − r and r becomes the divisor limit, and the numerator runs from n down
        // to just above the larger. This uses the fewest multiplications for n choose r.
        int minDenominator = n - r;
        int maxDenominator = r;
        if (minDenominator > maxDenominator) {
            int swap = minDenominator;
            minDenominator = maxDenominator;
            maxDenominator = swap;
        }
        // Starting at 1 makes combinations(n, n) and combinations(n, 0) come out as 1, because
        // neither loop runs.
        int value = 1;
        int divisor = 1;
        // Dividing while multiplying keeps value smaller. For combinations(5, 2): 5 / 1 = 5, then
        // 5 × 4 = 20, 20 / 2 = 10. Each division is exact because the running product is always a
        // binomial value.
        for (; n > maxDenominator; n--) {
            value *= n;
            if (divisor <= minDenominator) {
                value /= divisor;
                divisor++;
            }
        }
        // Finishes any divisions still pending after the numerator runs out.
        for (; divisor <= minDenominator; divisor++) {
            value /= divisor;
        }
        return value;
    }

    /** Reads a scene map written by {@link #writeSceneMap}, verifying the trailing CRC32. */
    public static LocalSceneMap readSceneMap(byte[] data) {
        // Each structural check throws the same "Failed requirement." IllegalArgumentException, so
        // a bad file can't be told apart from the message alone.
        try {
            int length = data.length;
            // Accepts 100 to 200000 bytes inclusive before any parsing.
            if (100 > length || length >= 200001) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The last 8 bytes hold the checksum and everything before them is the payload.
            byte[] payload = Arrays.copyOf(data, data.length - 8);
            Intrinsics.checkNotNullExpressionValue(payload, "copyOf(...)");
            // writeSceneMap stores the CRC32 as a big-endian long, whose upper four bytes are
            // zero.
            long checksum = new DataInputStream(new ByteArrayInputStream(data, data.length - 8, 8)).readLong();
            CRC32 crc = new CRC32();
            crc.update(payload);
            // Any changed byte in the payload fails the CRC before any field is read.
            if (checksum != crc.getValue()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(payload));
            LocalSceneMap sceneMap;
            try {
                // The leading int must equal the constant written by writeSceneMap.
                if (stream.readInt() != 1112101681) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // From here the field order must follow writeSceneMap exactly. The header is 82
                // bytes: magic 4, timestamp 8, 16 floats 64, two flags 1 each, and feature count
                // 4.
                long timestamp = stream.readLong();
                float[] transform = readFloats(stream, 16);
                boolean primaryFlag = stream.readBoolean();
                boolean secondaryFlag = stream.readBoolean();
                // The feature count is read before any features.
                int featureCount = stream.readInt();
                // Allows 80 to 2400 features, each taking 12 bytes of position and 32 of
                // descriptor.
                if (80 > featureCount || featureCount >= 2401) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                ArrayList<SceneLandmark> features = new ArrayList<>(featureCount);
                for (int i = 0; i < featureCount; i++) {
                    float[] featurePosition = readFloats(stream, 3);
                    // A new 32-byte array for each feature; readFully throws EOFException if the
                    // payload ends early.
                    byte[] descriptor = new byte[32];
                    stream.readFully(descriptor);
                    features.add(new SceneLandmark(featurePosition, descriptor));
                }
                int landmarkCount = stream.readInt();
                // Allows 0 to 100 markers.
                if (landmarkCount < 0 || landmarkCount >= 101) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                ArrayList<SceneMarker> landmarks = new ArrayList<>(landmarkCount);
                for (int i = 0; i < landmarkCount; i++) {
                    String name = stream.readUTF();
                    // The limit counts UTF-16 chars of the decoded name, matching the check made
                    // before writing.
                    if (name.length() > 180) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    float[] modelPoint = readFloats(stream, 3);
                    float[] point = readFloats(stream, 3);
                    boolean active = stream.readBoolean();
                    landmarks.add(new SceneMarker(name, modelPoint, point, active));
                }
                // available() on a byte-array stream is exactly the bytes left, so any extra byte
                // after the last marker is rejected.
                if (stream.available() != 0) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                sceneMap = new LocalSceneMap(timestamp, transform, features, landmarks, primaryFlag, secondaryFlag);
            } catch (Throwable th) {
                try {
                    // Closes the stream and rethrows the original error.
                    throw th;
                } finally {
                    closeFinally(stream, th);
                }
            }
            stream.close();
            return sceneMap;
        } catch (Throwable t) {
            // Truncated data shows up as EOFException, which passes through here unwrapped.
            throw sneakyThrow(t);
        }
    }

    /**
     * Reads count big-endian floats and rejects NaN or infinity, the same rule writeFloats applies
     * when writing.
     */
    public static final float[] readFloats(DataInputStream stream, int count) throws IOException {
        float[] values = new float[count];
        for (int i = 0; i < count; i++) {
            float value = stream.readFloat();
            // Throws on the first bad value, so values is never returned partly filled.
            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            values[i] = value;
        }
        return values;
    }

    /** Serializes a scene map and appends a CRC32 of the payload. */
    public static byte[] writeSceneMap(LocalSceneMap sceneMap) {
        // Writes the layout readSceneMap expects and appends the CRC32.
        try {
            List landmarks = sceneMap.markers;
            List features = sceneMap.landmarks;
            int size = features.size();
            // Feature count 80 to 2400 and at most 100 markers; this matches the reader so a map
            // it writes can be read back.
            if (80 > size || size >= 2401 || landmarks.size() > 100) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // The payload is built separately because the checksum must cover the whole payload
            // before it can be appended.
            ByteArrayOutputStream payloadBuffer = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(payloadBuffer);
            try {
                // Same magic constant that readSceneMap checks first.
                stream.writeInt(1112101681);
                stream.writeLong(sceneMap.savedAt);
                writeFloats(stream, sceneMap.modelMatrix, 16);
                stream.writeBoolean(sceneMap.calibrated);
                stream.writeBoolean(sceneMap.heightReliable);
                stream.writeInt(features.size());
                // Each feature is 3 floats then a 32-byte descriptor; any other descriptor length
                // throws before any byte of it is written.
                for (SceneLandmark feature : (List<SceneLandmark>) features) {
                    writeFloats(stream, feature.point, 3);
                    byte[] descriptor = feature.descriptor;
                    if (descriptor.length != 32) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    stream.write(descriptor);
                }
                stream.writeInt(landmarks.size());
                for (SceneMarker landmark : (List<SceneMarker>) landmarks) {
                    // The 180-char limit is checked before writing, so a rejected name writes no
                    // bytes of its own.
                    if (landmark.id.length() > 180) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    // writeUTF puts a 2-byte length before the modified UTF-8 bytes, which readUTF
                    // reads back.
                    stream.writeUTF(landmark.id);
                    writeFloats(stream, landmark.modelPoint, 3);
                    writeFloats(stream, landmark.measured, 3);
                    stream.writeBoolean(landmark.heightOnly);
                }
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    closeFinally(stream, th);
                }
            }
            stream.close();
            // The payload is copied out only after the stream is closed, so it holds every field.
            byte[] payload = payloadBuffer.toByteArray();
            ByteArrayOutputStream resultBuffer = new ByteArrayOutputStream();
            DataOutputStream resultStream = new DataOutputStream(resultBuffer);
            try {
                // The result is the payload bytes followed by an 8-byte checksum.
                resultStream.write(payload);
                CRC32 crc = new CRC32();
                crc.update(payload);
                // writeLong stores the 32-bit CRC in 8 bytes, matching readLong on the read side.
                resultStream.writeLong(crc.getValue());
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    closeFinally(resultStream, th);
                }
            }
            resultStream.close();
            // The returned array is readSceneMap's exact input format.
            byte[] result = resultBuffer.toByteArray();
            Intrinsics.checkNotNullExpressionValue(result, "toByteArray(...)");
            return result;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Erasure makes the cast to T unchecked, so any Throwable is thrown without being declared. It
     * never returns; the return type only lets callers write "throw sneakyThrow(t)".
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
