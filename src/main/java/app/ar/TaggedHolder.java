package app.ar;

import android.content.ClipDescription;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.text.SpannableString;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Choreographer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.constraintlayout.solver.widgets.ConstraintWidget;
import androidx.constraintlayout.solver.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.solver.widgets.analyzer.BasicMeasure;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.os.CancellationSignal;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;
import androidx.work.impl.WorkDatabase;
import androidx.work.impl.WorkDatabase_Impl;

import com.example.bim_inspector.ui.ARPlacementActivity;
import com.google.ar.core.j0_2;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.datamatrix.decoder.Version;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;

import h.k0_2;

import i1.b0_2;
import i1.f0_2;
import i1.z_2;

import app.util.AppHelpers;
import app.license.LicenseManager;
import app.viewer.DemoItemClickListener;
import scene.SceneState;
import scene.PlacementMode;
import app.ar3.ArPanel;
import app.ar3.ArSessionHelper;
import app.ar3.BoxNode;
import app.ar3.CheckRowController;
import app.ar3.ToggleChangeListener;
import app.ar3.TypeBadgeSpan;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

import kotlin.collections.ArraysKt;
import kotlin.collections.IntIterator;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ranges.IntRange;
import kotlin.text.StringsKt;

/**
 * Each instance uses its three untyped slots in the way its kind value selects, and kind is fixed
 * by the constructor that built it. Every method casts those slots to the types it expects, so a
 * method called on an instance of another kind fails with a ClassCastException, or with a
 * NullPointerException where the slot was never filled.
 */
public final class TaggedHolder implements CancellationSignal.OnCancelListener {
    public Object primary;
    public Object secondary;
    public Object tertiary;

    public static TaggedHolder instance;
    public int kind;

    public TaggedHolder(Object primary, Object secondary, Object third, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = third;
    }


    /**
     * The obtained TypedArray must be released through recycleAttributes once every attribute has
     * been read.
     */
    public static TaggedHolder fromStyledAttributes(Context context, AttributeSet attrs, int[] styleableAttrs, int defStyle) {
        return new TaggedHolder(context, context.obtainStyledAttributes(attrs, styleableAttrs, defStyle, 0));
    }

    // Walks the box tree and reports every box that lies at or below the limit on the first axis
    // and overlaps the square of the given radius around (centerB, centerC) on the other two axes.
    public static final void collectOverlapping(int axis, float limit, int axisB, float centerB, float radius, int axisC,
            float centerC, TaggedHolder tree, Function1 consumer, BoxNode node) {
        float[] mins = (float[]) node.min;
        // The negated comparisons keep nodes whose bounds are NaN rather than pruning them.
        if (!(mins[axis] > limit)) {
            float minB = mins[axisB];
            float upperB = centerB + radius;
            if (!(minB > upperB)) {
                float[] maxs = (float[]) node.max;
                float maxB = maxs[axisB];
                float lowerB = centerB - radius;
                if (!(maxB < lowerB)) {
                    float minC = mins[axisC];
                    float upperC = centerC + radius;
                    if (!(minC > upperC)) {
                        float maxC = maxs[axisC];
                        float lowerC = centerC - radius;
                        if (!(maxC < lowerC)) {
                            // Only leaves carry a box range. An inner node always gets both
                            // children from buildTree, so a non-null left child means the right
                            // child is non-null too.
                            BoxNode left = (BoxNode) node.left;
                            if (left != null) {
                                collectOverlapping(axis, limit, axisB, centerB, radius, axisC, centerC, tree, consumer, left);
                                BoxNode right = (BoxNode) node.right;
                                Intrinsics.checkNotNull(right);
                                collectOverlapping(axis, limit, axisB, centerB, radius, axisC, centerC, tree, consumer, right);
                                return;
                            }
                            int index = node.start;
                            int end = node.end;
                            for (; index < end; index++) {
                                int boxIndex = ((int[]) tree.secondary)[index];
                                int base = boxIndex * 6;
                                float[] bounds = (float[]) tree.primary;
                                // The first axis is tested only against its upper limit. Boxes
                                // anywhere below the limit on that axis are reported.
                                if (bounds[base + axis] <= limit && bounds[base + axisB] <= upperB) {
                                    int maxBase = base + 3;
                                    if (bounds[maxBase + axisB] >= lowerB && bounds[base + axisC] <= upperC
                                            && bounds[maxBase + axisC] >= lowerC) {
                                        consumer.invoke(boxIndex);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs numBits results with the first one in the highest bit. For example, the results true,
     * false, true with numBits 3 give 0b101, which is 5. A numBits of 32 would put the first
     * result into the sign bit.
     */
    public static int readBits(int start, int numBits, BitArray bitMatrix) {
        int result = 0;
        for (int i = 0; i < numBits; i++) {
            if (bitMatrix.get(start + i)) {
                result |= 1 << (numBits - i - 1);
            }
        }

        return result;
    }

    /**
     * Returns false when position is not below bits.getSize(). Otherwise, of the five positions from
     * position onward, position + 2 must be set and the others clear. Positions at or beyond
     * bits.getSize() are skipped, so a pattern cut off by that limit still matches.
     */
    public boolean matchesPattern(final int position) {
        BitArray bits = (BitArray) this.primary;
        if (position + 1 > bits.getSize()) {
            return false;
        }
        for (int i = 0; i < 5; i++) {
            if (i + position < bits.getSize()) {
                if (i == 2) {
                    if (!bits.get(position + 2)) {
                        return false;
                    }
                } else if (bits.get(i + position)) {
                    return false;
                }
            } else {
                break;
            }
        }

        return true;
    }

    public void registerFragmentState(final f0_2 stateManager) {
        i1.n_2 fragment = stateManager.c;
        final String who = fragment.f;
        // The first registration for a key wins. A later one for the same key is ignored unless
        // the entry has been nulled by unregisterFragmentState.
        if (((HashMap<?,?>) this.secondary).get(who) != null) {
            return;
        }
        ((HashMap<String, f0_2>) this.secondary).put(fragment.f, stateManager);
        if (z_2.E(2)) {
            fragment.toString();
        }
    }

    public void unregisterFragmentState(final f0_2 stateManager) {
        final i1.n_2 fragment = stateManager.c;
        if (fragment.B) {
            ((b0_2) this.tertiary).b(fragment);
        }
        // The entry is overwritten with null rather than removed. Lookups and listings skip null
        // values, and registerFragmentState accepts the same key again.
        if (((HashMap<String, f0_2>) this.secondary).put(fragment.f, null) == null) {
            return;
        }
        if (z_2.E(2)) {
            fragment.toString();
        }
    }

    /**
     * measure is the single object made by the kind 2 constructor and is reused for every widget.
     * Every input field is therefore rewritten here, and measureStrategy is cleared again after
     * measuring.
     */
    public boolean measureConstraints(final int strategy, final ConstraintWidget widget, final BasicMeasure.Measurer measurer) {
        BasicMeasure.Measure measure = (BasicMeasure.Measure) this.secondary;
        measure.horizontalBehavior = widget.mListDimensionBehaviors[0];
        measure.verticalBehavior = widget.mListDimensionBehaviors[1];
        measure.horizontalDimension = widget.getWidth();
        measure.verticalDimension = widget.getHeight();
        measure.measuredNeedsSolverPass = false;
        measure.measureStrategy = strategy;
        final boolean horizontalMatch = measure.horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        final boolean verticalMatch = measure.verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        final boolean horizontalRatio = horizontalMatch && widget.mDimensionRatio > 0.0f;
        final boolean verticalRatio = verticalMatch && widget.mDimensionRatio > 0.0f;
        // With MATCH_CONSTRAINT and a ratio above zero, a resolved ratio default passes that
        // direction to the measurer as FIXED instead.
        if (horizontalRatio && widget.mResolvedMatchConstraintDefault[0] == ConstraintWidget.MATCH_CONSTRAINT_RATIO_RESOLVED) {
            measure.horizontalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }
        if (verticalRatio && widget.mResolvedMatchConstraintDefault[1] == ConstraintWidget.MATCH_CONSTRAINT_RATIO_RESOLVED) {
            measure.verticalBehavior = ConstraintWidget.DimensionBehaviour.FIXED;
        }
        measurer.measure(widget, measure);
        widget.setWidth(measure.measuredWidth);
        widget.setHeight(measure.measuredHeight);
        widget.setHasBaseline(measure.measuredHasBaseline);
        widget.setBaselineDistance(measure.measuredBaseline);
        measure.measureStrategy = BasicMeasure.Measure.SELF_DIMENSIONS;
        return measure.measuredNeedsSolverPass;
    }

    /**
     * Trackers whose last sample lies 1601 or more units in the past, or at any time in the
     * future, are reset. Entries stay in the map, and trackers without a pose are skipped. The
     * kept window of 0..1600 mirrors the continuation window in updatePose.
     */
    public void evictStaleEntries(final long now) {
        final Iterable<SceneState> trackers = ((HashMap<String, SceneState>) this.primary).values();
        Intrinsics.checkNotNullExpressionValue(trackers, "<get-values>(...)");
        for (final SceneState tracker : trackers) {
            if (tracker.pose != null) {
                final long age = now - tracker.lastSeen;
                if (age < 0L || age >= 1601L) {
                    tracker.reset();
                }
            }
        }
    }

    /**
     * The previous runnable is run inline before being replaced, so an earlier event is handled
     * before the newer one is posted. postAtFrontOfQueue puts the new one ahead of messages
     * already queued on the handler.
     */
    public void scheduleObserver(final Lifecycle.Event event) {
        final Runnable tertiary = (Runnable) this.tertiary;
        if (tertiary != null) {
            tertiary.run();
        }
        final LifecycleRegistry registry = (LifecycleRegistry) this.primary;
        // Runs the event at most once, whether inline above or from the handler.
        final Runnable tertiary2 = new Runnable() {
            private boolean executed;

            @Override
            public void run() {
                if (!executed) {
                    registry.handleLifecycleEvent(event);
                    executed = true;
                }
            }
        };
        this.tertiary = tertiary2;
        ((Handler) this.secondary).postAtFrontOfQueue((Runnable) tertiary2);
    }

    /**
     * The adjustments are applied in this order because the first can push y negative, and the
     * second wrap then corrects it. Example: for numRows 10, (10 + 4) & 7 is 6, so a negative x
     * also shifts y by -2. For numColumns 12 the shift is +4.
     */
    public boolean probeBit(int x, int y, final int numRows, final int numColumns) {
        if (x < 0) {
            x += numRows;
            y += 4 - ((numRows + 4 & 0x7));
        }
        if (y < 0) {
            y += numColumns;
            x += 4 - ((numColumns + 4 & 0x7));
        }
        if (x >= numRows) {
            x -= numRows;
        }
        ((BitMatrix) this.secondary).set(y, x);
        return ((BitMatrix) this.primary).get(y, x);
    }

    // Packs the eight module bits around (row, column) into one codeword, most significant first.
    public int readNeighbourhood(final int row, final int column, final int numRows, final int numColumns) {
        final int rowAbove2 = row - 2;
        final int columnLeft2 = column - 2;
        // The first probe ends up in bit 7 after the seven shifts. If only the last probe is set
        // the result is 1, and if only the first is set it is 128.
        int codeword = (this.probeBit(rowAbove2, columnLeft2, numRows, numColumns) ? 1 : 0) << 1;
        final int columnLeft1 = column - 1;
        codeword = (this.probeBit(rowAbove2, columnLeft1, numRows, numColumns) ? codeword | 1 : codeword) << 1;
        final int rowAbove1 = row - 1;
        codeword = (this.probeBit(rowAbove1, columnLeft2, numRows, numColumns) ? codeword | 1 : codeword) << 1;
        codeword = (this.probeBit(rowAbove1, columnLeft1, numRows, numColumns) ? codeword | 1 : codeword) << 1;
        codeword = (this.probeBit(rowAbove1, column, numRows, numColumns) ? codeword | 1 : codeword) << 1;
        codeword = (this.probeBit(row, columnLeft2, numRows, numColumns) ? codeword | 1 : codeword) << 1;
        codeword = (this.probeBit(row, columnLeft1, numRows, numColumns) ? codeword | 1 : codeword) << 1;
        if (this.probeBit(row, column, numRows, numColumns)) {
            return codeword | 1;
        }
        return codeword;
    }

    /**
     * Once recycled, the TypedArray must not be read again by any of the attribute getters.
     */
    public void recycleAttributes() {
        ((TypedArray) this.secondary).recycle();
    }

    public void reset() {
        ((HashMap<?,?>) this.primary).clear();
        this.secondary = "";
        this.tertiary = PlacementMode.LOOK_AROUND;
    }

    /**
     * The minimum sizes are zeroed while the size is set and then restored, with negative saved
     * values restored as 0. This constraintlayout version has no layout pass number, so t0 is
     * not used.
     */
    public void layoutChild(final ConstraintWidgetContainer container, final int t0, final int width, final int height) {
        final int minWidth = container.getMinWidth();
        final int minHeight = container.getMinHeight();
        container.setMinWidth(0);
        container.setMinHeight(0);
        container.setWidth(width);
        container.setHeight(height);
        if (minWidth < 0) {
            container.setMinWidth(0);
        }
        else {
            container.setMinWidth(minWidth);
        }
        if (minHeight < 0) {
            container.setMinHeight(0);
        }
        else {
            container.setMinHeight(minHeight);
        }
        final ConstraintWidgetContainer root = (ConstraintWidgetContainer) this.tertiary;
        root.layout();
    }

    /**
     * The list is cleared first, so repeated calls do not collect a widget twice. It gathers
     * children that are MATCH_CONSTRAINT in either direction, the same value measureConstraints
     * checks.
     */
    public void collectSpecialBlocks(final ConstraintWidgetContainer container) {
        final ArrayList matchWidgets = (ArrayList) this.primary;
        matchWidgets.clear();
        for (int size = container.mChildren.size(), i = 0; i < size; ++i) {
            final ConstraintWidget widget = (ConstraintWidget) container.mChildren.get(i);
            if (widget.mListDimensionBehaviors[0] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT || widget.mListDimensionBehaviors[1] == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT) {
                matchWidgets.add((Object) widget);
            }
        }
        container.invalidateGraph();
    }

    public ClipDescription getDescription() {
        return (ClipDescription) this.secondary;
    }

    public Object getInputContentInfo() {
        return null;
    }

    public Uri getContentUri() {
        return (Uri) this.primary;
    }

    public void requestPermission() {
    }

    public Uri getLinkUri() {
        return (Uri) this.tertiary;
    }

    /**
     * Feeds one sample for a reference into its tracker and returns true only once the run is
     * steady long enough. Steady means at least maxCount samples, a span of at least 1000 time
     * units, and a camera movement of at least 0.1. It always overwrites tertiary with the
     * resulting mode and secondary with a status line.
     */
    public boolean updatePose(final String reference, final float[] pose, final float[] cameraPose, final long timestamp, final int required) {
        Intrinsics.checkNotNullParameter(reference, "reference");
        final HashMap trackers = (HashMap) this.primary;
        Object existing = trackers.get(reference);
        if (existing == null) {
            existing = new SceneState();
            trackers.put(reference, existing);
        }
        final SceneState tracker = (SceneState) existing;
        final ArrayList markers = tracker.markers;
        // required must lie in 4..8. The check runs after the tracker has been created and stored,
        // so a rejected call still leaves a tracker for the reference in the map.
        if (4 > required || required >= 9) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final int length = pose.length;
        PlacementMode mode = PlacementMode.UNSTABLE;
        boolean stable;
        done: {
            notStable: {
                invalid: {
                    // Both matrices must have 16 elements, and every element must be finite. The
                    // negated comparison is also false for NaN and infinities, so those take the
                    // invalid path too.
                    if (length == 16) {
                        for (float value : pose) {
                            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                                break invalid;
                            }
                        }
                        // pose[5] must exceed cos 3°, about 0.99863. A pose that fails this check
                        // is reset and labelled invalid, just like a malformed one.
                        if (pose[5] > Math.cos(Math.toRadians(3.0)) && cameraPose.length == 16) {
                            for (float value : cameraPose) {
                                if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                                    break invalid;
                                }
                            }
                            final float[] previousPose = tracker.pose;
                            float shift;
                            if (previousPose != null) {
                                float[] anchorPosition = tracker.matrix;
                                if (anchorPosition == null) {
                                    anchorPosition = ArraysKt.copyOfRange(cameraPose, 12, 15);
                                }
                                // shift is the distance one anchor point travels when it is mapped
                                // through the inverse of the previous pose and then through the
                                // new pose. With no stored anchor, the camera entries 12..15 stand
                                // in for it.
                                shift = AppHelpers.distance3(AppHelpers.transformPoint(pose, AppHelpers.transformPoint(AppHelpers.invertTransform(previousPose), anchorPosition)), anchorPosition);
                            } else {
                                shift = 0.0F;
                            }
                            float turn;
                            if (previousPose != null) {
                                // Heading change wrapped into [-pi, pi].
                                double delta = (float) Math.atan2(previousPose[8], previousPose[10]) - (float) Math.atan2(pose[8], pose[10]);
                                // Example: a previous heading of 3.1 rad and a new one of -3.1 rad
                                // give a raw delta of 6.2. That wraps to about -0.083, so turn is
                                // about 0.083 rad, which is above the 1.5° limit of about 0.026
                                // rad.
                                turn = Math.abs((float) Math.atan2((float) Math.sin(delta), (float) Math.cos(delta)));
                            } else {
                                turn = 0.0F;
                            }
                            final long gap = timestamp - tracker.lastSeen;
                            final boolean moved = previousPose != null && (shift > 0.06F || turn > Math.toRadians(1.5));
                            restart: {
                                // The run continues only if a previous pose exists, the gap is
                                // 1..1600, and nothing moved. A repeated timestamp, with a gap of
                                // 0, restarts the run just as a long pause does.
                                if (previousPose != null) {
                                    final long sinceLast = timestamp - tracker.lastSeen;
                                    if (1L <= sinceLast && sinceLast < 1601L && !moved) {
                                        break restart;
                                    }
                                }
                                // The pose is copied, so later changes to the caller's array do
                                // not alter the stored reference pose.
                                final float[] copy = Arrays.copyOf(pose, pose.length);
                                Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                                tracker.pose = copy;
                                tracker.matrix = ArraysKt.copyOfRange(cameraPose, 12, 15);
                                tracker.startTime = timestamp;
                                tracker.count = 0;
                                tracker.maxCount = 4;
                                markers.clear();
                                tracker.threshold = 0.0F;
                            }
                            tracker.lastSeen = timestamp;
                            // The count is incremented after a restart too, so the first sample of
                            // a new run counts as 1.
                            tracker.count++;
                            // maxCount only grows within a run. A smaller required on a later call
                            // does not lower it; only a restart sets it back to 4.
                            tracker.maxCount = Math.max(tracker.maxCount, required);
                            // Once threshold reaches 0.1 it stays there until the next restart,
                            // and the markers are no longer collected. Until then it is the
                            // largest distance from the current camera position to any earlier
                            // marker. The current position is added only after the comparison.
                            if (tracker.threshold < 0.1F) {
                                final float[] cameraPosition = ArraysKt.copyOfRange(cameraPose, 12, 15);
                                final Iterator iterator = markers.iterator();
                                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                                while (iterator.hasNext()) {
                                    final Object next = iterator.next();
                                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                                    final float[] marker = (float[]) next;
                                    final float movement = tracker.threshold;
                                    final float dx = marker[0] - cameraPosition[0];
                                    final float dy = marker[1] - cameraPosition[1];
                                    final float dz = marker[2] - cameraPosition[2];
                                    tracker.threshold = Math.max(movement, (float) Math.sqrt(dz * dz + (dy * dy + dx * dx)));
                                }
                                if (tracker.threshold >= 0.1F) {
                                    markers.clear();
                                } else {
                                    markers.add(cameraPosition);
                                }
                            }
                            // A moved sample leaves the mode at UNSTABLE, even though the tracker
                            // itself was just restarted.
                            if (!moved) {
                                if (tracker.threshold < 0.1F) {
                                    mode = PlacementMode.MOVE;
                                } else {
                                    mode = PlacementMode.CONFIRMING;
                                }
                            }
                            tracker.mode = mode;
                            tracker.name = "count=" + tracker.count + " required=" + tracker.maxCount + " span=" + (timestamp - tracker.startTime) + " gap=" + gap
                                    + " shift=" + shift + " turn=" + turn + " movement=" + tracker.threshold;
                            // Example: with required 5 and samples 250 units apart, the fifth
                            // sample arrives at a span of 1000. It is stable if the camera has by
                            // then moved at least 0.1 from an earlier position.
                            if (tracker.count >= tracker.maxCount && timestamp - tracker.startTime >= 1000L && tracker.threshold >= 0.1F) {
                                stable = true;
                                break done;
                            }
                            break notStable;
                        }
                    }
                }
                // Only malformed input reaches this point. It clears the tracker, so the next
                // valid sample starts a new run.
                tracker.reset();
                tracker.name = "invalid pose or camera";
                tracker.mode = mode;
            }
            stable = false;
        }
        this.tertiary = tracker.mode;
        this.secondary = "reference=" + StringsKt.take(reference, 8) + " " + tracker.name;
        return stable;
    }

    /**
     * A duplicate is rejected before anything is added. The membership check runs outside the
     * lock, and only the add runs inside it.
     */
    public void addFragment(final i1.n_2 fragment) {
        if (((ArrayList) this.primary).contains(fragment)) {
            throw new IllegalStateException("Fragment already added: " + fragment);
        }
        synchronized (((ArrayList<i1.n_2>) this.primary)) {
            ((ArrayList<i1.n_2>) this.primary).add(fragment);
        }
        fragment.l = true;
    }

    @Override
    public void onCancel() {
        final View view = (View) this.primary;
        view.clearAnimation();
        ((ViewGroup) this.secondary).endViewTransition(view);
        ((i1.e_2) this.tertiary).d();
    }

    public CheckRowController createSwitchRow(final LinearLayout parent, final String title, final String subtitle, final boolean checked, final boolean locked, final boolean proFeature, final boolean indented, final Function1 onToggle) {
        final Context context = ((LinearLayout) this.tertiary).getContext();
        final LinearLayout row = new LinearLayout(context);
        row.setGravity(16);
        row.setPadding(this.dpToPx(indented ? 24 : 12), this.dpToPx(12), this.dpToPx(8), this.dpToPx(12));
        row.setMinimumHeight(this.dpToPx(56));
        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(1);
        final TextView titleView = new TextView(context);
        CharSequence text;
        // The badge is shown only when the row is locked, is a pro feature, and the licence is not
        // active. A LicenseManager is created for every such row.
        if (proFeature && locked) {
            Intrinsics.checkNotNull(context);
            if (!new LicenseManager(context).getLicenseStatus().isActive()) {
                final SpannableString badged = new SpannableString(title.concat("  PRO"));
                text = badged;
                // The span covers only the last three characters, the appended badge text. Flag 33
                // is SPAN_EXCLUSIVE_EXCLUSIVE.
                badged.setSpan(new TypeBadgeSpan(context, "PRO", 10.0f), badged.length() - 3, badged.length(), 33);
            } else {
                text = title;
            }
        } else {
            text = title;
        }
        titleView.setText(text);
        titleView.setTextSize(14.0f);
        Intrinsics.checkNotNull(context);
        titleView.setTypeface(ArSessionHelper.typefaceForWeight(context, 600));
        titleView.setTextColor(locked ? -7827044 : -14671063);
        texts.addView(titleView);
        final TextView subtitleView = new TextView(context);
        subtitleView.setText(subtitle);
        subtitleView.setTextSize(12.0f);
        subtitleView.setTypeface(ArSessionHelper.typefaceForWeight(context, 400));
        subtitleView.setTextColor(!locked ? -9997955 : -7827044);
        subtitleView.setPadding(0, this.dpToPx(4), this.dpToPx(4), 0);
        texts.addView(subtitleView);
        // Width 0 with weight 1 lets the text column take the space left after the switch's
        // natural width.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0f));
        final SwitchMaterial toggle = new SwitchMaterial(context);
        toggle.setContentDescription(title);
        row.addView(toggle);
        final CheckRowController checkRowController = new CheckRowController(row, toggle, texts, locked);
        // The initial state is set before the listener is attached, so it cannot reach onToggle
        // through that listener.
        checkRowController.updateState(checked, true);
        toggle.setOnCheckedChangeListener(new ToggleChangeListener(locked, checkRowController, onToggle));
        // Clicks on a locked row go to DemoItemClickListener, while on an unlocked row a click
        // goes to the switch.
        if (locked) {
            row.setOnClickListener(new DemoItemClickListener(this, context, title, 4));
        }
        else {
            row.setOnClickListener(v -> toggle.toggle());
        }
        parent.addView(row);
        return checkRowController;
    }

    /**
     * Truncates toward zero. With a density of 2.75, 5 dp gives 13.75 and becomes 13 px.
     */
    public int dpToPx(final int dp) {
        return (int)(dp * ((ARPlacementActivity) this.primary).getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps only the low 8 bits, so each appended char stands for exactly one byte.
     */
    public void appendByte(final char c) {
        ((StringBuilder) this.primary).append((char)(c & '\u00ff'));
    }

    /**
     * Pending bytes are flushed under the old charset first, so bytes written before the switch
     * are decoded with the charset they belong to. An ECI value that
     * CharacterSetECI.getCharacterSetECIByValue cannot resolve throws FormatException.
     */
    public void setEciCharset(final int value) throws FormatException {
        this.flushCharBuffer();
        final CharacterSetECI eci = CharacterSetECI.getCharacterSetECIByValue(value);
        if (eci == null) {
            throw FormatException.getFormatInstance();
        }
        this.tertiary = Charset.forName(eci.name());
    }

    // Splits the boxes at the middle of their widest axis until a node holds 32 boxes or fewer.
    public BoxNode buildTree(int start, int end) {
        int[] order = (int[]) this.secondary;
        float[] bounds = (float[]) this.primary;
        float[] min = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            min[axis] = Float.POSITIVE_INFINITY;
        }
        float[] max = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            max[axis] = Float.NEGATIVE_INFINITY;
        }
        for (int index = start; index < end; index++) {
            int base = order[index] * 6;
            for (int axis = 0; axis < 3; axis++) {
                min[axis] = Math.min(min[axis], bounds[base + axis]);
                max[axis] = Math.max(max[axis], bounds[base + 3 + axis]);
            }
        }
        BoxNode node = new BoxNode(min, max, start, end);
        // Ranges of 32 boxes or fewer become leaves. An empty range also ends here, with mins of
        // +infinity and maxes of -infinity, so no query can ever overlap it.
        if (end - start <= 32) {
            return node;
        }
        IntIterator axes = new IntRange(0, 2).iterator();
        if (!axes.hasNext()) {
            throw new NoSuchElementException();
        }
        int splitAxis = axes.nextInt();
        if (axes.hasNext()) {
            float widest = max[splitAxis] - min[splitAxis];
            do {
                int candidate = axes.nextInt();
                float extent = max[candidate] - min[candidate];
                // Float.compare keeps the earlier axis on ties, so the split axis is always chosen
                // the same way for the same extents.
                if (Float.compare(widest, extent) < 0) {
                    splitAxis = candidate;
                    widest = extent;
                }
            } while (axes.hasNext());
        }
        float middle = (min[splitAxis] + max[splitAxis]) / 2;
        int index = start;
        int split = index;
        // The partition moves qualifying boxes to the front of order in place. Their relative
        // order is not preserved, and order is shared with every later query.
        for (; index < end; index++) {
            int box = order[index];
            int offset = box * 6 + splitAxis;
            float low = bounds[offset];
            if ((bounds[offset + 3] - low) * 0.5F + low < middle) {
                int swapped = order[split];
                order[split] = box;
                order[index] = swapped;
                split++;
            }
        }
        // If every box falls on one side of the middle, for example 40 boxes with identical
        // bounds, the range is cut at its midpoint instead. Without this cut, the recursion would
        // call itself on the same range forever.
        if (split == start || split == end) {
            split = (start + end) / 2;
        }
        node.left = buildTree(start, split);
        node.right = buildTree(split, end);
        return node;
    }

    /**
     * Fields are decoded back to back until one ends without advancing the position, and that
     * field's text is still appended. A carried remainder from one field seeds the next field's
     * buffer.
     */
    public String decodeAll(StringBuilder out, int position) throws FormatException, NotFoundException {
        String remaining = null;
        while (true) {
            g5.j field = decodeField(remaining, position);
            String parsed = g5.m_2.a(field.b);
            if (parsed != null) {
                out.append(parsed);
            }
            remaining = field.d ? String.valueOf(field.c) : null;
            int next = field.a;
            if (position == next) {
                return out.toString();
            }
            position = next;
        }
    }

    // Decodes one field, switching between the numeric, alphanumeric and ISO/IEC 646 encodings.
    public g5.j decodeField(String prefix, int position) throws FormatException {
        BitArray bits = (BitArray) this.primary;
        g5.h_2 state = (g5.h_2) this.secondary;
        StringBuilder buffer = (StringBuilder) this.tertiary;
        // The buffer is shared between calls, so it is emptied first. Any carried prefix from the
        // previous field then becomes its first characters.
        buffer.setLength(0);
        if (prefix != null) {
            buffer.append(prefix);
        }
        state.b = position;
        int startPosition;
        j0_2 block;
        boolean finished;
        int endPosition;
        do {
            startPosition = state.b;
            int encoding = state.c;
            if (encoding == 2) {
                while (true) {
                    int current = state.b;
                    alphaBlock: {
                        // A character is accepted only if the 5-bit value lies in 5..15, or
                        // otherwise the 6-bit value lies in 16..62. Anything else drops through to
                        // the latch checks below.
                        if (current + 5 <= bits.getSize()) {
                            int fiveBits = readBits(current, 5, bits);
                            if (fiveBits < 5 || fiveBits >= 16) {
                                if (current + 6 > bits.getSize()) {
                                    break alphaBlock;
                                }
                                int sixBits = readBits(current, 6, bits);
                                if (sixBits < 16 || sixBits >= 63) {
                                    break alphaBlock;
                                }
                            }
                            int pos = state.b;
                            int value = readBits(pos, 5, bits);
                            g5.i decoded;
                            // Value 15 yields '$', which ends the field at once. So '$' is never
                            // appended to the buffer and serves only as the field terminator.
                            if (value == 15) {
                                pos += 5;
                                decoded = new g5.i('$', pos);
                            } else if (value >= 5 && value < 15) {
                                pos += 5;
                                value += 43;
                                decoded = new g5.i((char) value, pos);
                            } else {
                                int wide = readBits(pos, 6, bits);
                                // Six-bit values 32..57 map to char codes 65..90. Values 58..62 go
                                // through the switch, and any other value throws an
                                // IllegalStateException rather than FormatException.
                                if (wide >= 32 && wide < 58) {
                                    pos += 6;
                                    wide += 33;
                                    decoded = new g5.i((char) wide, pos);
                                } else {
                                    int symbol;
                                    switch (wide) {
                                        case 58:
                                            symbol = 42;
                                            break;
                                        case 59:
                                            symbol = 44;
                                            break;
                                        case 60:
                                            symbol = 45;
                                            break;
                                        case 61:
                                            symbol = 46;
                                            break;
                                        case 62:
                                            symbol = 47;
                                            break;
                                        default:
                                            {
                                                String message = "Decoding invalid alphanumeric value: " + wide;
                                                throw new IllegalStateException(message);
                                            }
                                    }
                                    pos += 6;
                                    decoded = new g5.i((char) symbol, pos);
                                }
                            }
                            int next = state.b = decoded.a;
                            char character = decoded.b;
                            if (character == '$') {
                                String text = buffer.toString();
                                g5.j result = new g5.j(text, next);
                                block = new j0_2(result, true);
                                break;
                            }
                            buffer.append(character);
                            continue;
                        }
                    }
                    // Three clear bits, all below bits.getSize(), switch state.c to 1 and skip them.
                    // Otherwise a matchesPattern hit switches to mode 3 and skips 5, clamped to
                    // bits.getSize(). If neither matches, state.b stays put and the outer loop ends.
                    int scan = state.b;
                    int limit = scan + 3;
                    latch: {
                        if (limit <= bits.getSize()) {
                            while (true) {
                                if (scan >= limit) {
                                    state.b += 3;
                                    state.c = 1;
                                    break latch;
                                }
                                if (bits.get(scan)) {
                                    break;
                                }
                                scan++;
                            }
                        }
                        if (matchesPattern(state.b)) {
                            int afterLatch = state.b;
                            int size = bits.getSize();
                            if (afterLatch + 5 < size) {
                                afterLatch += 5;
                                state.b = afterLatch;
                            } else {
                                state.b = size;
                            }
                            state.c = 3;
                        }
                    }
                    block = new j0_2();
                    break;
                }
                finished = block.a;
            } else if (encoding == 3) {
                while (true) {
                    int current = state.b;
                    isoBlock: {
                        // Acceptance here is 5 bits in 5..15, else 7 bits in 64..115, else 8 bits
                        // in 232..252. Values outside all three ranges are left to the latch
                        // checks.
                        if (current + 5 <= bits.getSize()) {
                            int fiveBits = readBits(current, 5, bits);
                            if (fiveBits < 5 || fiveBits >= 16) {
                                if (current + 7 > bits.getSize()) {
                                    break isoBlock;
                                }
                                int sevenBits = readBits(current, 7, bits);
                                if (sevenBits < 64 || sevenBits >= 116) {
                                    if (current + 8 > bits.getSize()) {
                                        break isoBlock;
                                    }
                                    int eightBits = readBits(current, 8, bits);
                                    if (eightBits < 232 || eightBits >= 253) {
                                        break isoBlock;
                                    }
                                }
                            }
                            int pos = state.b;
                            int value = readBits(pos, 5, bits);
                            g5.i decoded;
                            if (value == 15) {
                                pos += 5;
                                decoded = new g5.i('$', pos);
                            } else if (value >= 5 && value < 15) {
                                pos += 5;
                                value += 43;
                                decoded = new g5.i((char) value, pos);
                            } else {
                                int wide = readBits(pos, 7, bits);
                                // Seven-bit values 64..89 map to char codes 65..90, and 90..115
                                // map to 97..122.
                                if (wide >= 64 && wide < 90) {
                                    pos += 7;
                                    wide++;
                                    decoded = new g5.i((char) wide, pos);
                                } else if (wide >= 90 && wide < 116) {
                                    pos += 7;
                                    wide += 7;
                                    decoded = new g5.i((char) wide, pos);
                                } else {
                                    int symbol;
                                    switch (readBits(pos, 8, bits)) {
                                        case 232:
                                            symbol = 33;
                                            break;
                                        case 233:
                                            symbol = 34;
                                            break;
                                        case 234:
                                            symbol = 37;
                                            break;
                                        case 235:
                                            symbol = 38;
                                            break;
                                        case 236:
                                            symbol = 39;
                                            break;
                                        case 237:
                                            symbol = 40;
                                            break;
                                        case 238:
                                            symbol = 41;
                                            break;
                                        case 239:
                                            symbol = 42;
                                            break;
                                        case 240:
                                            symbol = 43;
                                            break;
                                        case 241:
                                            symbol = 44;
                                            break;
                                        case 242:
                                            symbol = 45;
                                            break;
                                        case 243:
                                            symbol = 46;
                                            break;
                                        case 244:
                                            symbol = 47;
                                            break;
                                        case 245:
                                            symbol = 58;
                                            break;
                                        case 246:
                                            symbol = 59;
                                            break;
                                        case 247:
                                            symbol = 60;
                                            break;
                                        case 248:
                                            symbol = 61;
                                            break;
                                        case 249:
                                            symbol = 62;
                                            break;
                                        case 250:
                                            symbol = 63;
                                            break;
                                        case 251:
                                            symbol = 95;
                                            break;
                                        case 252:
                                            symbol = 32;
                                            break;
                                        default:
                                            // Unlike the other branch, an unknown 8-bit value here
                                            // throws the checked FormatException.
                                            throw FormatException.getFormatInstance();
                                    }
                                    pos += 8;
                                    decoded = new g5.i((char) symbol, pos);
                                }
                            }
                            int next = state.b = decoded.a;
                            char character = decoded.b;
                            if (character == '$') {
                                String text = buffer.toString();
                                g5.j result = new g5.j(text, next);
                                block = new j0_2(result, true);
                                break;
                            }
                            buffer.append(character);
                            continue;
                        }
                    }
                    int scan = state.b;
                    int limit = scan + 3;
                    latch: {
                        if (limit <= bits.getSize()) {
                            while (true) {
                                if (scan >= limit) {
                                    state.b += 3;
                                    state.c = 1;
                                    break latch;
                                }
                                if (bits.get(scan)) {
                                    break;
                                }
                                scan++;
                            }
                        }
                        // Same latch rules as the other branch, except that a pattern hit switches
                        // state.c to 2.
                        if (matchesPattern(state.b)) {
                            int afterLatch = state.b;
                            int size = bits.getSize();
                            if (afterLatch + 5 < size) {
                                afterLatch += 5;
                                state.b = afterLatch;
                            } else {
                                state.b = size;
                            }
                            state.c = 2;
                        }
                    }
                    block = new j0_2();
                    break;
                }
                finished = block.a;
            } else {
                while (true) {
                    int current = state.b;
                    int size = bits.getSize();
                    boolean numericAvailable;
                    check: {
                        // With at least 7 bits left, the numeric path is refused only when the
                        // first four bits are all clear. With fewer than 7 bits left, it is taken
                        // when at least 4 remain.
                        if (current + 7 <= size) {
                            int scan = current;
                            while (true) {
                                int limit = current + 3;
                                if (scan >= limit) {
                                    numericAvailable = bits.get(limit);
                                    break check;
                                }
                                if (bits.get(scan)) {
                                    break;
                                }
                                scan++;
                            }
                            numericAvailable = true;
                        } else {
                            current += 4;
                            if (current > size) {
                                numericAvailable = false;
                            } else {
                                numericAvailable = true;
                            }
                        }
                    }
                    // The check above rejects a leading 0000 when at least 7 bits remain. So the
                    // 7-bit value read below is at least 8 and never goes negative after
                    // subtracting 8.
                    if (numericAvailable) {
                        int pos = state.b;
                        int end = pos + 7;
                        g5.k_2 numeric;
                        // With fewer than 7 bits left, a 4-bit value is read and the position
                        // jumps to bits.getSize(). A value of 0 ends the field with no remainder. Any
                        // other value yields one digit one lower, so 5 gives 4, and that digit is
                        // followed by an end marker.
                        if (end > bits.getSize()) {
                            int value = readBits(pos, 4, bits);
                            if (value == 0) {
                                int available = bits.getSize();
                                numeric = new g5.k_2(available, 10, 10);
                            } else {
                                int available = bits.getSize();
                                value--;
                                numeric = new g5.k_2(available, value, 10);
                            }
                        } else {
                            // Two digits share one 7-bit value, and a digit of 10 marks the end of
                            // the field. Raw 100 gives 92, which splits into 8 and 4. Even the
                            // largest raw value, 127, gives only 10 and 9, so the pair 10 and 10
                            // can only come from the 4-bit tail.
                            int value = readBits(pos, 7, bits) - 8;
                            int firstDigit = value / 11;
                            int secondDigit = value % 11;
                            numeric = new g5.k_2(end, firstDigit, secondDigit);
                        }
                        int newPosition = numeric.a;
                        state.b = newPosition;
                        int first = numeric.b;
                        boolean firstIsFnc1 = first == 10;
                        int second = numeric.c;
                        // When the first digit is the end marker, the field ends, and the second
                        // digit becomes the carried remainder unless it is also 10.
                        if (firstIsFnc1) {
                            g5.j result;
                            if (second == 10) {
                                String text = buffer.toString();
                                result = new g5.j(text, newPosition);
                            } else {
                                String text = buffer.toString();
                                result = new g5.j(text, newPosition, second);
                            }
                            block = new j0_2(result, true);
                        } else {
                            buffer.append(first);
                            if (second != 10) {
                                buffer.append(second);
                                continue;
                            }
                            int afterPosition = state.b;
                            String text = buffer.toString();
                            g5.j result = new g5.j(text, afterPosition);
                            block = new j0_2(result, true);
                        }
                    } else {
                        // This only runs when the numeric check failed. A latch is taken only if
                        // the next up to four bits before bits.getSize() are all clear and at least one
                        // bit is left. It then skips 4, which can move state.b past bits.getSize().
                        int pos = state.b;
                        boolean toAlphanumeric;
                        latchCheck: {
                            if (pos + 1 <= bits.getSize()) {
                                int offset = 0;
                                while (true) {
                                    if (offset < 4) {
                                        int index = offset + pos;
                                        if (index < bits.getSize()) {
                                            if (bits.get(index)) {
                                                break;
                                            }
                                            offset++;
                                            continue;
                                        }
                                    }
                                    toAlphanumeric = true;
                                    break latchCheck;
                                }
                            }
                            toAlphanumeric = false;
                        }
                        if (toAlphanumeric) {
                            state.c = 2;
                            state.b += 4;
                        }
                        block = new j0_2();
                    }
                    finished = block.a;
                    break;
                }
            }
            endPosition = state.b;
        } while ((startPosition != endPosition || finished) && !finished);
        g5.j result = (g5.j) block.b;
        // A field that ended on an end marker followed by a digit passes that digit on. decodeAll
        // turns it into the next field's prefix.
        if (result != null && result.d) {
            String text = buffer.toString();
            int remainder = result.c;
            return new g5.j(text, endPosition, remainder);
        }
        String text = buffer.toString();
        return new g5.j(text, endPosition);
    }

    /**
     * The id is bound at index 1, or bound as null. In the finally block, the transaction ends and
     * the statement is released even if executing the statement throws.
     */
    public void deleteForId(String id) {
        WorkDatabase database = (WorkDatabase_Impl) this.primary;
        database.assertNotMainThread();
        SharedSQLiteStatement statementHolder = (h_2) this.secondary;
        SupportSQLiteStatement statement = statementHolder.acquire();
        if (id == null) {
            statement.bindNull(1);
        } else {
            statement.bindString(1, id);
        }
        database.beginTransaction();
        try {
            statement.executeUpdateDelete();
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            statementHolder.release(statement);
        }
    }

    /**
     * appendByte keeps every char within 0..255, so encoding the pending text as ISO-8859-1 gives
     * back the exact bytes. Those bytes are then decoded with the current charset. Each flush
     * decodes only what is pending, independently of earlier flushes.
     */
    public void flushCharBuffer() {
        // When the current charset is ISO-8859-1, the pending chars already equal their byte
        // values and are moved across without being re-encoded.
        if (this.tertiary.equals((Object)StandardCharsets.ISO_8859_1)) {
            if (((StringBuilder) this.primary).length() > 0) {
                if (this.secondary == null) {
                    this.secondary = this.primary;
                    this.primary = new StringBuilder();
                }
                else {
                    ((StringBuilder) this.secondary).append((StringBuilder) this.primary);
                    this.primary = new StringBuilder();
                }
            }
        }
        else if (((StringBuilder) this.primary).length() > 0) {
            final byte[] bytes = ((StringBuilder) this.primary).toString().getBytes(StandardCharsets.ISO_8859_1);
            this.primary = new StringBuilder();
            if (this.secondary == null) {
                this.secondary = new StringBuilder(new String(bytes, (Charset) this.tertiary));
            }
            else {
                ((StringBuilder) this.secondary).append(new String(bytes, (Charset) this.tertiary));
            }
        }
    }

    public i1.n_2 getActiveFragment(String who) {
        f0_2 stateManager = (f0_2) ((HashMap) this.secondary).get(who);
        if (stateManager != null) {
            return stateManager.c;
        }
        return null;
    }

    /**
     * Checks each registered fragment and then searches inside it through fragment.u.c. Null
     * entries from unregistering are skipped.
     */
    public i1.n_2 findFragment(String who) {
        for (f0_2 stateManager : (Collection<f0_2>) ((HashMap) this.secondary).values()) {
            if (stateManager != null) {
                i1.n_2 fragment = stateManager.c;
                if (!who.equals(fragment.f)) {
                    fragment = fragment.u.c.findFragment(who);
                }
                if (fragment != null) {
                    return fragment;
                }
            }
        }
        return null;
    }

    public ArrayList getActiveStates() {
        ArrayList list = new ArrayList<>();
        for (f0_2 stateManager : (Collection<f0_2>) ((HashMap) this.secondary).values()) {
            if (stateManager != null) {
                list.add(stateManager);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        switch(this.kind) {
            default:
                return super.toString();
            case 11:
                // This flush moves pending bytes into secondary, so calling toString changes the
                // holder's state. It returns "" when nothing was ever flushed.
                this.flushCharBuffer();
                final StringBuilder sb = (StringBuilder) this.secondary;
                String s;
                if (sb == null) {
                    s = "";
                }
                else {
                    s = sb.toString();
                }
                return s;
            case 9:
                final StringBuilder sb2 = new StringBuilder();
                final Iterator<Object> iterator = ((ArrayList<Object>) this.primary).iterator();
                o5.e_2 previous = null;
                while (iterator.hasNext()) {
                    final o5.e_2 segment = (o5.e_2)iterator.next();
                    if (previous != null) {
                        sb2.append(",");
                    }
                    sb2.append(segment.toString());
                    previous = segment;
                }
                return sb2.toString();
        }
    }

    /**
     * A resource reference resolves through AppCompatResources.getColorStateList first. The TypedArray's own value is the
     * fallback when that yields null or when the attribute holds no resource.
     */
    public ColorStateList getColorStateListAttr(final int index) {
        final TypedArray typedArray = (TypedArray) this.secondary;
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                final ColorStateList list = AppCompatResources.getColorStateList((android.content.Context)this.primary, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return typedArray.getColorStateList(index);
    }

    public Drawable getDrawableAttr(final int index) {
        final TypedArray typedArray = (TypedArray) this.secondary;
        if (typedArray.hasValue(index)) {
            final int resourceId = typedArray.getResourceId(index, 0);
            if (resourceId != 0) {
                return AppCompatResources.getDrawable((android.content.Context)this.primary, resourceId);
            }
        }
        return typedArray.getDrawable(index);
    }

    /**
     * Unlike getDrawableAttr, this returns null when the attribute is missing or is not a resource
     * reference.
     */
    public Drawable getCachedDrawable(final int index) {
        if (((TypedArray) this.secondary).hasValue(index)) {
            final int resourceId = ((TypedArray) this.secondary).getResourceId(index, 0);
            if (resourceId != 0) {
                final AppCompatDrawableManager manager = AppCompatDrawableManager.get();
                final Context context = (Context) this.primary;
                synchronized (manager) {
                    return manager.getDrawable(context, resourceId);
                }
            }
        }
        return null;
    }

    public Typeface getFont(final int index, final int style, final ResourcesCompat.FontCallback callback) {
        final int resourceId = ((TypedArray) this.secondary).getResourceId(index, 0);
        final Typeface typeface = null;
        Typeface result = typeface;
        if (resourceId != 0) {
            // The TypedValue is created lazily and reused on later calls.
            if (((TypedValue) this.tertiary) == null) {
                this.tertiary = new TypedValue();
            }
            final Context context = (Context) this.primary;
            final TypedValue typedValue = (TypedValue) this.tertiary;
            result = typeface;
            // A restricted context always yields null here.
            if (!context.isRestricted()) {
                result = ResourcesCompat.getFont(context, resourceId, typedValue, style, callback);
            }
        }
        return result;
    }

    /**
     * An empty list returns the shared immutable Collections.EMPTY_LIST, which callers must not
     * modify. Otherwise they get a copy taken under the same lock that addFragment uses.
     */
    public List getAddedFragments() {
        if (((ArrayList) this.primary).isEmpty()) {
            return Collections.EMPTY_LIST;
        }
        synchronized ((ArrayList) this.primary) {
            return new ArrayList<>((ArrayList) this.primary);
        }
    }

    /**
     * Each segment costs 4 bits plus its count bits, except where a branch replaces that total.
     * Ordinal 1 with 8 characters adds 2×10 + 7 = 27 bits. Ordinal 2 with 5 characters adds 2×11 +
     * 6 = 28 bits. Ordinal 4 adds 8 bits per segment.a(), ordinal 6 adds 13 bits per character,
     * and ordinal 5 is countBits + 12. Other ordinals add nothing further.
     */
    public int calculateBitLength(final com.google.zxing.qrcode.decoder.Version version) {
        final ArrayList segments = (ArrayList) this.primary;
        final int size = segments.size();
        int total = 0;
        int index = 0;
        while (index < size) {
            final Object item = segments.get(index);
            index++;
            final o5.e_2 segment = (o5.e_2) item;
            final int characterCount = segment.d;
            final Mode mode = segment.a;
            final int countBits = mode.getCharacterCountBits(version);
            int bits = countBits + 4;
            final int ordinal = mode.ordinal();
            int remainderBits = 4;
            if (ordinal != 1) {
                int oddBits = 6;
                if (ordinal != 2) {
                    if (ordinal != 4) {
                        if (ordinal != 5) {
                            if (ordinal == 6) {
                                bits += characterCount * 13;
                            }
                        } else {
                            bits = countBits + 12;
                        }
                    } else {
                        bits += segment.a() * 8;
                    }
                } else {
                    final int pairBits = characterCount / 2 * 11 + bits;
                    if (characterCount % 2 != 1) {
                        oddBits = 0;
                    }
                    bits = pairBits + oddBits;
                }
            } else {
                final int groupBits = characterCount / 3 * 10 + bits;
                final int rest = characterCount % 3;
                if (rest != 1) {
                    remainderBits = rest == 2 ? 7 : 0;
                }
                bits = groupBits + remainderBits;
            }
            total += bits;
        }
        return total;
    }

    public TaggedHolder(ARPlacementActivity activity) {
        kind = 12;
        // dpToPx reads primary, so the activity must be stored before any padding is computed.
        this.primary = activity;
        secondary = new ArPanel(activity, 56);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(1);
        layout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(24));
        layout.setBackgroundColor(0);
        TextView titleView = new TextView(layout.getContext());
        titleView.setText("\u0412\u0438\u0434 \u043c\u043e\u0434\u0435\u043b\u0438 \u0432 AR");
        titleView.setTextSize(18.0F);
        Context titleContext = titleView.getContext();
        Intrinsics.checkNotNullExpressionValue(titleContext, "getContext(...)");
        titleView.setTypeface(ArSessionHelper.typefaceForWeight(titleContext, 600));
        titleView.setTextColor(-14671063);
        titleView.setPadding(0, 0, 0, dpToPx(8));
        layout.addView(titleView);
        TextView hintView = new TextView(layout.getContext());
        hintView.setText("\u0414\u043b\u044f \u0442\u0435\u043a\u0443\u0449\u0435\u0433\u043e \u0441\u0435\u0430\u043d\u0441\u0430. \u041f\u0440\u0438 \u043d\u043e\u0432\u043e\u043c \u0432\u0445\u043e\u0434\u0435 \u2014 \u043e\u0431\u0449\u0438\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438.");
        hintView.setTextSize(12.0F);
        Context hintContext = hintView.getContext();
        Intrinsics.checkNotNullExpressionValue(hintContext, "getContext(...)");
        hintView.setTypeface(ArSessionHelper.typefaceForWeight(hintContext, 400));
        hintView.setTextColor(-9997955);
        hintView.setPadding(0, 0, 0, dpToPx(16));
        layout.addView(hintView);
        tertiary = layout;
    }

    public TaggedHolder(LifecycleOwner owner) {
        kind = 1;
        primary = new LifecycleRegistry(owner);
        // new Handler() binds to the calling thread's Looper and throws if that thread has none.
        secondary = new Handler();
    }

    public TaggedHolder(WorkDatabase_Impl database) {
        kind = 0;
        this.primary = database;
        new b_2(database, 4);
        secondary = new h_2(database, 2);
        tertiary = new h_2(database, 3);
    }

    /**
     * The byte argument only selects this overload. Kind 10 gets the same state that reset()
     * restores, 11 gets the text buffer, and 15 leaves every slot null.
     */
    public TaggedHolder(int kind, byte marker) {
        this.kind = kind;
        switch (kind) {
            case 10:
                primary = new HashMap<>();
                secondary = "";
                tertiary = PlacementMode.LOOK_AROUND;
                return;
            case 11:
                tertiary = StandardCharsets.ISO_8859_1;
                primary = new StringBuilder();
                return;
            case 15:
                return;
            default:
                primary = new ArrayList<>();
                secondary = new HashMap<>();
                return;
        }
    }

    /**
     * The matrix must have 8..144 rows, and both dimensions must be even. It must also match the
     * rows and columns of one of the 48 versions; otherwise FormatException is thrown.
     */
    public TaggedHolder(BitMatrix matrix) throws FormatException {
        this.kind = 16;
        int rows = matrix.getHeight();
        if (rows >= 8 && rows <= 144) {
            int odd = rows & 1;
            if (odd == 0) {
                int columns = matrix.getWidth();
                if (odd != 0 || (columns & 1) != 0) {
                    throw FormatException.getFormatInstance();
                }
                {
                    Version version = Version.getVersionForDimensions(rows, columns);
                    int symbolRows = version.getSymbolSizeRows();
                    if (symbolRows == rows) {
                        int symbolColumns = version.getSymbolSizeColumns();
                        if (symbolColumns == columns) {
                            tertiary = version;
                            if (matrix.getHeight() != symbolRows) {
                                throw new IllegalArgumentException("Dimension of bitMatrix must match the version size");
                            }
                            int regionRows = version.getDataRegionSizeRows();
                            int regionColumns = version.getDataRegionSizeColumns();
                            int regionsDown = symbolRows / regionRows;
                            int regionsAcross = symbolColumns / regionColumns;
                            BitMatrix extracted = new BitMatrix(regionsAcross * regionColumns, regionsDown * regionRows);
                            // Copies the data regions without their alignment patterns.
                            for (int regionRow = 0; regionRow < regionsDown; regionRow++) {
                                int rowOffset = regionRow * regionRows;
                                for (int regionColumn = 0; regionColumn < regionsAcross; regionColumn++) {
                                    int columnOffset = regionColumn * regionColumns;
                                    for (int row = 0; row < regionRows; row++) {
                                        // Each region sits inside a one-module border on every
                                        // side. With regionRows 8, region row 1 copies source rows
                                        // 11..18 into target rows 8..15.
                                        int sourceRow = (regionRows + 2) * regionRow + 1 + row;
                                        int targetRow = rowOffset + row;
                                        for (int column = 0; column < regionColumns; column++) {
                                            if (matrix.get((regionColumns + 2) * regionColumn + 1 + column, sourceRow)) {
                                                extracted.set(columnOffset + column, targetRow);
                                            }
                                        }
                                    }
                                }
                            }
                            this.primary = extracted;
                            secondary = new BitMatrix(extracted.getWidth(), extracted.getHeight());
                            return;
                        }
                    }
                }
                throw FormatException.getFormatInstance();
            }
        }
        throw FormatException.getFormatInstance();
    }

    /**
     * Same state as kind 11 from the marker constructor, with a preset capacity for the pending
     * buffer.
     */
    public TaggedHolder(int capacity) {
        kind = 11;
        tertiary = StandardCharsets.ISO_8859_1;
        primary = new StringBuilder(capacity);
    }

    /**
     * bounds holds six floats per box: min x, y, z, then max x, y, z. Any trailing values beyond a
     * multiple of six are ignored.
     */
    public TaggedHolder(float[] bounds) {
        kind = 13;
        this.primary = bounds;
        int count = bounds.length / 6;
        int[] order = new int[count];
        for (int index = 0; index < count; index++) {
            order[index] = index;
        }
        secondary = order;
        // buildTree reads primary and secondary, so both must be assigned before the tree is built
        // here.
        tertiary = buildTree(0, count);
    }

    /**
     * state.c starts at 1, so the first field begins in the branch that handles neither 2 nor 3.
     */
    public TaggedHolder(BitArray bits) {
        kind = 4;
        g5.h_2 state = new g5.h_2(0);
        state.b = 0;
        state.c = 1;
        secondary = state;
        tertiary = new StringBuilder();
        this.primary = bits;
    }

    public TaggedHolder(Context context, TypedArray attributes) {
        kind = 8;
        this.primary = context;
        secondary = attributes;
    }

    public TaggedHolder(Context context, LocationManager locationManager) {
        kind = 5;
        tertiary = new k0_2();
        this.primary = context;
        secondary = locationManager;
    }

    /**
     * The measure object is created once here and shared by every measureConstraints call.
     */
    public TaggedHolder(ConstraintWidgetContainer root) {
        kind = 2;
        primary = new ArrayList<>();
        secondary = new BasicMeasure.Measure();
        tertiary = root;
    }

    public TaggedHolder(androidx.lifecycle.f0_2 source) {
        kind = 3;
        kind = 3;
        this.primary = source;
        secondary = Choreographer.getInstance();
        tertiary = new d1.a_2(this);
    }

    /**
     * Rebuilds the segment list from a chain of edges that is linked from the last one back to the
     * first. Prepending at index 0 keeps the list in front-to-back order.
     */
    public TaggedHolder(m5.a_2 encoder, com.google.zxing.qrcode.decoder.Version version, o5.d_2 lastEdge) {
        kind = 9;
        tertiary = encoder;
        this.primary = new ArrayList<>();
        int firstIndex = 0;
        o5.d_2 edge = lastEdge;
        int characterLength = 0;
        int needsEci = 0;
        int lowerBound;
        Mode eci;
        // Walks the edges back to front and prepends one segment per mode or charset change.
        while (true) {
            eci = Mode.ECI;
            lowerBound = 1;
            if (edge == null) {
                break;
            }
            int charsetIndex = edge.c;
            // Character counts add up across edges until a mode or charset change closes the
            // current segment.
            characterLength += edge.d;
            o5.d_2 previous = edge.e;
            Mode mode = edge.a;
            int switchesCharset;
            if (mode == Mode.BYTE && previous == null && charsetIndex != 0 || previous != null && charsetIndex != previous.c) {
                switchesCharset = 1;
            } else {
                switchesCharset = 0;
            }
            if (switchesCharset == 0) {
                // needsEci becomes 1 once any edge switches charset, and it stays 1 for the rest
                // of the walk. lowerBound is reset to 1 at the top of each pass, so it is 1 again
                // after the loop.
                lowerBound = needsEci;
            }
            if (previous == null || previous.a != mode || switchesCharset != 0) {
                ((ArrayList) this.primary).add(0, new o5.e_2(this, mode, edge.b, charsetIndex, characterLength));
                characterLength = 0;
            }
            if (switchesCharset != 0) {
                ((ArrayList) this.primary).add(0, new o5.e_2(this, eci, edge.b, edge.c, 0));
            }
            needsEci = lowerBound;
            edge = previous;
        }
        boolean gs1Format = encoder.a;
        ErrorCorrectionLevel ecLevel = (ErrorCorrectionLevel) encoder.d;
        if (gs1Format) {
            // With gs1Format set, lastEdge must not be null, because get(0) on an empty list
            // throws.
            o5.e_2 first = (o5.e_2) ((ArrayList) this.primary).get(0);
            if (first != null && first.a != eci && needsEci != 0) {
                ((ArrayList) this.primary).add(0, new o5.e_2(this, eci, 0, 0, 0));
            }
            // The FNC1 segment goes first, or second when the list starts with an ECI segment.
            o5.e_2 head = (o5.e_2) ((ArrayList) this.primary).get(0);
            ((ArrayList) this.primary).add(head.a == eci ? 1 : firstIndex, new o5.e_2(this, Mode.FNC1_FIRST_POSITION, 0, 0, 0));
        }
        int versionNumber = version.getVersionNumber();
        int upperBound = 26;
        int sizeGroup = (versionNumber <= 9 ? 1 : versionNumber <= 26 ? 2 : 3) - 1;
        // With sizeGroup 0 the search stays within versions 1..9, with 1 within 10..26, and
        // otherwise within 27..40.
        if (sizeGroup != 0) {
            if (sizeGroup != 1) {
                lowerBound = 27;
                upperBound = 40;
            } else {
                lowerBound = 10;
            }
        } else {
            upperBound = 9;
        }
        // The bit length is computed once, with the count widths of the starting version, and then
        // reused for every candidate version.
        int bitLength = calculateBitLength(version);
        // Grows to the first version that fits, then shrinks while a smaller one still fits.
        for (; versionNumber < upperBound && !o5.b_2.c(bitLength, com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber), ecLevel); versionNumber++) {}
        // If no version up to upperBound fits, the growing loop stops at upperBound without an
        // error. Shrinking then never goes below lowerBound.
        for (; versionNumber > lowerBound && o5.b_2.c(bitLength, com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber - 1), ecLevel); versionNumber--) {}
        secondary = com.google.zxing.qrcode.decoder.Version.getVersionForNumber(versionNumber);
    }
}
