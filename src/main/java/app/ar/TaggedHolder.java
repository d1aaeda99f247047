/*
 * Bundles several unrelated tools into one class that holds three untyped slots. The `kind` field
 * records which constructor built the holder, and that decides what the slots hold. The tools are
 * a box tree for spatial queries (kind 13); Data Matrix module extraction and reading (kind 16);
 * byte-to-text accumulation with charset switching (kind 11); ConstraintLayout measuring and
 * layout (kind 2); lifecycle event dispatch (kind 1); pose stability tracking (kind 10);
 * styled-attribute reads (kind 8); and an AR settings panel (kind 12). Methods cast the slots
 * without checking `kind`, so each method only works on a holder built by the matching
 * constructor.
 */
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
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.common.BitArray;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.CharacterSetECI;
import com.google.zxing.datamatrix.decoder.Version;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.decoder.Mode;



import app.util.AppHelpers;
import app.license.LicenseManager;
import app.viewer.DemoItemClickListener;
import scene.SceneState;
import scene.PlacementMode;
import app.ar3.ArPanel;
import app.ar3.ArSessionHelper;
import app.ar3.SlotPair;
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

public final class TaggedHolder {
    /**
     * Holds the first working object for the holder's kind, for example the bounds array (13), the
     * extracted bit matrix (16), the pending StringBuilder (11), the tracker map (10), the Context
     * (8) or the activity (12).
     */
    public Object primary;
    /**
     * Holds the second working object, for example the box order (13), the read-marks matrix (16),
     * the decoded result (11), the reused Measure (2), the TypedArray (8) or the status text (10).
     */
    public Object secondary;
    /**
     * Holds the third working object, for example the tree root (13), the Version (16), the
     * current Charset (11), the root container (2), the pending lifecycle runnable (1) or the
     * placement mode (10).
     */
    public Object tertiary;

    public static TaggedHolder instance;
    /**
     * Set by each constructor: 1 lifecycle, 2 constraint measuring, 8 attributes, 11 text, 12
     * panel, 13 box tree, 16 Data Matrix; the generic constructors take any value from the caller.
     */
    public int kind;

    /**
     * Stores the three slots exactly as given, so a caller can assemble a holder of any kind,
     * including the content-info form read by getContentUri, getDescription and getLinkUri.
     */
    public TaggedHolder(Object primary, Object secondary, Object third, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = third;
    }


    /**
     * Builds a kind 8 holder over a TypedArray read with defStyleAttr set to defStyle and no
     * default style resource. Release it with recycleAttributes once all reads are done.
     */
    public static TaggedHolder fromStyledAttributes(Context context, AttributeSet attrs, int[] styleableAttrs, int defStyle) {
        return new TaggedHolder(context, context.obtainStyledAttributes(attrs, styleableAttrs, defStyle, 0));
    }

    // Walks the box tree and reports every box that lies at or below the limit on the first axis
    // and overlaps the square of the given radius around (centerB, centerC) on the other two axes.
    // Tree nodes are SlotPairs: left/right hold the min/max corners, startIndex/endIndex the box
    // range, and cachedTexture/cachedBuffer the two child nodes (null on a leaf).
    public static final void collectOverlapping(int axis, float limit, int axisB, float centerB, float radius, int axisC,
            float centerC, TaggedHolder tree, Function1 consumer, SlotPair node) {
        // Prunes the whole node when even its smallest first-axis minimum lies past the limit,
        // because then no box inside can start at or below it.
        float[] mins = (float[]) node.left;
        if (!(mins[axis] > limit)) {
            float minB = mins[axisB];
            // The query square is closed: a box whose edge exactly touches centre ± radius still
            // counts as overlapping.
            float upperB = centerB + radius;
            if (!(minB > upperB)) {
                float[] maxs = (float[]) node.right;
                float maxB = maxs[axisB];
                float lowerB = centerB - radius;
                if (!(maxB < lowerB)) {
                    float minC = mins[axisC];
                    float upperC = centerC + radius;
                    if (!(minC > upperC)) {
                        float maxC = maxs[axisC];
                        float lowerC = centerC - radius;
                        if (!(maxC < lowerC)) {
                            // buildTree always sets both children together, so a non-null left
                            // child means an inner node and the right child must exist as well.
                            SlotPair left = (SlotPair) node.cachedTexture;
                            if (left != null) {
                                collectOverlapping(axis, limit, axisB, centerB, radius, axisC, centerC, tree, consumer, left);
                                SlotPair right = (SlotPair) node.cachedBuffer;
                                Intrinsics.checkNotNull(right);
                                collectOverlapping(axis, limit, axisB, centerB, radius, axisC, centerC, tree, consumer, right);
                                // Inner nodes keep no boxes of their own, so nothing more is done
                                // here once both children have been searched.
                                return;
                            }
                            int index = node.startIndex;
                            int end = node.endIndex;
                            for (; index < end; index++) {
                                // A leaf's index range points into the order array that buildTree
                                // permuted, not directly into the boxes, so the box number has to
                                // be looked up.
                                int boxIndex = ((int[]) tree.secondary)[index];
                                // Each box takes six floats, with the minimum corner first and the
                                // maximum corner after it; box 2, for example, uses bounds[12..14]
                                // as min and bounds[15..17] as max.
                                int base = boxIndex * 6;
                                float[] bounds = (float[]) tree.primary;
                                // The first axis is tested only for min ≤ limit and has no lower
                                // bound, so the query is a half-space on that axis crossed with
                                // the square on the other two.
                                if (bounds[base + axis] <= limit && bounds[base + axisB] <= upperB) {
                                    int maxBase = base + 3;
                                    if (bounds[maxBase + axisB] >= lowerB && bounds[base + axisC] <= upperC
                                            && bounds[maxBase + axisC] >= lowerC) {
                                        // The consumer receives the box index boxed as an Integer,
                                        // once for each matching box.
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
     * Reads numBits bits from start, most significant first. For example, bits set at start and
     * start + 2 with numBits 3 give 0b101 = 5.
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
                // Index 2 is the middle of the five positions, the single one required to be set.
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
        // Cleared because the Measure is shared between widgets; only the measurer may set it
        // again for this widget.
        measure.measuredNeedsSolverPass = false;
        measure.measureStrategy = strategy;
        final boolean horizontalMatch = measure.horizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        final boolean verticalMatch = measure.verticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_CONSTRAINT;
        // A ratio only matters in a direction that is MATCH_CONSTRAINT; mDimensionRatio of zero or
        // below means no ratio.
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
        // The measurer reads the behaviours and dimensions above and writes the measured size,
        // baseline flag and baseline distance back into the same Measure.
        measurer.measure(widget, measure);
        widget.setWidth(measure.measuredWidth);
        widget.setHeight(measure.measuredHeight);
        widget.setHasBaseline(measure.measuredHasBaseline);
        widget.setBaselineDistance(measure.measuredBaseline);
        measure.measureStrategy = BasicMeasure.Measure.SELF_DIMENSIONS;
        // Reports whether the measurer asked for another solver pass on this widget.
        return measure.measuredNeedsSolverPass;
    }

    /**
     * Resets trackers that hold a pose but were last seen 1601 ms or more ago, or whose lastSeen
     * is later than now. For example, lastSeen 1000 survives now 2600 (age 1600) and is reset at
     * now 2601. Reset trackers stay in the map. The 1601 bound matches the continuation window in
     * updatePose.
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

    public void scheduleObserver(final Lifecycle.Event event) {
        // Any event still waiting from the previous call runs inline first, so events reach the
        // registry in the order they were scheduled.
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
     * x is the row and y is the column. Out-of-range coordinates wrap the way Data Matrix
     * placement requires. A negative row adds numRows and shifts the column by 4 - ((numRows + 4)
     * & 7). For example, numRows 12 gives (16 & 7) = 0, a shift of 4, while numRows 10 gives 14 &
     * 7 = 6, a shift of -2. Negative columns wrap the same way with the axes swapped.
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
        // A row can reach numRows again after the column wrap moved it, so it is folded back once
        // more.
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
        // Bit order, high to low: row-2 at columns -2 and -1, row-1 at columns -2, -1 and 0, then
        // row at columns -2, -1 and 0. If only the first probe is set the result is 128; if only
        // the last is set it is 1.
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
     * After this call the TypedArray must not be read again, so getColorStateListAttr,
     * getDrawableAttr, getCachedDrawable and getFont all have to run before it.
     */
    public void recycleAttributes() {
        ((TypedArray) this.secondary).recycle();
    }

    /**
     * Returns a kind 10 holder to the state its constructor gave it, dropping every tracker rather
     * than resetting each one.
     */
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
        // Layout runs on the root stored by the kind 2 constructor, not necessarily on the
        // container resized above.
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
        // Marks the container's dependency graph as out of date so the next layout rebuilds it.
        container.invalidateGraph();
    }

    public ClipDescription getDescription() {
        return (ClipDescription) this.secondary;
    }

    /**
     * Has no wrapped platform object, so it returns null whatever the slots hold.
     */
    public Object getInputContentInfo() {
        return null;
    }

    /**
     * The three content-info getters read the slots filled by the four-argument constructor:
     * primary is the content Uri, secondary the description and tertiary the link Uri.
     */
    public Uri getContentUri() {
        return (Uri) this.primary;
    }

    public void requestPermission() {
    }

    public Uri getLinkUri() {
        return (Uri) this.tertiary;
    }

    /**
     * Tracks, for each reference, whether its pose has stayed steady long enough while the camera
     * moved around it, and returns true once it has. Per-reference SceneState objects live in the
     * map in primary. Every call leaves the latest mode in tertiary and a status text in
     * secondary.
     */
    public boolean updatePose(final String reference, final float[] pose, final float[] cameraPose, final long timestamp, final int required) {
        Intrinsics.checkNotNullParameter(reference, "reference");
        final HashMap trackers = (HashMap) this.primary;
        Object existing = trackers.get(reference);
        // A reference seen for the first time gets a fresh tracker that stays in the map, even if
        // the arguments then fail the checks below.
        if (existing == null) {
            existing = new SceneState();
            trackers.put(reference, existing);
        }
        final SceneState tracker = (SceneState) existing;
        final ArrayList markers = tracker.markers;
        // required must be 4 to 8; any other value throws IllegalArgumentException after the
        // tracker has already been added.
        if (4 > required || required >= 9) {
            throw new IllegalArgumentException("Failed requirement.");
        }
        final int length = pose.length;
        PlacementMode mode = PlacementMode.UNSTABLE;
        boolean stable;
        // The labelled blocks select the outcome: `break invalid` resets the tracker and reports
        // an invalid pose, `break notStable` returns false while keeping progress, and `break
        // done` returns true.
        done: {
            notStable: {
                invalid: {
                    if (length == 16) {
                        for (float value : pose) {
                            // This test is false for NaN and both infinities, so any non-finite
                            // entry sends the pose to the invalid path.
                            if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                                break invalid;
                            }
                        }
                        // Translation is read from indices 12..14, which makes the matrix
                        // column-major, so pose[5] is the y part of the local y axis. Requiring it
                        // above cos 3° (about 0.9986) keeps the pose within about 3 degrees of
                        // upright. A failure here, or a camera pose that is not 16 long, falls
                        // through to the invalid path.
                        if (pose[5] > Math.cos(Math.toRadians(3.0)) && cameraPose.length == 16) {
                            for (float value : cameraPose) {
                                if (!(Math.abs(value) <= Float.MAX_VALUE)) {
                                    break invalid;
                                }
                            }
                            final float[] previousPose = tracker.pose;
                            float shift;
                            if (previousPose != null) {
                                // The anchor is the camera position saved at the last restart;
                                // before one exists, the current camera position is used instead.
                                float[] anchorPosition = tracker.matrix;
                                if (anchorPosition == null) {
                                    anchorPosition = ArraysKt.copyOfRange(cameraPose, 12, 15);
                                }
                                // Maps the anchor into the previous pose's local frame, then back
                                // out through the current pose. The distance between that point
                                // and the anchor measures how far the pose moved near the viewer.
                                shift = AppHelpers.distance3(AppHelpers.transformPoint(pose, AppHelpers.transformPoint(AppHelpers.invertTransform(previousPose), anchorPosition)), anchorPosition);
                            } else {
                                shift = 0.0F;
                            }
                            float turn;
                            if (previousPose != null) {
                                // Heading change wrapped into [-pi, pi].
                                double delta = (float) Math.atan2(previousPose[8], previousPose[10]) - (float) Math.atan2(pose[8], pose[10]);
                                turn = Math.abs((float) Math.atan2((float) Math.sin(delta), (float) Math.cos(delta)));
                            } else {
                                turn = 0.0F;
                            }
                            final long gap = timestamp - tracker.lastSeen;
                            // The first pose for a tracker never counts as moved; after that, a
                            // shift above 0.06 or a turn above 1.5 degrees does.
                            final boolean moved = previousPose != null && (shift > 0.06F || turn > Math.toRadians(1.5));
                            restart: {
                                if (previousPose != null) {
                                    final long sinceLast = timestamp - tracker.lastSeen;
                                    // A run continues only when 1 to 1600 ms have passed and the
                                    // pose did not move. A repeated timestamp (gap 0), a clock
                                    // that went backwards, or a longer pause all restart it.
                                    if (1L <= sinceLast && sinceLast < 1601L && !moved) {
                                        break restart;
                                    }
                                }
                                // The pose is copied so the caller can reuse its array; the run's
                                // start time, counter, required frames, markers and camera travel
                                // all start over.
                                final float[] copy = Arrays.copyOf(pose, pose.length);
                                Intrinsics.checkNotNullExpressionValue(copy, "copyOf(...)");
                                tracker.pose = copy;
                                tracker.matrix = ArraysKt.copyOfRange(cameraPose, 12, 15);
                                tracker.startTime = timestamp;
                                tracker.count = 0;
                                // Reset to 4 and then raised to required just below, so maxCount
                                // is the largest required value seen during this run.
                                tracker.maxCount = 4;
                                markers.clear();
                                tracker.threshold = 0.0F;
                            }
                            tracker.lastSeen = timestamp;
                            tracker.count++;
                            tracker.maxCount = Math.max(tracker.maxCount, required);
                            // Once camera travel reaches 0.1 it stays there until the next
                            // restart, and markers are no longer collected.
                            if (tracker.threshold < 0.1F) {
                                final float[] cameraPosition = ArraysKt.copyOfRange(cameraPose, 12, 15);
                                final Iterator iterator = markers.iterator();
                                Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                                while (iterator.hasNext()) {
                                    final Object next = iterator.next();
                                    Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                                    final float[] marker = (float[]) next;
                                    final float movement = tracker.threshold;
                                    // Travel is the largest distance from any earlier camera
                                    // position in the run to the current one. For example, markers
                                    // at x 0 and 0.05 with the camera now at x 0.12 give 0.12,
                                    // which clears the markers.
                                    final float dx = marker[0] - cameraPosition[0];
                                    final float dy = marker[1] - cameraPosition[1];
                                    final float dz = marker[2] - cameraPosition[2];
                                    tracker.threshold = Math.max(movement, (float) Math.sqrt(dz * dz + (dy * dy + dx * dx)));
                                }
                                if (tracker.threshold >= 0.1F) {
                                    markers.clear();
                                } else {
                                    // The current position is added after the comparison, so the
                                    // first frame of a run always measures zero travel.
                                    markers.add(cameraPosition);
                                }
                            }
                            // UNSTABLE when moved, MOVE while the camera has travelled less than
                            // 0.1, and CONFIRMING after that.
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
                            // Stability needs three things: at least maxCount frames, at least
                            // 1000 ms since the run started, and enough camera travel. For
                            // example, with required 6 and a frame every 200 ms, the sixth frame
                            // comes at 1000 ms and passes if travel has reached 0.1.
                            if (tracker.count >= tracker.maxCount && timestamp - tracker.startTime >= 1000L && tracker.threshold >= 0.1F) {
                                stable = true;
                                break done;
                            }
                            break notStable;
                        }
                    }
                }
                // Reached for a wrong-length or non-finite pose, a tilted pose, or a bad camera
                // pose; mode stays UNSTABLE.
                tracker.reset();
                tracker.name = "invalid pose or camera";
                tracker.mode = mode;
            }
            stable = false;
        }
        this.tertiary = tracker.mode;
        // Only the first 8 characters of the reference go into the status text.
        this.secondary = "reference=" + StringsKt.take(reference, 8) + " " + tracker.name;
        return stable;
    }

    /**
     * Builds one settings row containing a title, a subtitle and a switch, adds it to parent and
     * returns its controller. The Context comes from the kind 12 panel layout, so the holder must
     * be built by the activity constructor.
     */
    public CheckRowController createSwitchRow(final LinearLayout parent, final String title, final String subtitle, final boolean checked, final boolean locked, final boolean proFeature, final boolean indented, final Function1 onToggle) {
        final Context context = ((LinearLayout) this.tertiary).getContext();
        final LinearLayout row = new LinearLayout(context);
        // 16 is Gravity.CENTER_VERTICAL, which centres the texts and the switch vertically in the
        // row.
        row.setGravity(16);
        row.setPadding(this.dpToPx(indented ? 24 : 12), this.dpToPx(12), this.dpToPx(8), this.dpToPx(12));
        row.setMinimumHeight(this.dpToPx(56));
        final LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(1);
        final TextView titleView = new TextView(context);
        CharSequence text;
        // The PRO badge shows only for a locked pro feature when the license reports no pro
        // access.
        if (proFeature && locked) {
            Intrinsics.checkNotNull(context);
            if (!new LicenseManager(context).getLicenseStatus().getHasProAccess()) {
                final SpannableString badged = new SpannableString(title.concat("  PRO"));
                text = badged;
                // The span covers the trailing three characters; for example "Grid" becomes "Grid
                // PRO" (length 9) with the span on 6..9, and 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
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
        // Width 0 with weight 1 lets the text column take all the space the switch leaves; -2 is
        // WRAP_CONTENT.
        row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1.0f));
        final SwitchMaterial toggle = new SwitchMaterial(context);
        toggle.setContentDescription(title);
        row.addView(toggle);
        final CheckRowController checkRowController = new CheckRowController(row, toggle, texts, locked);
        // The initial state is applied before the change listener is attached, so setting it
        // cannot trigger onToggle.
        checkRowController.updateState(checked, true);
        toggle.setOnCheckedChangeListener(new ToggleChangeListener(locked, checkRowController, onToggle));
        // A locked row sends taps to DemoItemClickListener, while an unlocked row flips the
        // switch, which then goes through the change listener.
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
     * Truncates toward zero; at density 2.75, 12 dp gives 33 px and 20 dp gives 55 px.
     */
    public int dpToPx(final int dp) {
        return (int)(dp * ((ARPlacementActivity) this.primary).getResources().getDisplayMetrics().density);
    }

    /**
     * Keeps only the low 8 bits so each char stands for exactly one byte. For example, 0x1E9 is
     * stored as 0xE9, which flushCharBuffer later turns back into that byte.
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
        // Bytes appended after this call are decoded with the new charset at the next flush.
        this.tertiary = Charset.forName(eci.name());
    }

    // Splits the boxes at the middle of their widest axis until a node holds 32 boxes or fewer.
    public SlotPair buildTree(int start, int end) {
        int[] order = (int[]) this.secondary;
        float[] bounds = (float[]) this.primary;
        // The bounds start inverted so the first box replaces them. An empty range keeps them
        // infinite and still returns a leaf, since 0 ≤ 32.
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
        SlotPair node = new SlotPair(min, max, start, end);
        if (end - start <= 32) {
            return node;
        }
        // Chooses the axis with the largest extent; because the comparison is strict, ties keep
        // the lower axis.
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
                if (Float.compare(widest, extent) < 0) {
                    splitAxis = candidate;
                    widest = extent;
                }
            } while (axes.hasNext());
        }
        // Partitions the range in place, moving boxes whose centre lies below the middle to the
        // front, so split ends up as the first index on the upper side.
        float middle = (min[splitAxis] + max[splitAxis]) / 2;
        int index = start;
        int split = index;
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
        // If every centre fell on one side, for example 40 boxes sharing one centre, the range is
        // cut at its index midpoint (start + 20) so the recursion still shrinks.
        if (split == start || split == end) {
            split = (start + end) / 2;
        }
        // Children go into the two node fields that collectOverlapping reads as left and right.
        node.cachedTexture = buildTree(start, split);
        node.cachedBuffer = buildTree(split, end);
        return node;
    }

    /**
     * Moves pending characters from primary into the result in secondary, which stays null until
     * the first flush that has content.
     */
    public void flushCharBuffer() {
        // Under ISO-8859-1 the pending chars already are the text, so they are appended as they
        // are; the first time, the pending builder itself becomes the result.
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
            // Under any other charset the chars go back to their bytes through ISO-8859-1 and are
            // then decoded. For example, UTF-8 bytes 0xC3 0xA9 stored as two chars become the
            // single character é.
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

    /**
     * Unlike the colour getter, a resource id returns whatever AppCompatResources gives, null
     * included, with no fallback to the TypedArray.
     */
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
     * Returns null when the attribute holds no resource; the lookup runs while holding the shared
     * manager's lock.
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
        // No hasValue check is made: a missing attribute reads as id 0 and the method returns
        // null.
        final int resourceId = ((TypedArray) this.secondary).getResourceId(index, 0);
        final Typeface typeface = null;
        Typeface result = typeface;
        if (resourceId != 0) {
            // One TypedValue is allocated on first use and reused for every later font lookup on
            // this holder.
            if (((TypedValue) this.tertiary) == null) {
                this.tertiary = new TypedValue();
            }
            final Context context = (Context) this.primary;
            final TypedValue typedValue = (TypedValue) this.tertiary;
            result = typeface;
            // A restricted context gets null without any attempt to load the font.
            if (!context.isRestricted()) {
                result = ResourcesCompat.getFont(context, resourceId, typedValue, style, callback);
            }
        }
        return result;
    }

    /**
     * Returns a copy taken while holding the list's lock, so callers can iterate it while the list
     * changes. An empty list returns the shared immutable Collections.EMPTY_LIST, which callers
     * must not modify.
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
     * Builds the kind 12 settings panel: a vertical layout holding a title and a hint, kept in
     * tertiary so createSwitchRow can take its Context. The activity is stored first because
     * dpToPx reads it.
     */
    public TaggedHolder(ARPlacementActivity activity) {
        kind = 12;
        this.primary = activity;
        secondary = new ArPanel(activity, 56);
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(1);
        layout.setPadding(dpToPx(20), dpToPx(20), dpToPx(20), dpToPx(24));
        // 0 is a fully transparent colour, so the panel shows whatever lies behind it.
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

    /**
     * Builds the kind 1 holder used by scheduleObserver. The no-argument Handler binds to the
     * calling thread's Looper, so this must run on a thread that has one, and events are
     * dispatched there.
     */
    public TaggedHolder(LifecycleOwner owner) {
        kind = 1;
        primary = new LifecycleRegistry(owner);
        secondary = new Handler();
    }

    /**
     * Kind 10 gives the empty tracker state that updatePose and reset use. Kind 11 matches the
     * capacity constructor with the default capacity, kind 15 leaves every slot null, and any
     * other kind gets an empty list and an empty map.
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
                            // Each data region is surrounded by two alignment modules per axis.
                            // For example, a 32×32 symbol with 14×14 regions has 32 / 14 = 2
                            // regions each way, which yields a 28×28 extracted matrix.
                            int regionsDown = symbolRows / regionRows;
                            int regionsAcross = symbolColumns / regionColumns;
                            BitMatrix extracted = new BitMatrix(regionsAcross * regionColumns, regionsDown * regionRows);
                            // Copies the data regions without their alignment patterns.
                            for (int regionRow = 0; regionRow < regionsDown; regionRow++) {
                                int rowOffset = regionRow * regionRows;
                                for (int regionColumn = 0; regionColumn < regionsAcross; regionColumn++) {
                                    int columnOffset = regionColumn * regionColumns;
                                    for (int row = 0; row < regionRows; row++) {
                                        // Skips the alignment border: with 14-row regions, region
                                        // row 1 starts at source row 16 + 1 = 17.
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
                            // A blank matrix of the same size that probeBit fills in to mark which
                            // modules have been read.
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

    public TaggedHolder(int capacity) {
        kind = 11;
        tertiary = StandardCharsets.ISO_8859_1;
        // Kind 11 with the given initial capacity for pending bytes; decoding starts in ISO-8859-1
        // until setEciCharset changes it.
        primary = new StringBuilder(capacity);
    }

    public TaggedHolder(float[] bounds) {
        kind = 13;
        this.primary = bounds;
        // Six floats per box; integer division drops any trailing floats that do not make up a
        // whole box.
        int count = bounds.length / 6;
        int[] order = new int[count];
        for (int index = 0; index < count; index++) {
            order[index] = index;
        }
        secondary = order;
        // The tree is built last because buildTree reads both the bounds and the order set above,
        // and permutes the order array in place.
        tertiary = buildTree(0, count);
    }

    public TaggedHolder(Context context, TypedArray attributes) {
        // Kind 8: the Context is used for resource lookups and the TypedArray for attribute
        // values.
        kind = 8;
        this.primary = context;
        secondary = attributes;
    }

    public TaggedHolder(ConstraintWidgetContainer root) {
        kind = 2;
        primary = new ArrayList<>();
        // One Measure reused for every widget by measureConstraints; the list is filled by
        // collectSpecialBlocks and the root is laid out by layoutChild.
        secondary = new BasicMeasure.Measure();
        tertiary = root;
    }

}
