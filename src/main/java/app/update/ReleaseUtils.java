/*
 * Static helpers of two kinds. One group handles tint and clickability for a text field's icon
 * button, along with a scale-type lookup and a trace check. The other is a strict parser that
 * turns an update manifest JSON string into an AppRelease, relying on getLongField and
 * getStringField to reject fields of the wrong JSON type with IllegalArgumentException.
 * isTraceEnabled caches its reflective lookup in the two static fields, which every call shares.
 */
package app.update;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Trace;
import android.view.View;
import android.widget.ImageView;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.view.ViewCompat;

import com.google.android.material.internal.CheckableImageButton;
import com.google.android.material.textfield.TextInputLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.collections.CollectionsKt;
import kotlin.collections.SetsKt;
import kotlin.jvm.internal.Intrinsics;

public abstract class ReleaseUtils {
    /**
     * Set once by the reflection fallback in isTraceEnabled; while it is null, Trace.isEnabled is
     * tried first.
     */
    public static Method isTagEnabledMethod;
    public static long traceTag;

    public static void applyIconTint(TextInputLayout layout, CheckableImageButton button, ColorStateList tintList, PorterDuff.Mode tintMode) {
        Drawable drawable = button.getDrawable();
        if (drawable != null) {
            // Mutated so the tint applies to this drawable alone and not to others that share its
            // state.
            drawable = drawable.mutate();
            // A stateful list is collapsed into one color: the first entry whose state set is
            // satisfied by the layout's states plus the button's states, or the default color if
            // none matches.
            if (tintList != null && tintList.isStateful()) {
                int[] drawableState = layout.getDrawableState();
                int[] drawableState2 = button.getDrawableState();
                int length = drawableState.length;
                int[] mergedState = Arrays.copyOf(drawableState, drawableState.length + drawableState2.length);
                System.arraycopy(drawableState2, 0, mergedState, length, drawableState2.length);
                DrawableCompat.setTintList(drawable, ColorStateList.valueOf(tintList.getColorForState(mergedState, tintList.getDefaultColor())));
            } else {
                DrawableCompat.setTintList(drawable, tintList);
            }
            if (tintMode != null) {
                DrawableCompat.setTintMode(drawable, tintMode);
            }
        }
        // mutate may return a new object, so the button is given the drawable only when it differs
        // from the one it already holds.
        if (button.getDrawable() != drawable) {
            button.setImageDrawable(drawable);
        }
    }

    /**
     * Only 0 to 3, 5 and 6 have their own type; 4 and any other value return CENTER.
     */
    public static ImageView.ScaleType toScaleType(int i) {
        switch (i) {
            case 0:
                return ImageView.ScaleType.FIT_XY;
            case 1:
                return ImageView.ScaleType.FIT_START;
            case 2:
                return ImageView.ScaleType.FIT_CENTER;
            case 3:
                return ImageView.ScaleType.FIT_END;
            case 5:
                return ImageView.ScaleType.CENTER_CROP;
            case 6:
                return ImageView.ScaleType.CENTER_INSIDE;
            default:
                return ImageView.ScaleType.CENTER;
        }
    }
    public static boolean isTraceEnabled() {
        boolean enabled = false;
        try {
            if (isTagEnabledMethod == null) {
                // Trace.isEnabled exists from API 29. On older platforms the call throws
                // NoSuchMethodError or NoClassDefFoundError, which is caught below, and control
                // moves to reflection.
                return Trace.isEnabled();
            }
        } catch (NoSuchMethodError e) {
        } catch (NoClassDefFoundError unused) {
        }
        // Fall back to the hidden Trace.isTagEnabled(long) via reflection
        try {
            if (isTagEnabledMethod == null) {
                // Read once and cached; later calls go straight to invoke.
                traceTag = Trace.class.getField("TRACE_TAG_APP").getLong(null);
                isTagEnabledMethod = Trace.class.getMethod("isTagEnabled", Long.TYPE);
            }
            enabled = (Boolean) isTagEnabledMethod.invoke(null, Long.valueOf(traceTag));
        } catch (Exception e) {
            // Lookup or access failures are swallowed and leave the result false. Only an
            // exception thrown inside isTagEnabled is rethrown, unwrapped when it is a
            // RuntimeException.
            if (!(e instanceof InvocationTargetException)) {
            } else {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException) {
                    throw ((RuntimeException) cause);
                }
                throw new RuntimeException(cause);
            }
        }
        return enabled;
    }
    /**
     * Each check throws IllegalArgumentException on failure. Malformed JSON or a non-object root
     * fails inside Gson, and an unparsable apkUrl throws URISyntaxException, so callers never get
     * a partial result.
     */
    public static final AppRelease parseReleaseManifest(String json) throws URISyntaxException {
        java.util.List list;
        if (!(json.length() <= 32768)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        long schemaVersion = getLongField(root, "schemaVersion");
        if (!(schemaVersion == 1)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        if (!getStringField(root, "applicationId").equals("com.example.bim_inspector")) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long versionCode = getLongField(root, "versionCode");
        // Accepts 1 up to 2100000000 inclusive.
        if (!(1 <= versionCode && versionCode < 2100000001)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String versionName = getStringField(root, "versionName");
        // Allows 1 to 40 characters of ASCII letters, digits, dot, underscore, space or hyphen.
        if (!Pattern.compile("[0-9A-Za-z._ -]{1,40}").matcher(versionName).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        long minSdkRaw = getLongField(root, "minSdk");
        if (!(24 <= minSdkRaw && minSdkRaw < 101)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        int minSdk = (int) minSdkRaw;
        String apkUrl = getStringField(root, "apkUrl");
        URI apkUri = new URI(apkUrl);
        // Example: an https URL on product-mirror.example passes the scheme and host checks.
        // Adding :443 makes it fail, because any explicit port, even the default one, makes
        // getPort return something other than -1.
        if (!((Intrinsics.areEqual(apkUri.getScheme(), "https") && SetsKt.setOf("product-site.example", "product-mirror.example").contains(apkUri.getHost())) && apkUri.getPort() == -1)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // URLs carrying credentials, a query or a fragment are refused, so the stored apkUrl holds
        // only the scheme, an allowed host and the path.
        if (!(apkUri.getUserInfo() == null && apkUri.getRawQuery() == null && apkUri.getRawFragment() == null)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String path = apkUri.getRawPath();
        // The raw path must name a file in that uploads folder called BIM-Inspector or
        // SITEVIEW-PRO, optionally followed by a hyphen and a suffix, and ending in .apk.
        // Percent-encoded paths fail because the raw form is what is matched.
        if (!Pattern.compile("/wp-content/uploads/downloads/(?:BIM-Inspector|SITEVIEW-PRO)(?:-[0-9A-Za-z._-]+)?\\.apk").matcher(path).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String sha256 = getStringField(root, "sha256");
        // Requires exactly 64 hex digits in either case; the lowercase copy is what gets stored.
        if (!Pattern.compile("[a-fA-F0-9]{64}").matcher(sha256).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        Locale locale = Locale.ROOT;
        String lowerSha = sha256.toLowerCase(locale);
        long sizeBytes = getLongField(root, "sizeBytes");
        if (!(1 <= sizeBytes && sizeBytes < 1000000001)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        // A missing changes field gives null here and an empty list later. A present non-array
        // value, including JSON null, fails the cast with ClassCastException rather than
        // IllegalArgumentException.
        JsonArray changesElement = (JsonArray) root.get("changes");
        if (changesElement != null) {
            ArrayList strings = new ArrayList(CollectionsKt.collectionSizeOrDefault(changesElement, 10));
            for (Object item : changesElement) {
                JsonElement element = (JsonElement) item;
                if (!(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isString()) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                String str = element.getAsString();
                if (!(1 <= str.length() && str.length() < 501)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                // Change lines must not contain control characters
                for (int index = 0; index < str.length(); index++) {
                    if (Character.isISOControl(str.charAt(index))) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                }
                strings.add(str);
            }
            list = strings;
        } else {
            list = null;
        }
        java.util.List changes = list == null ? CollectionsKt.emptyList() : list;
        // The count limit is checked only after every line has passed its own checks, so nine
        // valid lines fail here.
        if (!(changes.size() <= 8)) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        return new AppRelease(versionCode, versionName, minSdk, apkUrl, lowerSha, sizeBytes, changes);
    }

    public static final long getLongField(JsonObject root, String name) {
        JsonElement element = root.get(name);
        // The field must be a JSON number; a numeric string is refused.
        if (element == null || !(element instanceof JsonPrimitive) || !element.getAsJsonPrimitive().isNumber()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String asString = element.getAsString();
        // The number's text must be 1 to 10 plain digits, so -1, 12.0 and 1e3 are refused and the
        // parsed value always fits in a long with no sign.
        if (!Pattern.compile("[0-9]{1,10}").matcher(asString).matches()) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        String value = element.getAsString();
        return Long.parseLong(value);
    }

    public static final String getStringField(JsonObject root, String name) {
        JsonElement element = root.get(name);
        // Only a JSON string passes; a number or boolean in the field is refused even though it
        // could be read as text.
        if (element != null && (element instanceof JsonPrimitive) && element.getAsJsonPrimitive().isString()) {
            return element.getAsString();
        }
        throw new IllegalArgumentException("Failed requirement.");
    }

    public static void applyIconTintState(TextInputLayout layout, CheckableImageButton button, ColorStateList tintList) {
        Drawable drawable = button.getDrawable();
        // Does nothing unless the button has a drawable and the tint list is stateful, so a plain
        // tint set earlier stays as it is.
        if (button.getDrawable() != null && tintList != null && tintList.isStateful()) {
            int[] drawableState = layout.getDrawableState();
            int[] drawableState2 = button.getDrawableState();
            int length = drawableState.length;
            int[] mergedState = Arrays.copyOf(drawableState, drawableState.length + drawableState2.length);
            System.arraycopy(drawableState2, 0, mergedState, length, drawableState2.length);
            int colorForState = tintList.getColorForState(mergedState, tintList.getDefaultColor());
            Drawable mutated = drawable.mutate();
            DrawableCompat.setTintList(mutated, ColorStateList.valueOf(colorForState));
            button.setImageDrawable(mutated);
        }
    }

    public static void setupIconClickability(CheckableImageButton checkableIconButton, View.OnLongClickListener onLongClickListener) {
        boolean clickable = ViewCompat.hasOnClickListeners(checkableIconButton);
        boolean longClickable = onLongClickListener != null;
        // The button takes focus when it has either kind of click listener, but reports pressed
        // state only when it has a plain click listener.
        boolean focusable = clickable || longClickable;
        checkableIconButton.setFocusable(focusable);
        checkableIconButton.setClickable(clickable);
        checkableIconButton.setPressable(clickable);
        checkableIconButton.setLongClickable(longClickable);
        // 2 hides the button from accessibility services when it is not focusable; 1 exposes it
        // otherwise.
        ViewCompat.setImportantForAccessibility(checkableIconButton, !focusable ? 2 : 1);
    }
}
