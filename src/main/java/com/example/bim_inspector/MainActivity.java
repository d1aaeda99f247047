/*
 * Runs the main screen of a model viewer. A model is loaded from a picked document on a worker
 * thread, shown in an OpenGL ES 3 preview driven by a shared orbit camera, and otherwise the
 * screen lists recently opened models from a local cache. The "is_glb_model" and "is_demo_model"
 * flags in the "app_prefs" preferences decide in refreshModelState whether the preview or the
 * empty state is shown. previewGeneration is increased on every preview rebuild or load, and the
 * captured value is handed to the renderer and touch handler. Before AR starts,
 * showArConsentDialog checks device support, a one-time privacy notice, camera permission and the
 * license in turn.
 */
package com.example.bim_inspector;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.lifecycle.LifecycleOwnerKt;
import androidx.lifecycle.l0_2;

import com.google.ar.core.ArCoreApk;

import app.ifc.ConversionController;
import app.ifc.DialogActionTask;

import app.ar.BimModelStore;
import app.ar.SupportUtils;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import app.content.BackgroundJobKt;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

import app.license.LicenseManager;
import app.license.LicenseRefresher;
import app.license.LicenseState;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Job;

import app.previewpdf.PdfPreviewPanel;

import app.ar3.CallbackTask;
import app.ar3.EglConfigChooser;
import app.ar3.ExportSession;
import app.ar3.FullscreenPreview;
import app.ar3.InfoSheetDialog;
import app.ar3.LayerPanel;
import app.ar3.ModelRenderer;
import app.ar3.OrbitCamera;
import app.ar3.OverlayAttachListener;
import app.ar3.PlanTouchListener;
import app.ar3.PreviewToolbar;
import app.ar3.TypeBadgeSpan;
import app.ar3.WeakRegistry;


import app.dispatch.DispatchRunnable;
import app.dispatch.SwitchTask;

import ui.PreviewSection;

import app.update.UpdateNotifier;

import app.viewer.ActionClickListener;
import app.viewer.BIModel;
import app.viewer.CallbackDispatcher;
import app.viewer.DragCommand;
import app.viewer.DialogCallbackAction;
import app.viewer.DialogOptionAction;
import app.viewer.FilePickCallback;
import app.viewer.GlPointerHandler;
import app.viewer.GlbModelLoader;
import viewer.ItemClickListener;
import app.viewer.MainActivityTask;
import app.viewer.MainMenuListener;
import app.viewer.ModelCache;
import app.viewer.ModelEntry;
import app.viewer.ModelLoadTask;
import app.viewer.PreviewClickListener;
import app.viewer.PreviewRenderer;
import app.viewer.ServiceFactory;

public final class MainActivity extends AppCompatActivity {

    /**
     * Static, so it keeps its value across activity recreation within one process; onCreate runs
     * the demo-model cleanup while it is false, or on a fresh task-root start with no saved state,
     * and then sets it.
     */
    public static boolean initialized;

    /**
     * Read by refreshModelState and updateModelInfo to load the current model. Created in onCreate
     * and set to null in onDestroy, so code running after destruction sees null here.
     */
    public BimModelStore modelLoader;
    public GlbModelLoader modelImporter;

    public Button btnPlaceModel;
    public ImageButton btnResetModel;
    public ImageView btnSettings;

    // Preview GL
    public GLSurfaceView modelPreviewGL;
    /**
     * Non-null only between showModelPreview and the next clearPreview or onDestroy. onResume and
     * onPause skip all GL view calls while it is null, and updateLicenseStatus clears the preview
     * only when it is set.
     */
    public ModelRenderer modelRenderer;
    public DragCommand previewHelper;
    /**
     * Index 0 to 2 into the icon and name lists built in onCreate; onCreate clamps the stored
     * value into that range before it is used.
     */
    public int previewStyle = 1;
    /**
     * Loaded from the "preview_style" preferences in onCreate and copied into each new
     * ModelRenderer by showModelPreview.
     */
    public boolean shadowsEnabled = true;
    public LinearLayout modelPreviewLayout;
    public FullscreenPreview fullscreenController;
    public PreviewSection previewSection;
    /**
     * Its dialog is dismissed on configuration change and in onDestroy, where the field holding it
     * is also set to null.
     */
    public PdfPreviewPanel arDialogController;
    /**
     * Released before each preview rebuild, in clearPreview and in onDestroy; onPause and onResume
     * pause and resume it when present.
     */
    public PreviewToolbar previewController;
    /**
     * Set by setLoading and cleared by hideLoading.
     */
    public boolean loading;
    /**
     * Counter increased by clearPreview, by setLoading(true) and by showModelPreview.
     * showModelPreview hands the new value to PreviewRenderer and GlPointerHandler, so work tied
     * to an older value can be told apart from the current preview.
     */
    public int previewGeneration;
    /**
     * True from setLoading(true) until hideLoading. refreshModelState uses it to scroll the page
     * to the top after a successful load, or to drop the overlay when no model came out.
     */
    public boolean overlayShown;
    public View loadModelCard;
    public View placeModelCard;
    // Results
    public TextView tvModelInfo;

    // UI state
    public LinearLayout actionButtonsLayout;
    public LinearLayout layoutLoadButtons;
    public LinearLayout recentModelsView;
    public View btnLoadModel;
    public LinearLayout btnLoadDemo;
    public ProgressBar progressBar;
    public ConversionController sessionHelper;
    /**
     * Null until the first updateLicenseStatus call, so that first call only records the state and
     * never rebuilds the preview.
     */
    public Boolean lastLicensed;
    /** The model shown in the preview; DialogOptionAction clears it when the model is removed. */
    public BIModel currentModel;

    /**
     * Each lazy builds its object through ServiceFactory with a numeric selector on the first
     * getValue. The code here uses arSessionLazy as an UpdateNotifier, cleanupLazy as an
     * ExportSession and prefsLazy as a LayerPanel.
     */
    public final Lazy arSessionLazy = LazyKt.lazy(new ServiceFactory(this, 14));
    public final Lazy cleanupLazy = LazyKt.lazy(new ServiceFactory(this, 15));

    public final Lazy prefsLazy = LazyKt.lazy(new ServiceFactory(this, 16));
    public final Lazy engineLazy = LazyKt.lazy(new ServiceFactory(this, 0));

    /**
     * Set once in onCreate from ArCoreApk and false when that check throws. showArConsentDialog
     * returns at once while it is false.
     */
    public boolean arSupported;
    /**
     * Registered in a field initializer because activity result launchers must be registered
     * before the activity reaches STARTED. OpenDocument takes an array of MIME types, and the
     * chosen document URI goes to FilePickCallback.
     */
    public final ActivityResultLauncher<String[]> filePicker = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new FilePickCallback(this));

    // Last seen "axes_revision" from "recent_models"; -1 until the first onResume().
    public long axesRevision = -1L;

    /**
     * The description names the current style and the next one in the cycle. For example,
     * previewStyle 2 gives "Белая модель" and offers index (2 + 1) % 3 = 0, "Цвет". Both lists
     * need at least three entries, in matching order.
     */
    public static final void bindTextureButton(ImageButton button, List icons, MainActivity activity, List names) {
        button.setSelected(true);
        button.setColorFilter(-9619751);
        button.setImageResource(((Number) icons.get(activity.previewStyle)).intValue());
        button.setContentDescription("Вид: " + (String) names.get(activity.previewStyle)
                + ". Переключить на " + (String) names.get((activity.previewStyle + 1) % 3));
        TooltipCompat.setTooltipText(button, button.getContentDescription());
    }

    /**
     * The selected state, tint, description and tooltip all follow shadowsEnabled. A caller that
     * toggles the flag must call this again to keep the button in step.
     */
    public static final void bindShadowButton(ImageButton button, MainActivity activity) {
        button.setSelected(activity.shadowsEnabled);
        button.setColorFilter(activity.shadowsEnabled ? -9619751 : -9997955);
        button.setContentDescription(activity.shadowsEnabled ? "Выключить тени" : "Включить тени");
        TooltipCompat.setTooltipText(button, button.getContentDescription());
    }

    // Mask bits 2, 4 and 0x20 drop the optional arguments; bit 8 loads without the overlay.
    public static void loadModelFromUri(
            MainActivity activity,
            Uri uri,
            String displayName,
            String overrideName,
            Function0 callback,
            int mask) {
        String name = (mask & 2) != 0 ? null : displayName;
        String override = (mask & 4) != 0 ? null : overrideName;
        Function0 importCallback = (mask & 0x20) != 0 ? null : callback;
        // Bit 8 clear passes true, which takes the overlay branch of setLoading.
        activity.setLoading((mask & 8) == 0);
        new Thread(new ModelLoadTask(
                activity,
                override,
                uri,
                name,
                importCallback
        )).start();
    }

    /**
     * Uses binary units. For example, 0 or a negative size gives "0 КБ", 700 gives "< 1 КБ", 1536
     * gives "1.5 КБ" and 3145728 gives "3.0 МБ". The decimal separator comes from the default
     * locale, so a Russian locale prints a comma.
     */
    public static String formatFileSize(long bytes) {
        if (bytes <= 0L) {
            return "0 КБ";
        }
        if (bytes < 1024L) {
            return "< 1 КБ";
        }
        if (bytes < 1048576L) {
            return String.format(Locale.getDefault(), "%.1f КБ", bytes / 1024.0);
        }
        return String.format(Locale.getDefault(), "%.1f МБ", bytes / 1048576.0);
    }

    /**
     * Chooses the Russian plural form from the last one and two digits. 1, 21 and 101 take the
     * singular, but 11 and 111 do not. 2 to 4 take the paucal form unless the last two digits fall
     * between 10 and 20: 22 gives "22 элемента", 12 gives "12 элементов". Negative counts give
     * negative remainders in Java and so fall through to the last form.
     */
    public static String formatElementCount(int count) {
        int lastDigit = count % 10;
        if (lastDigit == 1 && count % 100 != 11) {
            return count + " элемент";
        }
        if (2 <= lastDigit && lastDigit < 5) {
            int lastTwo = count % 100;
            if (lastTwo < 10 || lastTwo > 20) {
                return count + " элемента";
            }
        }
        return count + " элементов";
    }

    public final String resolveFileName(Uri uri) {
        String name = null;
        if (Intrinsics.areEqual(uri.getScheme(), "content")) {
            // The query can return null, which skips the lookup and falls back to the path.
            Cursor cursor = getContentResolver().query(uri, null, null, null, null);
            if (cursor != null) {
                try {
                    // An empty cursor, or one without the "_display_name" column, leaves the name
                    // null, so the path fallback is used.
                    if (cursor.moveToFirst()) {
                        int idx = cursor.getColumnIndex("_display_name");
                        name = idx != -1 ? cursor.getString(idx) : null;
                    }
                } catch (Throwable th) {
                    // On an exception the cursor is closed through closeFinally and the error is
                    // rethrown; on normal completion it is closed on the line after the try.
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(cursor, th);
                    }
                }
                cursor.close();
            }
        }
        if (name != null) {
            return name;
        }
        String path = uri.getPath();
        // lastIndexOf searches back from the last character, and the result is null only when the
        // URI has no path.
        Integer slashIdx = path != null ? StringsKt.lastIndexOf(path, '/', StringsKt.getLastIndex(path), false) : null;
        if (slashIdx != null && slashIdx.intValue() == -1) {
            return path;
        }
        if (slashIdx == null) {
            return path;
        }
        if (path != null) {
            return path.substring(slashIdx.intValue() + 1);
        }
        return null;
    }

    /**
     * The LayerPanel is created on first use and shared by clearPreview and onPause.
     */
    public final LayerPanel getSettings() {
        return (LayerPanel) this.prefsLazy.getValue();
    }

    /**
     * Tears the preview down so showModelPreview can start over. The GL view is replaced rather
     * than reused because setRenderer may be called only once per GLSurfaceView instance. The new
     * view keeps the old id, layout params and child index, so later findViewById calls and the
     * layout both see it in the same place.
     */
    public final void clearPreview() {
        PreviewSection ps = this.previewSection;
        if (ps == null) {
            Intrinsics.throwUninitializedPropertyAccessException("previewSection");
            throw null;
        }
        ps.reset();
        ((ExportSession) this.cleanupLazy.getValue()).cancel();
        PreviewToolbar pc = this.previewController;
        if (pc != null) pc.release();
        this.previewController = null;
        getSettings().setSheetEnabled(true);
        // Moving the counter on marks work captured under the old value as stale.
        this.previewGeneration++;
        findViewById(R.id.preview_loading).setVisibility(View.VISIBLE);
        GLSurfaceView gl = this.modelPreviewGL;
        if (gl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        ViewParent vp = gl.getParent();
        ViewGroup group = vp instanceof ViewGroup ? (ViewGroup) vp : null;
        if (group != null) {
            GLSurfaceView glv = this.modelPreviewGL;
            if (glv == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                throw null;
            }
            int index = group.indexOfChild(glv);
            GLSurfaceView glv2 = this.modelPreviewGL;
            if (glv2 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                throw null;
            }
            ViewGroup.LayoutParams lp = glv2.getLayoutParams();
            GLSurfaceView glv3 = this.modelPreviewGL;
            if (glv3 == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                throw null;
            }
            group.removeView(glv3);
            GLSurfaceView glSurfaceView = new GLSurfaceView(this);
            glSurfaceView.setId(R.id.model_preview_gl);
            glSurfaceView.setLayoutParams(lp);
            // indexOfChild returns -1 if the view is not a direct child; in that case the new view
            // is appended instead.
            if (index >= 0) {
                group.addView(glSurfaceView, index);
            } else {
                group.addView(glSurfaceView);
            }
            this.modelPreviewGL = glSurfaceView;
        }
        // With both fields null, onResume and onPause leave the new, renderer-less GL view alone
        // until showModelPreview configures it.
        this.modelRenderer = null;
        this.previewHelper = null;
    }

    /**
     * Rebuilds the list from scratch on every call. The list stays hidden while the model preview
     * is visible; otherwise each cached entry gets a card with its name, size and an
     * asynchronously loaded thumbnail. It does nothing until onCreate has created
     * recentModelsView.
     */
    public final void refreshRecentModels() {
        LinearLayout ll = this.recentModelsView;
        if (ll != null) {
            ll.removeAllViews();

            View visibleLayout = this.modelPreviewLayout;
            if (visibleLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout");
                throw null;
            }

            // A visible preview means a model is loaded, so the recent list is hidden instead of
            // rebuilt.
            boolean modelExists = visibleLayout.getVisibility() == View.VISIBLE;

            if (modelExists) {
                View visibleLayout2 = this.recentModelsView;
                if (visibleLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                    throw null;
                }
                visibleLayout2.setVisibility(View.GONE);
            } else {
                ModelCache cache = new ModelCache(this);
                List entries = cache.readEntries();
                LinearLayout visibleLayout2 = this.recentModelsView;
                if (visibleLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                    throw null;
                }

                boolean isEmpty = entries.isEmpty();
                // With no entries the container is hidden, but the header below is still added to
                // it.
                visibleLayout2.setVisibility(!isEmpty ? View.VISIBLE : View.GONE);
                float density = getResources().getDisplayMetrics().density;

                LinearLayout paddedLayout = this.recentModelsView;
                if (paddedLayout == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                    throw null;
                }
                // Dimensions are given in dp and scaled by density. For example, density 2.75
                // turns the 24 dp top padding into 66 px.
                paddedLayout.setPadding(0, (int) (24 * density), 0, 0);
                LinearLayout paddedLayout2 = this.recentModelsView;
                if (paddedLayout2 == null) {
                    Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                    throw null;
                }
                TextView textView = new TextView(this);
                textView.setText("НЕДАВНИЕ · " + entries.size());
                textView.setTextSize(11.0f);
                textView.setTextColor(-9997955);
                Context ctx = textView.getContext();
                Intrinsics.checkNotNullExpressionValue(ctx, "getContext(...)");
                Typeface closeableTypeface = ResourcesCompat.getFont(ctx, R.font.inter_semibold);

                // getFont returns null when the font cannot be loaded, and the header then fails
                // with IllegalArgumentException instead of silently using another typeface.
                if (closeableTypeface == null) {
                    throw new IllegalArgumentException("Required value was null.");
                }
                textView.setTypeface(closeableTypeface);
                textView.setLetterSpacing(0.08f);
                textView.setPadding(0, 0, 0, (int) (12 * density));
                paddedLayout2.addView(textView);

                // The notice appears once 18 or more entries exist. Its text gives the limit as 20
                // and says the oldest local copy and its saved places are removed when a new model
                // exceeds it.
                if (entries.size() >= 18) {
                    LinearLayout paddedLayout3 = this.recentModelsView;
                    if (paddedLayout3 == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                        throw null;
                    }
                    TextView capacityWarning = new TextView(this);
                    capacityWarning.setTag("recent_capacity_warning");
                    capacityWarning.setText(
                            "Сохранено " + entries.size() + " из 20. При добавлении новой модели сверх лимита удалят"
                            + "ся самая старая локальная копия и её сохранённые места. Исходные фай"
                            + "лы сохранятся.");
                    capacityWarning.setTextSize(12.0f);
                    capacityWarning.setTextColor(-9997955);
                    capacityWarning.setPadding(0, 0, 0, (int) (16 * density));
                    paddedLayout3.addView(capacityWarning);
                }
                Iterator iterator = entries.iterator();
                while (iterator.hasNext()) {
                    ModelEntry entry = (ModelEntry) iterator.next();
                    LayoutInflater inflater = getLayoutInflater();
                    LinearLayout currentLayout = this.recentModelsView;
                    if (currentLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                        throw null;
                    }
                    View cardView = inflater.inflate(R.layout.item_recent_model, (ViewGroup) currentLayout, false);

                    View ivFound = cardView.findViewById(R.id.recent_model_thumbnail);
                    Intrinsics.checkNotNullExpressionValue(ivFound, "findViewById(...)");
                    ImageView ivThumbnail = (ImageView) ivFound;

                    Intrinsics.checkNotNullParameter(entry, "entry");
                    String name = entry.name;
                    Object cacheKey = entry.hash;
                    // The entry hash is put on the image view before the coroutine starts. The
                    // coroutine runs in the lifecycle scope, so it is cancelled when the activity
                    // is destroyed.
                    ivThumbnail.setTag(cacheKey);
                    Context appCtx = getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(appCtx, "getApplicationContext(...)");
                    ModelCache cache2 = new ModelCache(appCtx);
                    BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> new l0_2().runLoadQr(ivThumbnail, entry, cache2, continuation));
                    View nameView = cardView.findViewById(R.id.recent_model_name);
                    ((TextView) nameView).setText(name);
                    String sizeFormatted = formatFileSize(entry.bytes);
                    View sizeView = cardView.findViewById(R.id.recent_model_size);
                    ((TextView) sizeView).setText(sizeFormatted);

                    View openBtn = cardView.findViewById(R.id.recent_model_open);
                    // The open and remove buttons get separate listeners, each given this entry,
                    // and their descriptions include the model name for screen readers.
                    View.OnClickListener openListener = new ItemClickListener(this, cache, entry, 0);
                    openBtn.setContentDescription("Открыть модель ".concat(name));
                    openBtn.setOnClickListener(openListener);
                    View removeBtn = cardView.findViewById(R.id.recent_model_remove);
                    removeBtn.setContentDescription("Удалить модель " + name + " из недавних");
                    removeBtn.setOnClickListener(new ActionClickListener(this, 0, entry));
                    LinearLayout targetLayout = this.recentModelsView;
                    if (targetLayout == null) {
                        Intrinsics.throwUninitializedPropertyAccessException("recentModelsView");
                        throw null;
                    }
                    targetLayout.addView(cardView);
                }
            }
        }
    }

    /**
     * Disables the load, demo and formats buttons and sets the loading flag. Only a true argument
     * also raises the blocking overlay, hides the page and header from accessibility services,
     * marks overlayShown and advances previewGeneration. hideLoading reverses these steps. It
     * throws if the views are not bound yet, so it must run after onCreate.
     */
    public final void setLoading(boolean loading) {
        this.loading = true;
        View pb = this.progressBar;
        if (pb != null) {
            pb.setVisibility(loading ? 8 : 0);
            View btnLoadTmp = this.btnLoadModel;
            if (btnLoadTmp != null) {
                btnLoadTmp.setEnabled(false);
                LinearLayout btnDemoTmp = this.btnLoadDemo;
                if (btnDemoTmp != null) {
                    btnDemoTmp.setEnabled(false);
                    findViewById(R.id.btn_model_formats).setEnabled(false);
                    if (loading) {
                        this.overlayShown = true;
                        this.previewGeneration++;
                        findViewById(R.id.model_load_overlay).setVisibility(0);
                        // Value 4 is IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS, which keeps
                        // screen readers out of the content covered by the overlay.
                        findViewById(R.id.main_scroll).setImportantForAccessibility(4);
                        findViewById(R.id.header).setImportantForAccessibility(4);
                    }
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnLoadDemo");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("btnLoadModel");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
    }

    /**
     * Builds a fresh preview for the model. It returns early while the activity is finishing or
     * destroyed. The GL view is given a preserved context, an ES 3 context and a config chooser
     * before setRenderer, because GLSurfaceView accepts those only before a renderer is set. The
     * render mode is set afterwards, because it requires one. A view that already has a renderer
     * must go through clearPreview first.
     */
    public final void showModelPreview(BIModel model) {
        if (isFinishing() || isDestroyed()) return;
        updateModelInfo(model);
        // The incremented value n is captured for the renderer and the pointer handler built
        // below.
        int n = this.previewGeneration + 1;
        this.previewGeneration = n;
        findViewById(R.id.preview_loading).setVisibility(View.VISIBLE);
        PreviewToolbar pc = this.previewController;
        // The previous toolbar is released before a new one replaces it.
        if (pc != null) pc.release();
        this.modelRenderer = new ModelRenderer();
        // The new renderer starts with the screen's shadow setting.
        this.modelRenderer.shadowsEnabled = this.shadowsEnabled;
        GLSurfaceView gl = this.modelPreviewGL;
        if (gl == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        // One OrbitCamera is shared by the toolbar, the drag command, the renderer and the touch
        // listener, so all of them read and change the same view state.
        OrbitCamera orbitCamera = new OrbitCamera();
        this.previewController = new PreviewToolbar(this, gl, new ServiceFactory(this, 9), orbitCamera);
        OverlayAttachListener overlay = new OverlayAttachListener(gl);
        // Shared only with GlPointerHandler, through which touches on the GL view pass.
        AtomicLong downOrd = new AtomicLong();
        this.previewHelper = new DragCommand(gl, 0, orbitCamera);
        GLSurfaceView gl1 = this.modelPreviewGL;
        if (gl1 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        gl1.setPreserveEGLContextOnPause(true);
        GLSurfaceView gl2 = this.modelPreviewGL;
        if (gl2 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        gl2.setEGLContextClientVersion(3);
        GLSurfaceView gl3 = this.modelPreviewGL;
        if (gl3 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        gl3.setEGLConfigChooser(new EglConfigChooser());
        GLSurfaceView gl4 = this.modelPreviewGL;
        if (gl4 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        gl4.setRenderer(new PreviewRenderer(this, n, orbitCamera, gl));
        gl.setOnTouchListener(new PlanTouchListener(gl, orbitCamera, new CallbackDispatcher(this, 2), new GlPointerHandler(this, downOrd, gl, n, orbitCamera, overlay)));
        GLSurfaceView gl5 = this.modelPreviewGL;
        if (gl5 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        // Mode 1 is RENDERMODE_CONTINUOUSLY, so frames are drawn without explicit render requests.
        gl5.setRenderMode(1);
        GLSurfaceView gl6 = this.modelPreviewGL;
        if (gl6 == null) {
            Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
            throw null;
        }
        // Posted so the task runs on the UI thread after the view has handled the setup above.
        gl6.post(new MainActivityTask(this, 2));
    }

    /**
     * Returns the screen to the empty state. The preview section and fullscreen mode are reset
     * only if they were created. The recent list is rebuilt last, after the preview layout is
     * GONE, because refreshRecentModels hides the list while the preview is visible.
     */
    public final void hideModelPreview() {
        if (this.previewSection != null) {
            PreviewSection ps = this.previewSection;
            if (ps == null) { Intrinsics.throwUninitializedPropertyAccessException("previewSection"); throw null; }
            ps.reset();
        }
        if (this.fullscreenController != null) {
            FullscreenPreview fp = this.fullscreenController;
            if (fp == null) { Intrinsics.throwUninitializedPropertyAccessException("previewFullscreen"); throw null; }
            fp.exitFullscreen();
        }
        hideLoading();
        View v = this.modelPreviewLayout;
        if (v == null) { Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout"); throw null; }
        v.setVisibility(View.GONE);
        View btns = this.actionButtonsLayout;
        if (btns == null) { Intrinsics.throwUninitializedPropertyAccessException("actionButtonsLayout"); throw null; }
        btns.setVisibility(View.GONE);
        View loadBtns = this.layoutLoadButtons;
        if (loadBtns == null) { Intrinsics.throwUninitializedPropertyAccessException("layoutLoadButtons"); throw null; }
        loadBtns.setVisibility(View.VISIBLE);
        refreshRecentModels();
    }

    /**
     * Runs a chain of gates before AR. There must be a demo or GLB model and AR support. The
     * privacy notice must have been accepted once, which is recorded under "arcore_notice_v1", and
     * the camera permission must be granted. With PRO access the work starts on a background
     * thread; without it, a trial or purchase sheet is shown. Each early return leaves the chain,
     * and the permission callback calls this method again from the start.
     */
    public final void showArConsentDialog() {
        SharedPreferences sp = getSharedPreferences("app_prefs", 0);
        boolean isDemo = sp.getBoolean("is_demo_model", false);
        boolean isGlb = sp.getBoolean("is_glb_model", false);
        if (!isDemo && !isGlb) return; // No model loaded — skip ARCore entirely
        if (!this.arSupported) return;

        ServiceFactory runWithSettings = new ServiceFactory(this, 12);
        SharedPreferences consent = getSharedPreferences("privacy_notices", 0);
        // Until the notice is accepted, only the sheet is shown. Its continue action receives the
        // consent preferences and the runWithSettings factory, and this call returns without
        // launching anything.
        if (!consent.getBoolean("arcore_notice_v1", false)) {
            InfoSheetDialog d = new InfoSheetDialog(this, "Перед первым запуском AR", R.drawable.ic_inspector_info);
            d.addPrivacyText();
            InfoSheetDialog.styleActionButton$default(d, "Продолжить", new DialogCallbackAction(d, consent, runWithSettings, 7), 6);
            d.showStatus("Отмена");
            d.show();
            return;
        }
        if (ContextCompat.checkSelfPermission(this, "android.permission.CAMERA") != 0) {
            // Request code 1001 is matched in onRequestPermissionsResult, which re-enters this
            // method once the permission is granted.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.CAMERA"}, 1001);
            return;
        }
        ServiceFactory fixModelUsage = new ServiceFactory(this, 13);

        LicenseManager licenseManager = new LicenseManager(this);
        if (licenseManager.getLicenseStatus().getHasProAccess()) {
            WeakHashMap weakHashMap = WeakRegistry.cache;
            CallbackDispatcher callbackDispatcher = new CallbackDispatcher(this, 3);
            if (!isFinishing() && !isDestroyed()) {
                // The activity is put in the weak map before the thread starts, so further calls
                // do nothing while the entry remains. Weak keys let the entry disappear once the
                // activity is garbage collected.
                WeakHashMap weakHashMap2 = WeakRegistry.cache;
                if (!weakHashMap2.containsKey(this)) {
                    Boolean boolValue = Boolean.TRUE;
                    weakHashMap2.put(this, boolValue);
                    new Thread(new DispatchRunnable(this, 26, callbackDispatcher)).start();
                }
            }
            return;
        }
        // A used trial switches the sheet to the purchase wording, with "Выбрать PRO" and a
        // key-entry row. Otherwise the main action starts the trial through DialogActionTask with
        // the license manager and fixModelUsage, and the row points to the settings key entry.
        boolean trialEnded = licenseManager.isTrialUsed();
        String string = trialEnded ? "Продолжить работу в AR" : "Попробуйте полный AR";
        InfoSheetDialog infoSheetDialog = new InfoSheetDialog(this, string, R.drawable.ic_inspector_info);
        String string2 = trialEnded ? "Пробный доступ закончился. Для AR нужна лицензия PRO. 3D-просмотрщик, срезы, изоляция и PDF остаются бесплатными."
                : "4 дня с момента активации: любые модели, QR и привязка по элементам, Depth, срезы и сохранённые места. Для активации нужен интернет. Автосписаний нет. Затем AR доступен только с PRO; просмотрщик остаётся бесплатным.";
        infoSheetDialog.addText(string2);
        ViewGroup linearLayout = infoSheetDialog.contentLayout;
        if (trialEnded) {
            InfoSheetDialog.styleActionButton$default(infoSheetDialog, "Выбрать PRO", new DialogOptionAction(infoSheetDialog, this, 4), 6);
            String string3 = "Ввести ключ";
            String string4 = null;
            View view = infoSheetDialog.createClickableRow(string3, string4, new DialogOptionAction(infoSheetDialog, this, 5));
            linearLayout.addView(view);
        } else {
            String string3 = "Начать 4 дня бесплатно";
            InfoSheetDialog.styleActionButton$default(infoSheetDialog, string3, new DialogActionTask(infoSheetDialog, this, licenseManager, fixModelUsage, 1), 6);
            String string5 = "Уже есть лицензия";
            String string6 = "Введите ключ в настройках";
            View view2 = infoSheetDialog.createClickableRow(string5, string6, new DialogOptionAction(infoSheetDialog, this, 3));
            linearLayout.addView(view2);
        }
        infoSheetDialog.showStatus("В просмотрщик");
        infoSheetDialog.show();
    }

    /**
     * Maps the license state to a badge. Inactive gives "Free", plan "trial" gives "AR · 4 дня",
     * "professional" gives "PRO", and any other active plan gives "PRO · CORP". Paid plans draw
     * the label through TypeBadgeSpan; free and trial use the drawable badge background. When the
     * active state differs from the previous call, the preview is rebuilt so it matches the new
     * access level.
     */
    public final void updateLicenseStatus() {
        TextView txt = (TextView) findViewById(R.id.license_status);
        LicenseManager lm = new LicenseManager(this);
        LicenseState ls = lm.getLicenseStatus();
        txt.setText(!ls.active ? "Free" : "trial".equals(ls.plan) ? "AR · 4 дня" : "professional".equals(ls.plan) ? "PRO" : "PRO · CORP");
        boolean paid = ls.active && !"trial".equals(ls.plan);
        if (paid) {
            String text = txt.getText().toString();
            // The size passed to the span is 12 for "professional" and 10 for other paid plans,
            // whose label is longer.
            float sp = "professional".equals(ls.plan) ? 12f : 10f;
            Intrinsics.checkNotNullParameter(text, "label");
            SpannableString spannable = new SpannableString(text);
            // Flag 33 is SPAN_INCLUSIVE_INCLUSIVE, and the span covers the whole label text.
            spannable.setSpan(new TypeBadgeSpan(this, text, sp), 0, spannable.length(), 33);
            txt.setText(spannable);
            txt.setBackgroundResource(android.R.color.transparent);
        } else {
            txt.setBackgroundResource(R.drawable.status_badge_bg);
        }
        int dp = (int) (10 * txt.getResources().getDisplayMetrics().density);
        txt.setPadding(dp, 0, dp, 0);
        txt.setTextColor(paid ? -1 : -9619751);
        txt.setContentDescription("Тариф: " + ls.getPlanTitle() + ". Подробности и смена тарифа");
        txt.setOnClickListener(new ActionClickListener(this, 1, ls));
        Boolean sub = this.lastLicensed;
        // For example, lastLicensed TRUE and an inactive state now clear the preview (if a
        // renderer exists) and reload the model state; a first call with lastLicensed null skips
        // this.
        if (sub != null && !sub.equals(ls.active)) {
            if ((this.modelPreviewGL != null) && (this.modelRenderer != null)) clearPreview();
            refreshModelState();
        }
        this.lastLicensed = ls.active;
    }

    /**
     * Fills the preview header and info line. The name comes first from the saved
     * "current_model_name" for non-demo models, then from the model's project. Blank values fall
     * back to "Тестовая модель" for the demo or "Модель GLB" otherwise. The info line lists the
     * element count, the triangle count when positive, and the stored GLB file size on a second
     * line.
     */
    public final void updateModelInfo(BIModel model) {
        String name = model.project;
        SharedPreferences prefs = getSharedPreferences("app_prefs", 0);
        if (prefs.getBoolean("is_demo_model", false)) {
            if (StringsKt.isBlank(name)) {
                name = "Тестовая модель";
            }
        } else {
            String string = prefs.getString("current_model_name", null);
            String trimmed = null;
            if (string != null) {
                // The saved name is trimmed, and an empty result counts as missing. For example, "
                // House " becomes "House", while "   " falls through to the project name.
                String saved = StringsKt.trim(string).toString();
                trimmed = saved != null && saved.length() > 0 ? saved : null;
            }
            if (trimmed != null) {
                name = trimmed;
            } else if (StringsKt.isBlank(name)) {
                name = "Модель GLB";
            }
        }
        // Triangle count: the saved value first, otherwise summed from the raw model's index buffers.
        long tris = getSharedPreferences("app_prefs", 0).getLong("current_model_triangles", -1L);
        // A stored value of -1, or none at all, triggers the fallback that sums index counts
        // divided by 3 over the raw meshes. For example, meshes with 36 and 6 indices give 12 + 2
        // = 14 triangles. Any exception sets the count to 0, which drops the triangle part from
        // the line.
        if (tris < 0L) {
            try {
                BimModelStore loader = this.modelLoader;
                RawGlbModel rawModel = loader != null ? loader.loadRawModel() : null;
                tris = 0L;
                if (rawModel != null) {
                    Iterable elements = rawModel.getElements();
                    if (elements != null) {
                        Iterator meshes = elements.iterator();
                        while (meshes.hasNext()) {
                            tris += ((RawMesh) meshes.next()).getIndices().length / 3L;
                        }
                    }
                }
            } catch (Exception unused) {
                tris = 0L;
            }
        }
        File f = new File(getFilesDir(), "bim_models/current_model.glb");
        String dataSize = null;
        // The size line is added only when the GLB file exists as a regular file.
        if (f.isFile()) {
            dataSize = formatFileSize(f.length());
        }
        List list = CollectionsKt.createListBuilder(10);

        // Count elements
        list.add(formatElementCount(model.elements.size()));
        // Uses the same plural rules as formatElementCount. For example, 1002 gives "1002
        // полигона" and 1011 gives "1011 полигонов".
        if (tris > 0L) {
            long count = tris >= 0L ? tris : 0L;
            long lastDigit = count % 10;
            String triangles;
            if (lastDigit == 1L && count % 100 != 11L) {
                triangles = count + " полигон";
            } else if (2L <= lastDigit && lastDigit < 5L && (count % 100 < 10L || count % 100 > 20L)) {
                triangles = count + " полигона";
            } else {
                triangles = count + " полигонов";
            }
            list.add(triangles);
        }

        // Joins with " · " and a limit of -1, so no part is truncated. For example: "21 элемент ·
        // 1002 полигона", then "\n3.1 МБ" if the file exists.
        String joined = CollectionsKt.joinToString(CollectionsKt.build(list), " · ", "", "", -1, "...", null);
        TextView modelNameView = (TextView) findViewById(R.id.preview_model_name);
        modelNameView.setText(name);
        modelNameView.setContentDescription("Модель: ".concat(name));
        this.tvModelInfo.setTextColor(-9997955);
        if (dataSize != null) {
            joined = joined + "\n" + dataSize;
        }
        this.tvModelInfo.setText(joined);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        // Runs only for configuration changes the activity declares that it handles, so the
        // activity stays alive and its layouts are adjusted here.
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        super.onConfigurationChanged(newConfig);
        PreviewSection ps = this.previewSection;
        if (ps != null) ps.reset();
        FullscreenPreview fs = this.fullscreenController;
        if (fs != null) {
            fs.getNavigator().invoke();
            fs.applyState();
        }
        // An open PDF dialog is dismissed, and CallbackTask(ad, 0) is posted on the decor view so
        // it runs on a later pass of the UI loop, after the dismissal.
        PdfPreviewPanel ad = this.arDialogController;
        if (ad != null) {
            Dialog dd = (Dialog) ad.dialog;
            if (dd != null && dd.isShowing()) {
                Dialog dd2 = (Dialog) ad.dialog;
                if (dd2 != null) dd2.dismiss();
                ((MainActivity) ad.activity).getWindow().getDecorView().post(new CallbackTask(ad, 0));
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The splash screen is installed before super.onCreate, as the androidx splash screen
        // library requires.
        SplashScreen split = SplashScreen.installSplashScreen(this);
        split.setOnExitAnimationListener(new FilePickCallback(this));
        super.onCreate(savedInstanceState);
        // On a fresh start, a demo model left from the previous run is removed
        // together with its cached files and saved model state.
        if (!initialized || (savedInstanceState == null && isTaskRoot())) {
            SharedPreferences sp = getSharedPreferences("app_prefs", 0);
            // The bundled demo marker alone is enough to trigger the cleanup, even without the
            // demo flag.
            if (sp.getBoolean("is_demo_model", false) || sp.contains("bundled_demo_asset")) {
                File modelsDir = new File(getFilesDir(), "bim_models");
                if (!modelsDir.exists()) {
                    modelsDir.mkdirs();
                    modelsDir.getAbsolutePath();
                }

                File bimFile = new File(modelsDir, "current_model".concat(".bim"));
                if (bimFile.exists()) {
                    bimFile.delete();
                }

                File rawFile = new File(modelsDir, "current_model.raw");
                if (rawFile.exists()) {
                    rawFile.delete();
                }

                // File.delete returns false when the file is missing, so no existence check is
                // needed here.
                File glbFile = new File(getFilesDir(), "bim_models/current_model.glb");
                glbFile.delete();

                sp.edit()
                  .remove("is_demo_model")
                  .remove("is_glb_model")
                  .remove("bundled_demo_asset")
                  .remove("current_model_name")
                  .remove("current_model_triangles")
                  .apply();
            }
            // Set whether or not a demo was found, so later recreations in this process skip the
            // check unless they are fresh task-root starts.
            initialized = true;
        }
        setContentView(R.layout.activity_main);
        // Hooks license refresh requests to this activity, with ServiceFactory selector 3 as the
        // handler.
        LicenseRefresher.collectRequests(this, new ServiceFactory(this, 3));
        ConversionController ic = new ConversionController(this, new CallbackDispatcher(this, 1));
        this.sessionHelper = ic;

        // Find views
        View view0 = findViewById(R.id.btn_load_model);
        Intrinsics.checkNotNullExpressionValue(view0, "findViewById(...)");
        this.btnLoadModel = view0;

        View view1 = findViewById(R.id.btn_load_demo);
        Intrinsics.checkNotNullExpressionValue(view1, "findViewById(...)");
        this.btnLoadDemo = (LinearLayout) view1;

        View view2 = findViewById(R.id.layout_load_buttons);
        Intrinsics.checkNotNullExpressionValue(view2, "findViewById(...)");
        this.layoutLoadButtons = (LinearLayout) view2;

        View view3 = findViewById(R.id.layout_action_buttons);
        Intrinsics.checkNotNullExpressionValue(view3, "findViewById(...)");
        this.actionButtonsLayout = (LinearLayout) view3;

        View view4 = findViewById(R.id.btn_place_model);
        Intrinsics.checkNotNullExpressionValue(view4, "findViewById(...)");
        this.btnPlaceModel = (Button) view4;

        View view5 = findViewById(R.id.btn_reset_model);
        Intrinsics.checkNotNullExpressionValue(view5, "findViewById(...)");
        this.btnResetModel = (ImageButton) view5;

        View view6 = findViewById(R.id.btn_settings);
        Intrinsics.checkNotNullExpressionValue(view6, "findViewById(...)");
        this.btnSettings = (ImageView) view6;

        View view7 = findViewById(R.id.progress_bar);
        Intrinsics.checkNotNullExpressionValue(view7, "findViewById(...)");
        this.progressBar = (ProgressBar) view7;

        View view8 = findViewById(R.id.layout_model_preview);
        Intrinsics.checkNotNullExpressionValue(view8, "findViewById(...)");
        this.modelPreviewLayout = (LinearLayout) view8;

        View view9 = findViewById(R.id.model_preview_gl);
        Intrinsics.checkNotNullExpressionValue(view9, "findViewById(...)");
        this.modelPreviewGL = (GLSurfaceView) view9;

        View view10 = findViewById(R.id.tv_model_info);
        Intrinsics.checkNotNullExpressionValue(view10, "findViewById(...)");
        this.tvModelInfo = (TextView) view10;

        View view11 = findViewById(R.id.load_model_card);
        Intrinsics.checkNotNullExpressionValue(view11, "findViewById(...)");
        this.loadModelCard = view11;

        View view12 = findViewById(R.id.place_model_card);
        Intrinsics.checkNotNullExpressionValue(view12, "findViewById(...)");
        this.placeModelCard = view12;

        // Initialize helpers
        this.fullscreenController = new FullscreenPreview(this,
            new ServiceFactory(this, 2),
            new ServiceFactory(this, 4));

        this.previewSection = new PreviewSection(this,
            new ServiceFactory(this, 5),
            new ServiceFactory(this, 6));

        this.arDialogController = new PdfPreviewPanel(this,
            new ServiceFactory(this, 7),
            new ServiceFactory(this, 8));

        // Posting defers the task until the UI thread has finished this onCreate.
        getWindow().getDecorView().post(new MainActivityTask(this, 1));

        // Setup plan button
        findViewById(R.id.preview_plan).setOnClickListener(new MainMenuListener(this, 0));

        // Setup center button
        View centerBtn = findViewById(R.id.preview_center);
        centerBtn.setOnClickListener(new MainMenuListener(this, 1));
        TooltipCompat.setTooltipText(centerBtn, "Вернуть модель в центр");

        // Setup layers button
        View layersBtn = findViewById(R.id.preview_layers);
        TooltipCompat.setTooltipText(layersBtn, "Слои модели");
        layersBtn.setOnClickListener(new MainMenuListener(this, 2));

        // Setup preview textures button
        ImageButton previewStyleBtn = (ImageButton) findViewById(R.id.preview_textures);

        // Get preview style from preferences
        SharedPreferences stylePrefs = getSharedPreferences("preview_style", 0);
        // The clamp keeps the index valid for both lists. For example, a stored 5 becomes 2 and -1
        // becomes 0; the default is 1, textures.
        int savedStyle = stylePrefs.getInt("style", 1);
        this.previewStyle = RangesKt.coerceIn(savedStyle, 0, 2);

        // Icons and names are indexed by previewStyle, so their order must stay aligned.
        List styleIcons = ArraysKt.asList(new Integer[]{
            R.drawable.ic_plan_palette,
            R.drawable.ic_plan_image,
            R.drawable.ic_view_white
        });

        List styleNames = ArraysKt.asList(new String[]{"Цвет", "Текстуры", "Белая модель"});

        bindTextureButton(previewStyleBtn, styleIcons, this, styleNames);

        previewStyleBtn.setOnClickListener(new PreviewClickListener(this, previewStyleBtn, styleIcons, styleNames, 0));

        // Setup shadows button
        ImageButton shadowBtn = (ImageButton) findViewById(R.id.preview_shadows);
        // The style index and the shadow flag share the "preview_style" preferences file, under
        // different keys.
        SharedPreferences shadowPrefs = getSharedPreferences("preview_style", 0);
        this.shadowsEnabled = shadowPrefs.getBoolean("shadows", true);

        bindShadowButton(shadowBtn, this);

        shadowBtn.setOnClickListener(new ItemClickListener(this, shadowPrefs, shadowBtn, 1));

        // Create recent models view
        LinearLayout recentLayout = new LinearLayout(this);
        // Orientation 1 is vertical, so each card stacks below the previous one.
        recentLayout.setOrientation(1);
        this.recentModelsView = recentLayout;

        // Add to layout
        LinearLayout loadButtons = this.layoutLoadButtons;
        if (loadButtons == null) {
            Intrinsics.throwUninitializedPropertyAccessException("layoutLoadButtons");
            throw null;
        }
        // Because the recent list sits inside the load-button layout, it disappears with those
        // buttons whenever a model is shown.
        loadButtons.addView(recentLayout);

        // Hide progress
        ProgressBar progressBar = this.progressBar;
        if (progressBar == null) {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
        progressBar.setVisibility(8);

        // Create model loaders
        this.modelLoader = new BimModelStore(this);
        this.modelImporter = new GlbModelLoader(this);

        SharedPreferences prefs = getSharedPreferences("app_prefs", 0);
        File glbFile = new File(getFilesDir(), "bim_models/current_model.glb");

        // SwitchTask works on a background thread with the stored GLB file and preferences, while
        // refreshModelState below still runs synchronously on the UI thread.
        Thread modelLoadThread = new Thread(new SwitchTask(this, glbFile, prefs, 2));
        modelLoadThread.start();

        // Setup formats button
        View formatsBtn = findViewById(R.id.btn_model_formats);
        formatsBtn.setOnClickListener(new MainMenuListener(this, 3));

        // Setup load model button
        this.btnLoadModel.setOnClickListener(new MainMenuListener(this, 4));

        // Setup load link button
        View linkBtn = findViewById(R.id.btn_load_link);
        linkBtn.setOnClickListener(new MainMenuListener(this, 5));

        // Setup demo button
        this.btnLoadDemo.setOnClickListener(new MainMenuListener(this, 6));

        // Setup place button
        this.btnPlaceModel.setOnClickListener(new MainMenuListener(this, 7));

        // Setup reset button
        this.btnResetModel.setOnClickListener(new MainMenuListener(this, 8));

        // Setup settings button
        this.btnSettings.setOnClickListener(new MainMenuListener(this, 9));

        // Refresh model state
        refreshModelState();

        // Check AR support
        try {
            // Any exception from the availability check is treated as no AR support; the result is
            // read only here.
            ArCoreApk avail = ArCoreApk.getInstance();
            ArCoreApk.Availability availability = avail.checkAvailability(this);
            boolean supported = availability.isSupported();
            this.arSupported = supported;
        } catch (Exception e) {
            this.arSupported = false;
        }

        // Animate appearance
        ViewGroup root = (ViewGroup) findViewById(android.R.id.content);
        // The content root is made transparent first and then faded in over 400 ms.
        root.setAlpha(0.0f);
        root.animate()
            .alpha(1.0f)
            .setDuration(400L)
            .setInterpolator(new AccelerateDecelerateInterpolator())
            .start();

        // Restore fullscreen state
        if (savedInstanceState != null && savedInstanceState.getBoolean("preview_fullscreen")) {
            GLSurfaceView glSurfaceView = this.modelPreviewGL;
            if (glSurfaceView == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                throw null;
            }
            glSurfaceView.post(new MainActivityTask(this, 3));
        }
    }

    /**
     * Cancels the export, releases the toolbar and dismisses the PDF dialog before
     * super.onDestroy, so no dialog window outlives the activity. After that the renderer frees
     * its GPU resources and all preview and loader references are set to null.
     */
    @Override
    public final void onDestroy() {
        ((ExportSession) this.cleanupLazy.getValue()).cancel();
        PreviewToolbar previewToolbar = this.previewController;
        if (previewToolbar != null) {
            previewToolbar.release();
        }
        this.previewController = null;
        PdfPreviewPanel pdfPreviewPanel = this.arDialogController;
        if (pdfPreviewPanel != null) {
            Dialog dialog = (Dialog) pdfPreviewPanel.dialog;
            if (dialog != null) {
                dialog.dismiss();
            }
            pdfPreviewPanel.dialog = null;
        }
        super.onDestroy();
        ModelRenderer modelRenderer = this.modelRenderer;
        if (modelRenderer != null) {
            modelRenderer.releaseGpuResources();
        }
        this.modelRenderer = null;
        this.previewHelper = null;

        this.modelLoader = null;
        this.modelImporter = null;
    }

    @Override
    public final void onPause() {
        PreviewSection previewSection = this.previewSection;
        if (previewSection == null) {
            Intrinsics.throwUninitializedPropertyAccessException("previewSection");
            throw null;
        }
        // Resets the preview section and sets the layer sheet back to enabled, the same steps
        // clearPreview takes.
        previewSection.reset();
        PreviewToolbar previewToolbar = this.previewController;
        if (previewToolbar != null) {
            // The toolbar's version counter is increased before it pauses, and its element actions
            // are hidden.
            previewToolbar.version++;
            previewToolbar.pause();
            previewToolbar.elementActions.setVisibility(8);
        }
        UpdateNotifier updateNotifier = (UpdateNotifier) this.arSessionLazy.getValue();
        // Any update snackbar is dismissed, and the reference is set to null so it is not reused
        // after resume.
        Snackbar cancelHandle = updateNotifier.prefsHolder;
        if (cancelHandle != null) {
            cancelHandle.dismiss();
        }
        updateNotifier.prefsHolder = null;
        getSettings().setSheetEnabled(true);
        GLSurfaceView gLSurfaceView = this.modelPreviewGL;
        if (gLSurfaceView != null) {
            ModelRenderer modelRenderer = this.modelRenderer;
            if (modelRenderer != null) {
                // GPU resources are released on the GL thread, where the context is current. This
                // is queued before the view is paused, and only when a renderer exists.
                gLSurfaceView.queueEvent(() -> modelRenderer.releaseGpuResources());
                GLSurfaceView gLSurfaceView2 = this.modelPreviewGL;
                if (gLSurfaceView2 != null) {
                    gLSurfaceView2.onPause();
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("modelPreviewGL");
                    throw null;
                }
            }
        }
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Matches the request in showArConsentDialog. A cancelled request delivers an empty result
        // array, and a denial does nothing; only a grant re-runs the AR gate chain.
        if (requestCode == 1001) {
            boolean z = !(grantResults.length == 0);
            if (z && grantResults[0] == 0) {
                showArConsentDialog();
            }
        }
    }

    /**
     * Restores fullscreen system bars and rebuilds the scene if "axes_revision" changed while the
     * activity was away. It resumes the GL view and toolbar only when a renderer exists, and
     * queues a task on the GL thread. It also refreshes the license badge, launches a license
     * refresh, and starts an update check unless the store check returns true or a check job is
     * still active.
     */
    @Override
    public final void onResume() {
        super.onResume();
        FullscreenPreview fullscreenPreview = this.fullscreenController;
        if (fullscreenPreview != null && fullscreenPreview.getFullscreen()) {
            fullscreenPreview.updateSystemBars();
        }

        // axes_revision is checked before the GL view resumes; on a change the scene is rebuilt.
        File recentRoot = new File(getFilesDir(), "recent_models");
        SharedPreferences recentPrefs = getSharedPreferences("recent_models", 0);
        long currentRevision = recentPrefs.getLong("axes_revision", 0L);

        long lastRevision = this.axesRevision;
        // For example, a stored 3 and a current 4 trigger clearPreview and refreshModelState, and
        // 4 is then kept. The first resume stores the value without a rebuild, because onCreate
        // has just loaded the model.
        if (lastRevision >= 0 && lastRevision != currentRevision) {
            clearPreview();
            refreshModelState();
        }
        this.axesRevision = currentRevision;

        GLSurfaceView gLSurfaceView = this.modelPreviewGL;
        if (gLSurfaceView != null && this.modelRenderer != null) {
            gLSurfaceView.onResume();
        }
        PreviewToolbar previewToolbar = this.previewController;
        if (previewToolbar != null) {
            previewToolbar.resume();
        }
        GLSurfaceView gLSurfaceView2 = this.modelPreviewGL;
        if (gLSurfaceView2 != null && this.modelRenderer != null) {
            gLSurfaceView2.queueEvent(new MainActivityTask(this, 0));
        }
        updateLicenseStatus();
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(this), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BackgroundJobKt.refreshLicenseAndRemind(this, c));
        UpdateNotifier updateNotifier = (UpdateNotifier) this.arSessionLazy.getValue();
        if (!updateNotifier.store.isInstalledFromVkStore()) {
            Job downloadStatus = updateNotifier.scope;
            // A new update check starts only when none is running, so repeated resumes do not run
            // checks in parallel.
            if (downloadStatus == null || !downloadStatus.isActive()) {
                updateNotifier.scope = BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(updateNotifier.activity), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, c) -> BackgroundJobKt.checkForUpdate(updateNotifier, c));
            }
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        Intrinsics.checkNotNullParameter(outState, "outState");
        FullscreenPreview fullscreenPreview = this.fullscreenController;
        boolean fullscreen = fullscreenPreview != null && fullscreenPreview.getFullscreen();
        // onCreate reads this flag to restore fullscreen after recreation.
        outState.putBoolean("preview_fullscreen", fullscreen);
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads the current model when the GLB or demo flag is set, then switches the screen. A model
     * with at least one element shows the action buttons and the preview; a null or empty model
     * shows the load buttons and hides the preview. The recent list is refreshed in both cases and
     * hides itself while the preview is visible.
     */
    public final void refreshModelState() {
        BIModel model;
        SharedPreferences sp = getSharedPreferences("app_prefs", 0);
        boolean hasGlb = sp.getBoolean("is_glb_model", false);
        boolean isDemo   = sp.getBoolean("is_demo_model",  false);

        // Only GLB and demo models are loaded from the store
        if (hasGlb && !isDemo) {
            BimModelStore loader = this.modelLoader;
            model = loader != null ? BimModelStore.loadCurrentModel(loader) : null;
        } else if (isDemo) {
            BimModelStore loader = this.modelLoader;
            model = loader != null ? BimModelStore.loadCurrentModel(loader) : null;
        } else {
            model = null;
        }

        if (model != null) {
            model.elements.size();
        }

        if (model != null && !model.elements.isEmpty()) {
            // Hide load buttons
            LinearLayout loadButtons = this.layoutLoadButtons;
            if (loadButtons == null) {
                Intrinsics.throwUninitializedPropertyAccessException("layoutLoadButtons");
                throw null;
            }
            loadButtons.setVisibility(View.GONE);

            // Show action buttons
            LinearLayout actionButtons = this.actionButtonsLayout;
            if (actionButtons == null) {
                Intrinsics.throwUninitializedPropertyAccessException("actionButtonsLayout");
                throw null;
            }
            actionButtons.setVisibility(View.VISIBLE);

            // Show model preview
            LinearLayout previewLayout = this.modelPreviewLayout;
            if (previewLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout");
                throw null;
            }
            previewLayout.setVisibility(View.VISIBLE);

            // Update model info
            updateModelInfo(model);

            // After a load that raised the overlay, the page is scrolled back to the top so the
            // new preview is in view.
            if (this.overlayShown) {
                ((ScrollView) findViewById(R.id.main_scroll)).scrollTo(0, 0);
            }

            // Show preview
            showModelPreview(model);
        } else {
            // No model - show empty state
            if (this.overlayShown) {
                // A load that produced no usable model must still drop the overlay, or the load
                // buttons would stay disabled.
                hideLoading();
            }

            // Show load buttons
            LinearLayout loadButtons = this.layoutLoadButtons;
            if (loadButtons == null) {
                Intrinsics.throwUninitializedPropertyAccessException("layoutLoadButtons");
                throw null;
            }
            loadButtons.setVisibility(View.VISIBLE);

            // Hide action buttons
            LinearLayout actionButtons = this.actionButtonsLayout;
            if (actionButtons == null) {
                Intrinsics.throwUninitializedPropertyAccessException("actionButtonsLayout");
                throw null;
            }
            actionButtons.setVisibility(View.GONE);

            // Hide preview
            LinearLayout previewLayout = this.modelPreviewLayout;
            if (previewLayout == null) {
                Intrinsics.throwUninitializedPropertyAccessException("modelPreviewLayout");
                throw null;
            }
            previewLayout.setVisibility(View.GONE);
        }

        // Refresh recent models list
        refreshRecentModels();
    }

    /**
     * Undoes setLoading. It clears both flags, hides the progress bar and overlay, returns the
     * page and header to normal accessibility handling, and enables the load, demo and formats
     * buttons again. It throws if the views are not yet bound.
     */
    public final void hideLoading() {
        this.overlayShown = false;
        this.loading = false;
        ProgressBar pb = this.progressBar;
        if (pb != null) {
            pb.setVisibility(8);
            findViewById(R.id.model_load_overlay).setVisibility(8);
            // Value 0 is IMPORTANT_FOR_ACCESSIBILITY_AUTO, which lets screen readers reach the
            // page again.
            findViewById(R.id.main_scroll).setImportantForAccessibility(0);
            findViewById(R.id.header).setImportantForAccessibility(0);

            View btnLoadTmp = this.btnLoadModel;
            if (btnLoadTmp != null) {
                btnLoadTmp.setEnabled(true);
                LinearLayout btnDemoTmp = this.btnLoadDemo;
                if (btnDemoTmp != null) {
                    btnDemoTmp.setEnabled(true);
                    findViewById(R.id.btn_model_formats).setEnabled(true);
                } else {
                    Intrinsics.throwUninitializedPropertyAccessException("btnLoadDemo");
                    throw null;
                }
            } else {
                Intrinsics.throwUninitializedPropertyAccessException("btnLoadModel");
                throw null;
            }
        } else {
            Intrinsics.throwUninitializedPropertyAccessException("progressBar");
            throw null;
        }
    }

}
