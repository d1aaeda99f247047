/*
 * Builds, entirely in code, a panel of step controls. It has a plan-step button above a 3x3 grid
 * of X/Y arrows, height and rotation columns that each pair a step button with two arrows, and a
 * Cancel/Apply row. Each arrow gets click and touch listeners that carry four direction factors.
 * dispatchStep turns those factors into an onShift or onAdjust call, scaled by the step selected
 * for plan, height or rotation. showPopupMenu offers step labels as a single-choice menu, and
 * updateLabels shows the current steps. A repeating press is held in pendingPress and pressedView
 * and is cancelled when a menu opens, the view detaches or it stops being visible.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.example.bim_inspector.R;
import com.google.android.material.button.MaterialButton;

import kotlin.Pair;
import kotlin.Triple;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

import java.util.Iterator;
import java.util.List;

import scene.AdjustAction;
import scene.InitTask;

import app.ar3.ActionItem;
import app.ar3.ArrowClickListener;
import app.ar3.ControlsRepeatTask;
import app.ar3.PositionControlClickListener;
import app.ar3.PositionMenuListener;
import app.ar3.TouchDragListener;

public final class ARPositionControls extends LinearLayout {
    public static final int DEFAULT_INDEX;

    /**
     * Repeat task currently posted on handler. cancelPendingPress removes it from the queue and
     * sets this to null.
     */
    public ControlsRepeatTask pendingPress;

    /**
     * The view kept in the pressed state during that press. cancelPendingPress un-presses it and
     * forgets it.
     */
    public View pressedView;

    public boolean adjusting;

    /**
     * Indexes both shiftSteps and heightLabels, so it must stay within 0..2. planIndex follows the
     * same rule.
     */
    public int heightIndex;

    public int planIndex;

    /**
     * Default callbacks built from AdjustAction and InitTask until the setters replace them.
     * dispatchStep reads the fields on every step, so a replacement takes effect on the next
     * press.
     */
    public Function2 onAdjust = new AdjustAction(3);

    public Function2 onShift = new AdjustAction(3);

    public Function0 onCancel = new InitTask(3);

    /**
     * Bound to the main looper, so posted repeat tasks run on the UI thread.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Indexes rotationSteps and angleLabels (range 0..4). Starting at 1 gives a 0.05 step, shown
     * as 0,05°.
     */
    public int rotationIndex = 1;

    /**
     * Paired by index with heightLabels, so 0.01 is shown as 1 см. Plan shifts and height changes
     * both use these steps.
     */
    public final float[] shiftSteps = {0.01f, 0.1f, 1.0f};
    public final float[] rotationSteps = {0.01f, 0.05f, 0.1f, 1.0f, 5.0f};
    public final List<String> heightLabels = ArraysKt.asList(new String[]{"1 см", "10 см", "1 м"});
    public final List<String> angleLabels = ArraysKt.asList(new String[]{"0,01°", "0,05°", "0,1°", "1°", "5°"});
    public final MaterialButton heightButton;
    public final MaterialButton rotateButton;
    public final MaterialButton planButton;
    public final LinearLayout shiftGrid;
    public final LinearLayout rotatePanel;
    public final MaterialButton cancelButton;

    static {
        DEFAULT_INDEX = 0;
    }

    public ARPositionControls(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Created with empty text; the updateLabels call at the end of the constructor fills in
        // their captions.
        this.heightButton = createButton("");
        this.rotateButton = createButton("");
        this.planButton = createButton("");
        // 1 is VERTICAL, so the controls block sits above the action row.
        setOrientation(1);
        setPadding(dp(12), dp(12), dp(12), dp(12));
        setBackgroundResource(R.drawable.ar_panel_bg);
        // One listener class serves all three step buttons and Cancel, which are told apart by the
        // indices 0 to 3.
        this.heightButton.setOnClickListener(new PositionControlClickListener(this, 0));
        this.rotateButton.setOnClickListener(new PositionControlClickListener(this, 1));
        this.planButton.setOnClickListener(new PositionControlClickListener(this, 2));
        LinearLayout view = new LinearLayout(context);
        LinearLayout linearLayout = new LinearLayout(getContext());
        linearLayout.setOrientation(1);
        LinearLayout.LayoutParams planParams = new LinearLayout.LayoutParams(-1, dp(44));
        planParams.setMargins(dp(2), 0, dp(2), dp(4));
        linearLayout.addView(this.planButton, planParams);
        // 3x3 grid: arrows on the edges of the cross, a caption in the centre
        for (int row = 0; row < 3; row++) {
            LinearLayout rowLayout = new LinearLayout(linearLayout.getContext());
            for (int col = 0; col < 3; col++) {
                Pair cell = new Pair(row, col);
                Triple spec;
                // Only the four edge-centre cells get arrows. The corners and the centre become
                // filler text cells.
                if (cell.equals(new Pair(0, 1))) {
                    spec = new Triple(R.id.position_forward, R.drawable.ic_position_up, "По оси модели +Y");
                } else if (cell.equals(new Pair(1, 0))) {
                    spec = new Triple(R.id.position_shift_left, R.drawable.ic_position_arrow_left, "По оси модели −X");
                } else if (cell.equals(new Pair(1, 2))) {
                    spec = new Triple(R.id.position_shift_right, R.drawable.ic_position_arrow_right, "По оси модели +X");
                } else if (cell.equals(new Pair(2, 1))) {
                    spec = new Triple(R.id.position_back, R.drawable.ic_position_down, "По оси модели −Y");
                } else {
                    spec = null;
                }
                TextView shiftButton;
                if (spec != null) {
                    MaterialButton button = createButton("");
                    shiftButton = button;
                    shiftButton.setId(((Number) spec.getFirst()).intValue());
                    button.setIconResource(((Number) spec.getSecond()).intValue());
                    shiftButton.setContentDescription((CharSequence) spec.getThird());
                    button.setIconTint(ColorStateList.valueOf(-14671063));
                    button.setIconSize(dp(21));
                    button.setIconPadding(0);
                    button.setIconGravity(2);
                    // Direction comes from grid position as (col−1, 1−row). The top cell (0,1)
                    // gives (0, +1), the left cell (1,0) gives (−1, 0) and the bottom cell (2,1)
                    // gives (0, −1).
                    float shiftX = col - 1;
                    float shiftY = 1 - row;
                    // Grid arrows put their direction in the first two factors and zeros in the
                    // last two, and createButtonRow does the reverse. dispatchStep picks onShift
                    // or onAdjust by this same split.
                    shiftButton.setOnClickListener(new ArrowClickListener(shiftX, shiftY, 0.0f, 0.0f, this));
                    shiftButton.setOnTouchListener(new TouchDragListener(shiftX, shiftY, 0.0f, 0.0f, this));
                } else {
                    shiftButton = new TextView(getContext());
                    shiftButton.setTextSize(11.0f);
                    shiftButton.setTextColor(-9997955);
                    shiftButton.setGravity(17);
                    shiftButton.setPadding(0, dp(10), 0, dp(7));
                    if (row == 1 && col == 1) {
                        shiftButton.setText("X / Y");
                    }
                    // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO, so screen readers skip the filler cells
                    // and the X / Y caption.
                    shiftButton.setImportantForAccessibility(2);
                }
                // Zero width with weight 1 splits each row equally among its three cells.
                LinearLayout.LayoutParams cellParams = new LinearLayout.LayoutParams(0, dp(44), 1.0f);
                cellParams.setMargins(dp(2), dp(2), dp(2), dp(2));
                rowLayout.addView(shiftButton, cellParams);
            }
            linearLayout.addView(rowLayout);
        }
        this.shiftGrid = linearLayout;
        // The grid has a fixed 144 dp width, and the height/rotation column takes the remaining
        // width through weight 1.
        view.addView(this.shiftGrid, new LinearLayout.LayoutParams(dp(144), -2));
        LinearLayout lateral = new LinearLayout(context);
        lateral.setOrientation(1);
        // Height arrows carry −1 and +1 in the height slot, and rotation arrows carry −1 and +1 in
        // the yaw slot. The other slot stays 0.
        lateral.addView(createButtonRow(this.heightButton, R.drawable.ic_position_down, "Опустить", -1.0f, 0.0f, R.id.position_down, R.drawable.ic_position_up, "Поднять", 1.0f, 0.0f, R.id.position_up));
        this.rotatePanel = createButtonRow(this.rotateButton, R.drawable.ic_position_rotate_left, "Повернуть влево", 0.0f, -1.0f, R.id.position_left, R.drawable.ic_position_rotate_right, "Повернуть вправо", 0.0f, 1.0f, R.id.position_right);
        lateral.addView(this.rotatePanel);
        view.addView(lateral, new LinearLayout.LayoutParams(0, -2, 1.0f));
        addView(view);
        LinearLayout actionRow = new LinearLayout(context);
        MaterialButton wide = createButton("Отмена");
        wide.setOnClickListener(new PositionControlClickListener(this, 3));
        this.cancelButton = wide;
        // Cancel has weight 1 and Apply has weight 1.2, so Apply gets 1.2/2.2 (about 55%) of the
        // row width left after margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1.0f);
        params.rightMargin = dp(8);
        actionRow.addView(this.cancelButton, params);
        MaterialButton apply = createButton("Применить");
        apply.setId(R.id.btn_place);
        apply.setIconResource(R.drawable.ic_inspector_check);
        apply.setIconGravity(2);
        apply.setIconTint(ColorStateList.valueOf(-14671063));
        apply.setIconSize(dp(18));
        apply.setBackgroundTintList(ColorStateList.valueOf(-723465));
        apply.setTextColor(-14671063);
        actionRow.addView(apply, new LinearLayout.LayoutParams(0, dp(48), 1.2f));
        LinearLayout.LayoutParams actionParams = new LinearLayout.LayoutParams(-1, -2);
        actionParams.topMargin = dp(10);
        addView(actionRow, actionParams);
        updateLabels();
    }

    /**
     * Plan directions go to onShift with the plan step; otherwise the height and
     * rotation directions go to onAdjust with their own steps.
     */
    public static final void dispatchStep(float planDelta, float rotationDelta, float directionX, float directionY, ARPositionControls controls) {
        float[] shiftSteps = controls.shiftSteps;
        // Both plan factors are zero only for height and rotation arrows. Example: directionX 0,
        // directionY 1 and rotationIndex 1 give onAdjust(0.0, 0.05).
        if (planDelta == 0.0f && rotationDelta == 0.0f) {
            controls.onAdjust.invoke(directionX * shiftSteps[controls.heightIndex], directionY * controls.rotationSteps[controls.rotationIndex]);
            return;
        }
        // Both values are scaled by shiftSteps[planIndex]. Example: planDelta −1, rotationDelta 0
        // and planIndex 1 give onShift(−0.1, 0.0).
        controls.onShift.invoke(planDelta * shiftSteps[controls.planIndex], rotationDelta * shiftSteps[controls.planIndex]);
    }

    /**
     * Shared styling for every button in the panel: no caps, no insets and no elevation. A null
     * state list animator stops the press from animating elevation.
     */
    public final MaterialButton createButton(String text) {
        MaterialButton materialButton = new MaterialButton(getContext(), null);
        materialButton.setText(text);
        materialButton.setAllCaps(false);
        materialButton.setLetterSpacing(0.0f);
        materialButton.setTextSize(13.0f);
        materialButton.setMinWidth(0);
        materialButton.setMinimumWidth(0);
        materialButton.setInsetTop(0);
        materialButton.setInsetBottom(0);
        materialButton.setCornerRadius(dp(12));
        materialButton.setStateListAnimator(null);
        materialButton.setElevation(0.0f);
        materialButton.setPadding(dp(6), 0, dp(6), 0);
        materialButton.setBackgroundTintList(ColorStateList.valueOf(-1711276033));
        materialButton.setTextColor(-14671063);
        return materialButton;
    }

    public final void showPopupMenu(View anchor, List<String> labels, int selectedIndex, Function1 onSelected) {
        // Stops any repeating press first, so steps don't keep firing behind the open menu.
        cancelPendingPress();
        PopupMenu popupMenu = new PopupMenu(getContext(), anchor);
        Iterator<String> iterator = labels.iterator();
        int labelPosition = 0;
        while (iterator.hasNext()) {
            String label = iterator.next();
            int nextPosition = labelPosition + 1;
            // Overflow guard: the position wrapping to a negative value throws instead of creating
            // a negative item id.
            if (labelPosition < 0) {
                CollectionsKt.throwIndexOverflow();
                throw null;
            }
            // Each item's id and order equal its position in labels, so a clicked item's id is its
            // index; for example, the third label gets id 2.
            MenuItem menuItem = popupMenu.getMenu().add(0, labelPosition, labelPosition, label);
            menuItem.setCheckable(true);
            menuItem.setChecked(selectedIndex == labelPosition);
            labelPosition = nextPosition;
        }
        // An exclusive checkable group means only one item shows as checked, radio-style.
        popupMenu.getMenu().setGroupCheckable(0, true, true);
        popupMenu.setOnMenuItemClickListener(new PositionMenuListener(onSelected, this));
        popupMenu.show();
    }

    /**
     * The cast truncates toward zero. At density 2.75, dp(12) is 33 and dp(44) is 121.
     */
    public final int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * Stacks the given step button above a row of two equal-width arrow buttons and returns that
     * column. Each arrow's height and yaw factors go into the last two listener slots.
     */
    public final LinearLayout createButtonRow(TextView wide, int leftIcon, String leftDescription, float leftHeightFactor, float leftYawFactor, int leftId, int rightIcon, String rightDescription, float rightHeightFactor, float rightYawFactor, int rightId) {
        LinearLayout buttonRow = new LinearLayout(getContext());
        buttonRow.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(-1, dp(44));
        layoutParams.setMargins(dp(3), 0, dp(3), dp(4));
        buttonRow.addView(wide, layoutParams);
        LinearLayout row = new LinearLayout(buttonRow.getContext());
        List<ActionItem> actions = ArraysKt.asList(new ActionItem[]{new ActionItem(leftIcon, leftDescription, leftHeightFactor, leftYawFactor, leftId), new ActionItem(rightIcon, rightDescription, rightHeightFactor, rightYawFactor, rightId)});
        for (ActionItem action : actions) {
            MaterialButton actionButton = createButton("");
            actionButton.setId(action.id);
            actionButton.setContentDescription(action.name);
            actionButton.setIconResource(action.icon);
            actionButton.setIconTint(ColorStateList.valueOf(-14671063));
            actionButton.setIconSize(dp(22));
            actionButton.setIconPadding(0);
            actionButton.setIconGravity(2);
            actionButton.setOnClickListener(new ArrowClickListener(0.0f, 0.0f, action.height, action.yaw, this));
            actionButton.setOnTouchListener(new TouchDragListener(0.0f, 0.0f, action.height, action.yaw, this));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, dp(48), 1.0f);
            buttonParams.setMargins(dp(3), 0, dp(3), 0);
            row.addView(actionButton, buttonParams);
        }
        buttonRow.addView(row);
        return buttonRow;
    }

    /**
     * Each step checks for null, so the method may be called with nothing pending. removeCallbacks
     * stops a repeat that is already posted from firing again.
     */
    public final void cancelPendingPress() {
        ControlsRepeatTask controlsRepeatTask = this.pendingPress;
        if (controlsRepeatTask != null) {
            this.handler.removeCallbacks(controlsRepeatTask);
        }
        this.pendingPress = null;
        View view = this.pressedView;
        if (view != null) {
            view.setPressed(false);
        }
        this.pressedView = null;
    }

    public final void updateLabels() {
        List<MaterialButton> allButtons = CollectionsKt.listOf(new MaterialButton[]{this.heightButton, this.rotateButton, this.planButton});
        this.heightButton.setText("Высота · " + this.heightLabels.get(this.heightIndex));
        this.rotateButton.setText("Поворот · " + this.angleLabels.get(this.rotationIndex));
        // Plan uses heightLabels because plan steps also come from shiftSteps. For example,
        // planIndex 2 shows "План · 1 м". An index outside its label list makes get throw.
        this.planButton.setText("План · " + this.heightLabels.get(this.planIndex));
        for (MaterialButton it : allButtons) {
            it.setTextSize(11.0f);
            // The content description is the new caption plus a hint to tap it and choose a step.
            it.setContentDescription(it.getText() + ". Нажмите, чтобы выбрать шаг");
        }
    }

    public final Function2 getOnAdjust() {
        return this.onAdjust;
    }

    public final Function0 getOnCancel() {
        return this.onCancel;
    }

    public final Function2 getOnShift() {
        return this.onShift;
    }

    @Override
    public final void onDetachedFromWindow() {
        // Cancelled before the superclass detaches, so no queued repeat runs against a detached
        // view.
        cancelPendingPress();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // 0 is VISIBLE. INVISIBLE or GONE stops the repeat, including when the change is on an
        // ancestor passed as changedView.
        if (visibility != 0) {
            cancelPendingPress();
        }
    }

    public final void setOnAdjust(Function2 action) {
        this.onAdjust = action;
    }

    public final void setOnCancel(Function0 valueProvider) {
        this.onCancel = valueProvider;
    }

    public final void setOnShift(Function2 action) {
        this.onShift = action;
    }
}
