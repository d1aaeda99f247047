package app.ar3;

import android.opengl.GLSurfaceView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.TooltipCompat;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ToolIconButton;

import app.collect.LambdaDispatcher;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

/**
 * Element selection in the main-screen 3D preview. A tap (CallbackDispatcher kind 2) queues a
 * PendingHitTask on the GL thread; the hit comes back through HandlerPostAction and RenderTask to
 * the callouts of {@link #panel}. While something is selected a bar of element tools is shown
 * over the preview: reset, hide/show, isolate, opacity and group by type (PreviewToolsAction).
 */
public final class PreviewToolbar {
    public final AppCompatActivity activity;
    public final GLSurfaceView surface;
    /** Its version changes when the view is resized or the pivot moves; a pick must match it. */
    public final OrbitCamera controller;
    public final ArCalloutController panel;
    /** The view that holds the GL surface; the tool bar and the opacity panel go on top of it. */
    public final ViewGroup container;
    public final LinearLayout elementActions;
    /** The open tool panel (selection opacity), or null. */
    public View toolbarOverlay;
    /** False while paused and after release: taps are ignored and results dropped. */
    public volatile boolean active = true;
    /** Bumped on every tap, reset and pause, so older pick results are dropped. */
    public volatile int version;

    private final Function0 rendererProvider;
    private final ToolIconButton hideButton;
    private final ToolIconButton isolateButton;
    private final ToolIconButton opacityButton;
    private boolean released;

    public PreviewToolbar(AppCompatActivity activity, GLSurfaceView surface, Function0 rendererProvider, OrbitCamera controller) {
        this.activity = activity;
        this.surface = surface;
        this.rendererProvider = rendererProvider;
        this.controller = controller;
        this.container = (ViewGroup) surface.getParent();

        // Selection changes run on the GL thread; the buttons are refreshed once they are applied.
        Function1 queue = new LambdaDispatcher(6, this);
        Function1 onTap = action -> {
            queue.invoke(action);
            surface.queueEvent(() -> surface.post(new DeferredRunnable(this, 0)));
            return Unit.INSTANCE;
        };
        Function0 noRotation = () -> 0.0f;
        this.panel = new ArCalloutController(activity, rendererProvider, new PreviewToolsAction(this, 0), onTap,
                new PreviewToolsAction(this, 1), new PreviewToolsAction(this, 2), null, noRotation);

        LinearLayout bar = new LinearLayout(activity);
        bar.setTag("preview_element_actions");
        bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setBackgroundResource(R.drawable.preview_tools_bg);
        bar.setPadding(dpToPx(4), 0, dpToPx(4), 0);
        bar.setVisibility(View.GONE);
        addButton(bar, R.drawable.ic_reset, "Сброс", "Снять выбор всех элементов", 7);
        this.hideButton = addButton(bar, R.drawable.ic_view_white, "Скрыть", "Скрыть выбранные элементы", 3);
        this.isolateButton = addButton(bar, R.drawable.ic_isolate, "Изоляция", "Изолировать выбранные элементы", 4);
        this.opacityButton = addButton(bar, R.drawable.ic_transparency, "Видимость", "Видимость выбранных элементов", 5);
        addButton(bar, R.drawable.ic_inspector_layers, "По типу", "Выбрать все элементы этого типа", 6);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        params.topMargin = dpToPx(8);
        this.container.addView(bar, params);
        this.elementActions = bar;
    }

    private ToolIconButton addButton(LinearLayout bar, int icon, String caption, String description, int kind) {
        ToolIconButton button = new ToolIconButton(activity, null);
        button.setCaptionText(caption);
        button.setContentDescription(description);
        TooltipCompat.setTooltipText(button, description);
        button.setImageResource(icon);
        button.setColorFilter(0xFF202329);
        button.setBackgroundResource(android.R.color.transparent);
        button.setPadding(dpToPx(12), dpToPx(12), dpToPx(12), dpToPx(12));
        PreviewToolsAction action = new PreviewToolsAction(this, kind);
        button.setOnClickListener(v -> action.invoke());
        bar.addView(button, new LinearLayout.LayoutParams(dpToPx(48), dpToPx(48)));
        return button;
    }

    /** The renderer currently shown by the preview, or null. */
    public final ModelRenderer renderer() {
        return (ModelRenderer) rendererProvider.invoke();
    }

    public final int dpToPx(int dp) {
        return (int) (dp * activity.getResources().getDisplayMetrics().density);
    }

    /** A pick result still applies: same renderer, no newer tap or reset, same camera version. */
    public static boolean isStillCurrent(PreviewToolbar toolbar, ModelRenderer renderer, int version, long timestamp) {
        return toolbar.active && toolbar.version == version && toolbar.controller.version == timestamp
                && toolbar.renderer() == renderer;
    }

    public final void removeOverlay() {
        View overlay = toolbarOverlay;
        toolbarOverlay = null;
        if (overlay != null) {
            detach(overlay);
        }
    }

    /** Shows the tool bar while the callouts hold a selection of the shown renderer. */
    public final void updateButtons() {
        ModelRenderer renderer = renderer();
        boolean show = active && renderer != null && renderer == panel.calloutModel
                && !panel.calloutIds.isEmpty() && !panel.hidden;
        elementActions.setVisibility(show ? View.VISIBLE : View.GONE);
        if (!show) {
            removeOverlay();
            return;
        }
        boolean allHidden = renderer.allVisibleHidden();
        boolean isolated = renderer.isolated;
        hideButton.setCaptionText(allHidden ? "Показать" : "Скрыть");
        setState(hideButton, allHidden, true, allHidden ? "Показать выбранные элементы" : "Скрыть выбранные элементы");
        // Isolation can always be left, even when the whole selection is hidden.
        setState(isolateButton, isolated, !allHidden || isolated, isolated ? "Выйти из изоляции" : "Изолировать выбранные элементы");
        setState(opacityButton, false, !allHidden, "Видимость выбранных элементов");
        if (allHidden) {
            removeOverlay();
        }
    }

    private static void setState(ToolIconButton button, boolean selected, boolean enabled, String description) {
        button.setSelected(selected);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1.0f : 0.35f);
        button.setColorFilter(selected ? 0xFF6D36D9 : 0xFF202329);
        button.setContentDescription(description);
        TooltipCompat.setTooltipText(button, description);
    }

    public final void pause() {
        active = false;
        removeOverlay();
        panel.hide();
        elementActions.setVisibility(View.GONE);
    }

    public final void resume() {
        if (released) {
            return;
        }
        active = true;
        panel.show();
        updateButtons();
    }

    /** Drops the selection and removes every view this toolbar and its callouts added. */
    public final void release() {
        if (released) {
            return;
        }
        released = true;
        active = false;
        version++;
        removeOverlay();
        panel.reset();
        detach(elementActions);
        if (panel.overlay != null) {
            detach(panel.overlay);
            panel.overlay = null;
        }
        if (panel.calloutsButton != null) {
            detach(panel.calloutsButton);
            panel.calloutsButton = null;
        }
    }

    private static void detach(View view) {
        ViewParent parent = view.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(view);
        }
    }
}
