package viewer;

import android.content.SharedPreferences;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.widget.ImageButton;

import com.example.bim_inspector.MainActivity;

import app.ar3.ModelRenderer;
import app.viewer.ModelCache;
import app.viewer.ModelEntry;

/**
 * Kind 0 opens a recent model (first = ModelCache, second = ModelEntry). Kind 1 toggles the
 * preview shadows (first = the "preview_style" preferences, second = the shadows ImageButton).
 */
public final class ItemClickListener implements View.OnClickListener {
    public final MainActivity activity;
    public final Object first;
    public final Object second;
    public final int kind;

    public ItemClickListener(MainActivity activity, Object first, Object second, int kind) {
        this.activity = activity;
        this.first = first;
        this.second = second;
        this.kind = kind;
    }

    @Override
    public void onClick(View v) {
        MainActivity activity = this.activity;
        switch (kind) {
            case 0: {
                ModelCache cache = (ModelCache) first;
                ModelEntry entry = (ModelEntry) second;
                // The cached copy files/recent_models/<hash>.glb is loaded like a picked file, under
                // the name the entry was saved with. ModelLoadTask re-adds it to the recents, which
                // moves it to the front and keeps its saved axes.
                Uri uri = Uri.fromFile(cache.entryFile(entry));
                // Mask 52 drops the override name and the callback and keeps the loading overlay.
                MainActivity.loadModelFromUri(activity, uri, entry.name, null, null, 52);
                return;
            }
            default: {
                SharedPreferences prefs = (SharedPreferences) first;
                ImageButton button = (ImageButton) second;
                boolean enabled = !activity.shadowsEnabled;
                activity.shadowsEnabled = enabled;
                prefs.edit().putBoolean("shadows", enabled).apply();
                MainActivity.bindShadowButton(button, activity);
                GLSurfaceView surface = activity.modelPreviewGL;
                ModelRenderer renderer = activity.modelRenderer;
                if (surface != null && renderer != null) {
                    // Renderer state is changed on the GL thread, like the preview style.
                    surface.queueEvent(() -> {
                        renderer.shadowsEnabled = enabled;
                        renderer.redrawRequested = true;
                    });
                }
                return;
            }
        }
    }
}
