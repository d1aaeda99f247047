/*
 * Positions floating callout panels and draws their leader lines over the AR model view, in a
 * frame turned to match the host's UI rotation. Each onDraw copies a fresh view-projection matrix
 * from the ModelRenderer under its lock and shows or hides the toolbar buttons. It then projects
 * each SceneLabel's 3D anchor to the screen and chooses a box for the label's panel that does not
 * overlap panels already placed this frame. Placement eases toward that box using the DragState
 * held in each label's dragHolder. dispatchTouchEvent sets isDragging and dragEndTime, which
 * freeze panel positions during a child touch and shortly after it. While callouts exist, the view
 * asks for a redraw on every animation frame.
 */
package app.ar3;

import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.bim_inspector.ui.ToolIconButton;

import app.ar2.ArTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import androidx.appcompat.widget.TooltipCompat;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.ranges.RangesKt;

public final class CalloutOverlayView extends FrameLayout {
    /**
     * Uptime in milliseconds until which panels keep their positions after a drag ends; it is set
     * 350 ms past the up or cancel event.
     */
    public long dragEndTime;
    /**
     * True while the current gesture's ACTION_DOWN was consumed by a child view.
     */
    public boolean isDragging;
    /**
     * Cleared by the UI rotation task (ActivityUiTask) before it redraws the overlay; the callout
     * placement itself restarts through each label's remembered rotation (SceneLabel.cachedValue).
     */
    public boolean isSettled;
    public long lastFrameTime;
    public final ArCalloutController arContext;
    /**
     * Private copy of the renderer's view-projection matrix, taken while holding
     * modelRenderer.lock, so the rest of the frame reads one consistent matrix.
     */
    public final float[] matrix = new float[16];
    /**
     * Flag 1 is Paint.ANTI_ALIAS_FLAG; this one paint draws both lines and the anchor dot.
     */
    public final Paint linePaint = new Paint(1);
    /**
     * Homogeneous input point (x, y, z, 1), reused for each label so projection allocates nothing
     * per frame.
     */
    public final float[] tmpPoint = new float[4];
    public final float[] clipCoords = new float[4];

    public CalloutOverlayView(ArCalloutController arContext) {
        super(arContext.activity);
        this.arContext = arContext;
        // With an anchorProvider the lines get one fixed color and no shadow; otherwise they get
        // another color plus a 2 dp shadow layer.
        this.linePaint.setColor(arContext.anchorProvider != null ? -9997955 : -1);
        this.linePaint.setStrokeWidth(arContext.dp(1));
        if (!(arContext.anchorProvider != null)) {
            this.linePaint.setShadowLayer(arContext.dp(2), 0.0f, 0.0f, -16777216);
        }
        // FrameLayout skips onDraw by default, so without this no lines or dots would be drawn.
        setWillNotDraw(false);
        setClipChildren(true);
    }

    // While a touch handled by a child is in progress, and for a short time after it ends,
    // the callout panels keep their current positions.
    @Override
    public final boolean dispatchTouchEvent(MotionEvent motionEvent) {
        // Children see the event first; the result tells whether one of them consumed it.
        boolean dispatchTouchEvent = super.dispatchTouchEvent(motionEvent);
        int actionMasked = motionEvent.getActionMasked();
        // 0 is ACTION_DOWN, which starts a drag only if a child consumed it; 1 (ACTION_UP) and 3
        // (ACTION_CANCEL) end it.
        if (actionMasked != 0) {
            if (actionMasked == 1 || actionMasked == 3) {
                if (this.isDragging) {
                    // The grace period applies only if a drag was in progress, e.g. a release at
                    // uptime 10000 holds placements until 10350.
                    this.dragEndTime = SystemClock.uptimeMillis() + 350;
                }
                this.isDragging = false;
            }
        } else {
            this.isDragging = dispatchTouchEvent;
        }
        return dispatchTouchEvent;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        ModelRenderer modelRenderer = (ModelRenderer) arContext.viewProvider.invoke();
        boolean hasMatrix = false;
        // Callouts are drawn only when the current renderer is the same instance as calloutModel
        // and the overlay is neither hidden nor blocked by parentProvider.
        if (!arContext.hidden && ((Boolean) arContext.parentProvider.invoke()).booleanValue() && modelRenderer == arContext.calloutModel && modelRenderer != null) {
            // Only a view-projection matrix updated within the last 600 ms is used.
            synchronized (modelRenderer.lock) {
                if (modelRenderer.hasPose && System.nanoTime() - modelRenderer.poseTimeNanos <= 600000000L) {
                    // A missing or stale pose leaves hasMatrix false, which hides every panel and
                    // control below.
                    ArraysKt.copyInto(modelRenderer.viewProjection, this.matrix, 0, 0, modelRenderer.viewProjection.length);
                    hasMatrix = true;
                }
            }
        }
        boolean showControls = hasMatrix && !arContext.calloutIds.isEmpty();
        View view = arContext.resetButton;
        if (view != null) {
            // 0 is View.VISIBLE and 8 is View.GONE.
            view.setVisibility(showControls ? 0 : 8);
        }
        View view2 = arContext.calloutsButton;
        if (view2 != null) {
            view2.setVisibility(showControls ? 0 : 8);
        }
        ToolIconButton toolIconButton = arContext.visibilityButton;
        if (toolIconButton != null) {
            toolIconButton.setVisibility(showControls ? 0 : 8);
            boolean isIsolated = modelRenderer != null && modelRenderer.isolated;
            // The button is disabled only when the renderer reports all visible elements hidden
            // and it is not isolated; a null renderer keeps it enabled.
            toolIconButton.setEnabled(modelRenderer == null || !modelRenderer.allVisibleHidden() || isIsolated);
            toolIconButton.setAlpha(toolIconButton.isEnabled() ? 1.0f : 0.35f);
            // Tint, description and tooltip are rewritten only when the isolation state flips, not
            // on every frame.
            if (toolIconButton.isSelected() != isIsolated) {
                toolIconButton.setSelected(isIsolated);
                toolIconButton.setColorFilter(isIsolated ? -9619751 : -14671063);
                toolIconButton.setContentDescription(isIsolated ? "Выйти из изоляции" : "Изолировать выбранные элементы");
                TooltipCompat.setTooltipText(toolIconButton, toolIconButton.getContentDescription());
            }
        }
        View view3 = arContext.alignButton;
        if (view3 != null) {
            boolean showAlign = false;
            if (showControls) {
                int size = arContext.calloutViews.size();
                // Alignment also needs 2 to 4 callout views and exactly as many views as callout
                // ids.
                if (2 <= size && size < 5 && arContext.calloutIds.size() == arContext.calloutViews.size()) {
                    // Alignment is only offered when no callout has a category.
                    showAlign = true;
                    Collection values = arContext.calloutViews.values();
                    Iterator it = values.iterator();
                    while (it.hasNext()) {
                        if (((SceneLabel) it.next()).category != null) {
                            showAlign = false;
                            break;
                        }
                    }
                }
            }
            view3.setVisibility(showAlign ? 0 : 8);
        }
        // Normalizes the host rotation into [0, 360), e.g. -90 gives (-90 % 360) + 360 = 270; only
        // exact 90, 180 and 270 get special handling below.
        float rotation = ((((Number) arContext.hostProvider.invoke()).floatValue() % 360.0f) + 360.0f) % 360.0f;
        boolean isSideways = rotation == 90.0f || rotation == 270.0f;
        // In sideways rotations the upright drawing frame swaps width and height, e.g. a 1080x2400
        // view becomes a 2400x1080 frame.
        float rotatedWidth = isSideways ? (float) getHeight() : (float) getWidth();
        float rotatedHeight = isSideways ? (float) getWidth() : (float) getHeight();
        double radians = Math.toRadians((double) rotation);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        float topInset = arContext.dp(arContext.anchorProvider != null ? 66 : 100);
        float bottomInset = arContext.dp(arContext.anchorProvider != null ? 72 : 115);
        float edgeInset = arContext.dp(8);
        // Box takes left, top, right, bottom in the rotated frame; the top and bottom insets move
        // to the frame side that is physically at the top or bottom, and any other angle uses the
        // unrotated layout.
        Box box = rotation == 90.0f ? new Box(topInset, edgeInset, rotatedWidth - bottomInset, rotatedHeight - edgeInset) : rotation == 270.0f ? new Box(bottomInset, edgeInset, rotatedWidth - topInset, rotatedHeight - edgeInset) : rotation == 180.0f ? new Box(edgeInset, bottomInset, rotatedWidth - edgeInset, rotatedHeight - topInset) : new Box(edgeInset, topInset, rotatedWidth - edgeInset, rotatedHeight - bottomInset);
        for (View view4 : ArraysKt.asList(new ImageButton[]{arContext.resetButton, arContext.visibilityButton, arContext.alignButton, arContext.calloutsButton})) {
            Float currentRotation = null;
            if (view4 != null) {
                currentRotation = Float.valueOf(view4.getRotation());
            }
            // Rotation is set only when it differs, and null buttons are skipped.
            if ((currentRotation == null || currentRotation.floatValue() != rotation) && view4 != null) {
                view4.setRotation(rotation);
            }
        }
        // Boxes of panels placed so far this frame; later labels must avoid them, so the sort
        // order decides which panels win space.
        ArrayList placedBoxes = new ArrayList();
        long uptimeMillis = SystemClock.uptimeMillis();
        // While held, panels keep their last position instead of searching for a new one.
        boolean holdPosition = this.isDragging || uptimeMillis < this.dragEndTime;
        int save = canvas.save();
        // Moves the origin to the view center, rotates, then shifts by half the rotated size, so
        // drawing uses the upright rotated frame.
        canvas.translate(((float) getWidth()) * 0.5f, ((float) getHeight()) * 0.5f);
        canvas.rotate(rotation);
        canvas.translate(-rotatedWidth * 0.5f, -rotatedHeight * 0.5f);
        Collection values2 = arContext.calloutViews.values();
        for (Object item : CollectionsKt.sortedWith(values2, new ColorSorter(0))) {
            SceneLabel sceneLabel = (SceneLabel) item;
            View panel = sceneLabel.panel;
            Integer member = null;
            if (hasMatrix) {
                SharedPreferences sharedPreferences = arContext.getCalloutPrefs();
                // The hide_element_callouts preference hides every panel, and without a matrix no
                // member is searched either.
                if (!sharedPreferences.getBoolean("hide_element_callouts", false)) {
                    // The first member the renderer reports visible is chosen; if none is visible,
                    // the panel is hidden.
                    for (Object next : sceneLabel.members) {
                        int intValue = ((Number) next).intValue();
                        if (modelRenderer != null && modelRenderer.isVisible(intValue)) {
                            member = (Integer) next;
                            break;
                        }
                    }
                }
            }
            if (member == null) {
                panel.setVisibility(4);
                continue;
            }
            float[] center;
            // If the label's own element is not visible, the anchor moves to the spatial-index
            // center of the visible member, falling back to the stored point when no center is
            // available.
            if ((modelRenderer == null || !modelRenderer.isVisible(sceneLabel.index)) && modelRenderer != null) {
                int memberId = member;
                ElementSpatialIndex spatialIndex = modelRenderer.spatialIndex;
                center = spatialIndex != null ? spatialIndex.center(memberId) : null;
                if (center == null) {
                    center = sceneLabel.point;
                }
            } else {
                center = sceneLabel.point;
            }
            // Only x, y, z are copied; w = 1 makes it a position so the matrix's translation
            // applies.
            for (int i = 0; i < 3; i++) {
                this.tmpPoint[i] = center[i];
            }
            float[] fArr = this.tmpPoint;
            fArr[3] = 1.0f;
            Matrix.multiplyMV(this.clipCoords, 0, this.matrix, 0, fArr, 0);
            float clipW = this.clipCoords[3];
            // Rejects points behind the camera (w <= 0), a non-finite w (NaN and infinity fail the
            // <= MAX_VALUE test) and depth outside the clip range (|z| > w).
            if (!(clipW <= 0.0f) && Math.abs(clipW) <= Float.MAX_VALUE && !(Math.abs(this.clipCoords[2]) > clipW)) {
                // Normalized coordinates in [-1, 1] map to pixels, y flipped; e.g. x/w = 0.5 on a
                // 1000 px wide view gives 750.
                float screenX = (this.clipCoords[0] / clipW + 1.0f) * getWidth() * 0.5f;
                float screenY = (1.0f - this.clipCoords[1] / clipW) * getHeight() * 0.5f;
                float deltaX = screenX - getWidth() * 0.5f;
                float deltaY = screenY - getHeight() * 0.5f;
                float halfWidth = rotatedWidth * 0.5f;
                // Rotates the offset from the view center by the inverse of the canvas rotation
                // into the upright frame; at 90 degrees anchorX = deltaY + halfWidth and anchorY =
                // -deltaX + halfHeight.
                float anchorX = sin * deltaY + cos * deltaX + halfWidth;
                float halfHeight = rotatedHeight * 0.5f;
                float anchorY = cos * deltaY + -sin * deltaX + halfHeight;
                // A panel already shown tolerates a 40 dp overshoot before hiding, a hidden one
                // only 16 dp, so panels don't flicker when an anchor hovers at the edge.
                float margin = arContext.dp(panel.getVisibility() == 0 ? 40 : 16);
                if (Math.abs(anchorX) <= Float.MAX_VALUE && Math.abs(anchorY) <= Float.MAX_VALUE) {
                    float negativeMargin = -margin;
                    if (anchorX <= rotatedWidth + margin && negativeMargin <= anchorX && anchorY <= margin + rotatedHeight && negativeMargin <= anchorY) {
                        // A changed screen rotation resets the remembered placement.
                        if (Math.abs(sceneLabel.cachedValue) <= Float.MAX_VALUE && sceneLabel.cachedValue != rotation) {
                            sceneLabel.dragHolder.target = new DragState(null, Float.NaN, Float.NaN, 0.0f, 0L);
                        }
                        // A non-finite cachedValue skips the reset above; storing the current
                        // rotation arms the comparison for later frames.
                        sceneLabel.cachedValue = rotation;
                        // Measured size is raised to at least 168 x 60 dp, so placement reserves
                        // that much space even before the panel is measured.
                        int measuredWidth = panel.getMeasuredWidth();
                        int minWidth = arContext.dp(168);
                        if (measuredWidth < minWidth) {
                            measuredWidth = minWidth;
                        }
                        float panelWidth = measuredWidth;
                        int measuredHeight = panel.getMeasuredHeight();
                        int minHeight = arContext.dp(60);
                        if (measuredHeight < minHeight) {
                            measuredHeight = minHeight;
                        }
                        float panelHeight = measuredHeight;
                        ArTools arTools = sceneLabel.dragHolder;
                        float gap = arContext.dp(12);
                        float smoothing = arContext.dp(6);
                        float boundsBottom = box.bottom;
                        float boundsTop = box.top;
                        float boundsRight = box.right;
                        float boundsLeft = box.left;
                        Box placedBox;
                        // A panel that cannot fit inside the inset box at all is hidden.
                        if (!(panelWidth > boundsRight - boundsLeft) && !(panelHeight > boundsBottom - boundsTop)) {
                            DragState dragState = (DragState) arTools.target;
                            Boolean storedSide = dragState.right;
                            // The stored side wins; otherwise the panel goes right when the anchor
                            // is left of the box center, e.g. box 0..1000 with anchor at 300 puts
                            // the panel at 300 + gap.
                            boolean placeRight = storedSide != null ? storedSide.booleanValue() : anchorX < (boundsLeft + boundsRight) * 0.5f;
                            float maxLeft = boundsRight - panelWidth;
                            float maxTop = boundsBottom - panelHeight;
                            // The previous position is clamped into the current bounds; a NaN from
                            // a reset DragState yields null, meaning no previous position.
                            Float previousX = Math.abs(dragState.pointX) <= Float.MAX_VALUE ? Float.valueOf(RangesKt.coerceIn(dragState.pointX, boundsLeft, maxLeft)) : null;
                            Float previousY = Math.abs(dragState.pointY) <= Float.MAX_VALUE ? Float.valueOf(RangesKt.coerceIn(dragState.pointY, boundsTop, maxTop)) : null;
                            // During a hold the clamped previous box is reused and its time
                            // refreshed without an overlap check.
                            if (holdPosition && previousX != null && previousY != null) {
                                float heldX = previousX.floatValue();
                                float heldY = previousY.floatValue();
                                arTools.target = new DragState(dragState.right, heldX, heldY, dragState.offsetY, uptimeMillis);
                                placedBox = new Box(heldX, heldY, heldX + panelWidth, heldY + panelHeight);
                            } else {
                                float desiredX = RangesKt.coerceIn(placeRight ? anchorX + gap : anchorX - panelWidth - gap, boundsLeft, maxLeft);
                                float centeredY = RangesKt.coerceIn(anchorY - panelHeight * 0.5f, boundsTop, maxTop);
                                // offsetY is the vertical shift from the centered spot chosen last
                                // frame, so a panel pushed off center tends to stay there.
                                float desiredY = RangesKt.coerceIn(dragState.offsetY + centeredY, boundsTop, maxTop);
                                List seed = CollectionsKt.listOf(Float.valueOf(desiredY));
                                // Further candidate positions sit just above or below each panel placed so far.
                                ArrayList edges = new ArrayList();
                                for (Object placedItem : placedBoxes) {
                                    Box other = (Box) placedItem;
                                    // Each placed box adds two candidates: one panel height plus
                                    // gap above its top, and one gap below its bottom.
                                    CollectionsKt.addAll(edges, ArraysKt.asList(new Float[]{other.top - panelHeight - gap, other.bottom + gap}));
                                }
                                List candidates = CollectionsKt.plus((Collection) seed, (Iterable) edges);
                                ArrayList freeCandidates = new ArrayList();
                                for (Object candidate : candidates) {
                                    float candidateY = ((Number) candidate).floatValue();
                                    // A candidate survives only if it lies within the vertical
                                    // bounds and ArTools.isRectClear accepts a box at desiredX and
                                    // that height.
                                    if (candidateY >= boundsTop && candidateY <= maxTop && ArTools.isRectClear(placedBoxes, panelWidth, panelHeight, desiredX, candidateY)) {
                                        freeCandidates.add(candidate);
                                    }
                                }
                                Object closest;
                                // Picks the free candidate nearest desiredY; the strict comparison
                                // keeps the earlier one on ties, so desiredY itself wins whenever
                                // it is free.
                                Iterator it2 = freeCandidates.iterator();
                                if (!it2.hasNext()) {
                                    closest = null;
                                } else {
                                    Object next2 = it2.next();
                                    if (it2.hasNext()) {
                                        float abs = Math.abs(((Number) next2).floatValue() - desiredY);
                                        do {
                                            Object next3 = it2.next();
                                            float abs2 = Math.abs(((Number) next3).floatValue() - desiredY);
                                            if (Float.compare(abs, abs2) > 0) {
                                                abs = abs2;
                                                next2 = next3;
                                            }
                                        } while (it2.hasNext());
                                    }
                                    closest = next2;
                                }
                                Float closestY = (Float) closest;
                                if (closestY != null) {
                                    float targetY = closestY.floatValue();
                                    // With no previous position the panel jumps straight to the
                                    // target; otherwise blend = 1 - exp(-dt / 120) with dt clamped
                                    // to 0..80 ms, e.g. dt 16 gives about 0.125 and dt 80 or more
                                    // about 0.487.
                                    float blend = previousX == null ? 1.0f : (float) (1.0d - Math.exp(-RangesKt.coerceIn(uptimeMillis - dragState.time, 0L, 80L) / 120.0d));
                                    float smoothX = ArTools.smoothValue(smoothing, blend, previousX, desiredX);
                                    float smoothY = ArTools.smoothValue(smoothing, blend, previousY, targetY);
                                    float newX;
                                    float newY;
                                    // If the eased box overlaps, the previous box is kept when
                                    // clear; otherwise the panel jumps straight to the target.
                                    if (!ArTools.isRectClear(placedBoxes, panelWidth, panelHeight, smoothX, smoothY)) {
                                        if (previousX != null && previousY != null && ArTools.isRectClear(placedBoxes, panelWidth, panelHeight, previousX, previousY)) {
                                            newX = previousX.floatValue();
                                            newY = previousY.floatValue();
                                        } else {
                                            newX = desiredX;
                                            newY = targetY;
                                        }
                                    } else {
                                        newX = smoothX;
                                        newY = smoothY;
                                    }
                                    // Saves side, position, offset from the centered spot and time
                                    // for the next frame's easing.
                                    arTools.target = new DragState(placeRight, newX, newY, targetY - centeredY, uptimeMillis);
                                    placedBox = new Box(newX, newY, newX + panelWidth, newY + panelHeight);
                                } else if (previousX != null && previousY != null && ArTools.isRectClear(placedBoxes, panelWidth, panelHeight, previousX, previousY)) {
                                    float keptX = previousX.floatValue();
                                    float keptY = previousY.floatValue();
                                    placedBox = new Box(keptX, keptY, keptX + panelWidth, keptY + panelHeight);
                                } else {
                                    placedBox = null;
                                }
                            }
                        } else {
                            placedBox = null;
                        }
                        if (placedBox == null) {
                            panel.setVisibility(4);
                            continue;
                        }
                        placedBoxes.add(placedBox);
                        float boxLeft = placedBox.left;
                        float boxTop = placedBox.top;
                        float halfPanelWidth = panelWidth * 0.5f;
                        // Panel-center offsets from the rotated frame's center, turned back into
                        // view coordinates below.
                        float offsetX = boxLeft + halfPanelWidth - halfWidth;
                        float halfPanelHeight = panelHeight * 0.5f;
                        float offsetY = boxTop + halfPanelHeight - halfHeight;
                        panel.setPivotX(halfPanelWidth);
                        panel.setPivotY(halfPanelHeight);
                        panel.setRotation(rotation);
                        // Rotates the center offset by +rotation around the view center and
                        // subtracts half the panel size and its layout position, since
                        // translations are relative to getLeft/getTop; the center pivot makes
                        // setRotation spin the panel in place.
                        panel.setTranslationX(cos * offsetX + getWidth() * 0.5f - sin * offsetY - halfPanelWidth - panel.getLeft());
                        panel.setTranslationY(cos * offsetY + (sin * offsetX + getHeight() * 0.5f) - halfPanelHeight - panel.getTop());
                        panel.setVisibility(0);
                        // Each panel must hold a TextView tagged element_name; the underline
                        // shrinks to its first line's width when that is narrower than the panel.
                        TextView findViewWithTag = (TextView) panel.findViewWithTag("element_name");
                        Layout layout = findViewWithTag.getLayout();
                        if (layout != null && layout.getLineCount() > 0) {
                            float lineWidth = layout.getLineWidth(0);
                            if (!(lineWidth > panelWidth)) {
                                panelWidth = lineWidth;
                            }
                        }
                        int baseline = findViewWithTag.getBaseline();
                        Integer baselineValue = baseline >= 0 ? Integer.valueOf(baseline) : null;
                        // getBaseline returns -1 when there is none, so 26 dp is used instead.
                        int baselineOffset = baselineValue != null ? baselineValue.intValue() : arContext.dp(26);
                        float textBaseline = boxTop + findViewWithTag.getTop() + baselineOffset;
                        float underlineY = arContext.dp(3) + textBaseline;
                        float underlineStart = boxLeft + panel.getPaddingLeft() + findViewWithTag.getCompoundPaddingLeft();
                        float underlineEnd = underlineStart + panelWidth;
                        // The leader line meets whichever underline end lies on the anchor's side
                        // of its midpoint.
                        float lineEndX = anchorX < (underlineStart + underlineEnd) / 2.0f ? underlineStart : underlineEnd;
                        // The anchor may lie up to the margin outside the frame, so the dot is
                        // clamped 8 dp inside it.
                        float anchorDotX = RangesKt.coerceIn(anchorX, edgeInset, rotatedWidth - edgeInset);
                        float anchorDotY = RangesKt.coerceIn(anchorY, edgeInset, rotatedHeight - edgeInset);
                        canvas.drawLine(anchorDotX, anchorDotY, lineEndX, underlineY, this.linePaint);
                        canvas.drawLine(underlineStart, underlineY, underlineEnd, underlineY, this.linePaint);
                        canvas.drawCircle(anchorDotX, anchorDotY, arContext.dp(2), this.linePaint);
                        continue;
                    }
                }
                panel.setVisibility(4);
            } else {
                panel.setVisibility(4);
            }
        }
        canvas.restoreToCount(save);
        // The continuous redraw is what advances easing and lets hold periods expire.
        if (!arContext.calloutViews.isEmpty() && isAttachedToWindow()) {
            postInvalidateOnAnimation();
        }
    }
}
