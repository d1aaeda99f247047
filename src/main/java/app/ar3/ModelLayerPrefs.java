/*
 * Wraps the default preferences and a private model_layer_visibility store, next to four
 * process-wide caches keyed by model id; clear removes one model's entries from all four caches
 * and its keys from the layer store.
 */
package app.ar3;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.internal.Intrinsics;

public final class ModelLayerPrefs {
    /**
     * Static, so shared by every instance; ConcurrentHashMap lets any thread remove entries
     * without extra locking.
     */
    public static final ConcurrentHashMap visibilityCache = new ConcurrentHashMap();
    public static final ConcurrentHashMap elementCache = new ConcurrentHashMap();
    public static final ConcurrentHashMap expandedCache = new ConcurrentHashMap();
    public static final ConcurrentHashMap positionCache = new ConcurrentHashMap();

    public final SharedPreferences prefs;

    public final SharedPreferences layerPrefs;

    public ModelLayerPrefs(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        this.layerPrefs = context.getSharedPreferences("model_layer_visibility", Context.MODE_PRIVATE);
    }

    public final boolean rememberLayers() {
        // Defaults to true when the setting has never been written.
        return prefs.getBoolean("remember_model_layers", true);
    }

    public final void clear(String str) {
        Intrinsics.checkNotNullParameter(str, "modelId");
        visibilityCache.remove(str);
        elementCache.remove(str);
        expandedCache.remove(str);
        positionCache.remove(str);
        // Removes isolated:<id> in one edit and the other four keys in a second, e.g. for id m1:
        // isolated:m1, m1, elements:m1, expanded:m1 and position:m1. apply updates memory at once
        // and writes to disk in the background.
        layerPrefs.edit().remove("isolated:" + str).apply();
        layerPrefs.edit().remove(str).remove("elements:" + str).remove("expanded:" + str).remove("position:" + str).apply();
    }
}
