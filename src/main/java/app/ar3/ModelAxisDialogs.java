/*
 * Builds the model-orientation dialog and the PRO-feature prompt, turns a GlbModel into per-mesh
 * triangle lists with bounds, picks a MaterialType from element metadata by keywords, and
 * refreshes ARCore depth evidence for one frame. In the orientation dialog, small builder helpers
 * create buttons that share three Ref holders: the working axes, the last-change text and a
 * refresh action. The refresh action is stored only after every view exists and runs once before
 * the dialog is shown. Depth state lives in the caller's DepthEvidence, which keeps the last
 * timestamps between calls.
 */
package app.ar3;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.Image;
import android.net.Uri;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.bim_inspector.ElementMetadata;
import com.example.bim_inspector.R;
import com.google.android.material.button.MaterialButton;
import com.google.ar.core.Camera;
import com.google.ar.core.Frame;
import com.google.ar.core.TrackingState;
import com.google.ar.core.exceptions.NotYetAvailableException;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDialog;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import app.license.LicenseManager;
import app.util.AppHelpers;
import app.viewer.AxisOptions;
import app.viewer.ActionClickListener;
import app.viewer.DragCommand;
import app.viewer.GlbMesh;
import app.viewer.GlbModel;
import app.viewer.ModelEntry;
import app.viewer.ResetClickListener;
import app.viewer.SheetDragListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.IntIterator;
import kotlin.collections.SetsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;
import kotlin.ranges.IntProgression;
import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.text.StringsKt;

public final class ModelAxisDialogs {
    /**
     * Rounds to three decimals in the device's default locale, so the separator follows it:
     * 1.23456f gives "1.235" in an English locale and "1,235" in a Russian one.
     */
    public static final String formatThreeDecimals(float value) {
        return String.format(Locale.getDefault(), "%.3f", Arrays.copyOf(new Object[]{Float.valueOf(value)}, 1));
    }

    /**
     * Builds and shows the orientation dialog for modelEntry. Four rotation buttons and two rows
     * of axis buttons edit a shared axes holder, and after each change the refresh action redraws
     * the selection, summary and status. A null valueProvider switches to a variant with an extra
     * note and a different apply label. Both valueProvider and hostActivity go to the apply
     * listener.
     */
    public static final void showAxisOrientationDialog(final AppCompatActivity hostActivity, ModelEntry modelEntry, Function0 valueProvider) {
        // The dialog works on this holder. The rotation buttons, axis buttons and reset all change
        // modelAxes.element.
        final Ref.ObjectRef modelAxes = new Ref.ObjectRef();
        // The holder starts from the entry's current axes; this method itself never writes back to
        // modelEntry and leaves that to the apply listener.
        modelAxes.element = modelEntry.axes;
        LinearLayout linearLayout = new LinearLayout(hostActivity);
        // Orientation 1 is VERTICAL; padding is 24 dp at the sides, 4 dp on top and 8 dp at the
        // bottom.
        linearLayout.setOrientation(1);
        linearLayout.setPadding(scaleDp(hostActivity, 24), scaleDp(hostActivity, 4), scaleDp(hostActivity, 24), scaleDp(hostActivity, 8));
        TextView addTextRow = addTextRow(hostActivity, linearLayout, modelEntry.name, 14.0f);
        // One line with a middle ellipsis keeps both the start and the end of a long model name
        // visible.
        addTextRow.setMaxLines(1);
        addTextRow.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addTextRow(hostActivity, linearLayout, "Модель лежит на боку или вверх ногами? Поверните её так, чтобы пол оказался снизу. Знать названия осей для этого не нужно.", 14.0f);
        // Button maps for the two axis questions, keyed by axis value; addAxisButtonRows fills
        // them and the refresh action built below reads them.
        LinkedHashMap linkedHashMap = new LinkedHashMap();
        LinkedHashMap linkedHashMap2 = new LinkedHashMap();
        // Holds the refresh action, set once all views exist.
        Ref.ObjectRef modelState = new Ref.ObjectRef();
        // Holds the description of the last chosen rotation.
        Ref.ObjectRef modelState2 = new Ref.ObjectRef();
        // Starts empty because no rotation has been chosen yet.
        modelState2.element = "";
        // setTypeface(null, 1) renders the heading bold in the default family.
        addTextRow(hostActivity, linearLayout, "1. Выберите поворот", 16.0f).setTypeface(null, 1);

        // The holders are passed rather than their values, so listeners built now can reach the
        // refresh action that is stored in modelState only later. Each rotation button gets a
        // RotatedVectorSupplier over the same axes holder, with its own code from 0 to 3.
        MaterialButton materialButton2 =
                createChoiceButton(hostActivity, modelAxes, modelState2, modelState, "Вперёд · 90°", "Наклон вперёд на 90°", "model_axes_tilt_forward", new RotatedVectorSupplier(modelAxes, 0));

        MaterialButton materialButton3 =
                createChoiceButton(hostActivity, modelAxes, modelState2, modelState, "Вправо · 90°", "Наклон вправо на 90°", "model_axes_tilt_right", new RotatedVectorSupplier(modelAxes, 1));

        MaterialButton materialButton4 =
                createChoiceButton(hostActivity, modelAxes, modelState2, modelState, "Перевернуть\n180°", "Перевернуть вверх ногами", "model_axes_flip", new RotatedVectorSupplier(modelAxes, 2));

        // The fourth button is built inline, so the array holds four buttons in the order forward,
        // right, flip, turn.
        MaterialButton[] elements = {materialButton2, materialButton3, materialButton4,
                createChoiceButton(hostActivity, modelAxes, modelState2, modelState, "В плане\n90°", "Поворот на плане по часовой стрелке на 90°", "model_axes_turn", new RotatedVectorSupplier(modelAxes, 3))};

        // chunked(2) splits the four buttons into rows [forward, right] and [flip, turn]; a fifth
        // button would sit alone in a third row.
        List rows = CollectionsKt.chunked(ArraysKt.asList(elements), 2);
        for (Object row : rows) {
            LinearLayout rowLayout = new LinearLayout(hostActivity);
            int index = 0;
            for (Object item : (Iterable) row) {
                int nextIndex = index + 1;
                // The index goes negative only on int overflow, and each row here holds at most
                // two buttons.
                if (index < 0) {
                    CollectionsKt.throwIndexOverflow();
                    throw null;
                }
                MaterialButton button = (MaterialButton) item;
                // Width 0 with weight 1 splits the row evenly at 64 dp high; the second button
                // gets an 8 dp start margin as the gap.
                LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(0, scaleDp(hostActivity, 64), 1.0f);
                if (index > 0) {
                    buttonLp.setMarginStart(scaleDp(hostActivity, 8));
                }
                rowLayout.addView(button, buttonLp);
                index = nextIndex;
            }
            // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; 8 dp below each row separates the rows.
            LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(-1, -2);
            rowLp.bottomMargin = scaleDp(hostActivity, 8);
            linearLayout.addView(rowLayout, rowLp);
        }
        addTextRow(hostActivity, linearLayout,
                "\u041d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u044f \u00ab\u0432\u043f\u0435\u0440\u0451\u0434\u00bb \u0438 \u00ab\u0432\u043f\u0440\u0430\u0432\u043e\u00bb \u2014 \u043e\u0442\u043d\u043e\u0441\u0438\u0442\u0435\u043b\u044c\u043d\u043e \u0432\u0438\u0434\u0430 \u00ab\u0421\u043f\u0435\u0440\u0435\u0434\u0438\u00bb. \u041a\u0430\u0436\u0434\u043e\u0435 \u043d\u0430\u0436\u0430\u0442\u0438\u0435 \u0434\u043e\u0431\u0430\u0432\u043b\u044f\u0435\u0442 \u043f\u043e\u0432\u043e\u0440\u043e\u0442. \u0420\u0430\u0437\u0432\u043e\u0440\u043e\u0442 \u0432 \u043f\u043b\u0430\u043d\u0435 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442 \u0432\u044b\u0431\u0440\u0430\u043d\u043d\u0443\u044e \u0432\u044b\u0441\u043e\u0442\u0443.",
                13.0f);
        // Empty at build time; the refresh action receives this view and fills it.
        TextView statusView = addTextRow(hostActivity, linearLayout, "", 14.0f);
        statusView.setTextColor(-9619751);
        // Live region 1 is POLITE, so screen readers announce status changes after the current
        // speech.
        statusView.setAccessibilityLiveRegion(1);
        addTextRow(hostActivity, linearLayout,
                "2. \u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u0435 \u0438 \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435",
                16.0f).setTypeface(null, 1);
        addTextRow(hostActivity, linearLayout,
                "\u041d\u0430\u0436\u043c\u0438\u0442\u0435 \u00ab\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c\u00bb, \u0437\u0430\u0442\u0435\u043c \u043f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043f\u043e\u043b \u0438 \u0441\u0442\u0435\u043d\u044b \u0432 \u0432\u0438\u0434\u0430\u0445 \u00ab\u0421\u043f\u0435\u0440\u0435\u0434\u0438\u00bb \u0438 \u00ab\u0421\u0431\u043e\u043a\u0443\u00bb. \u0418\u0437\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0434\u0435\u0439\u0441\u0442\u0432\u0443\u0435\u0442 \u0432 \u043f\u0440\u0435\u0432\u044c\u044e, AR \u0438 2D. \u0420\u0430\u0437\u043c\u0435\u0440\u044b \u0438 \u0444\u043e\u0440\u043c\u0430 \u0441\u043e\u0445\u0440\u0430\u043d\u044f\u044e\u0442\u0441\u044f.",
                14.0f);
        // Panel for picking axes directly. It is vertical and starts with visibility 8 (GONE). The
        // advanced button's ActionClickListener is given this panel, the value 8 and the button
        // itself.
        LinearLayout advancedLayout = new LinearLayout(hostActivity);
        advancedLayout.setOrientation(1);
        advancedLayout.setVisibility(8);
        MaterialButton advancedButton = new MaterialButton(hostActivity, null);
        advancedButton.setText("\u0412\u044b\u0431\u0440\u0430\u0442\u044c \u043e\u0441\u0438 X / Y / Z \u0432\u0440\u0443\u0447\u043d\u0443\u044e");
        advancedButton.setTag("model_axes_advanced");
        advancedButton.setAllCaps(false);
        advancedButton.setTextSize(13.0f);
        advancedButton.setLetterSpacing(0.0f);
        advancedButton.setMinWidth(0);
        advancedButton.setMinimumWidth(0);
        advancedButton.setInsetTop(0);
        advancedButton.setInsetBottom(0);
        advancedButton.setCornerRadius(scaleDp(hostActivity, 12));
        advancedButton.setElevation(0.0f);
        advancedButton.setStateListAnimator(null);
        advancedButton.setBackgroundTintList(ColorStateList.valueOf(-723207));
        advancedButton.setTextColor(-14671063);
        advancedButton.setOnClickListener(new ActionClickListener(advancedLayout, 8, advancedButton));
        // Full width and 48 dp high, with 8 dp above and below.
        LinearLayout.LayoutParams advancedLp = new LinearLayout.LayoutParams(-1, scaleDp(hostActivity, 48));
        advancedLp.topMargin = scaleDp(hostActivity, 8);
        advancedLp.bottomMargin = scaleDp(hostActivity, 8);
        linearLayout.addView(advancedButton, advancedLp);
        // The panel sits right under its button; its content is added after it is attached.
        linearLayout.addView(advancedLayout);
        addLabel(hostActivity, advancedLayout,
                "\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0432\u0435\u0440\u0442\u0438\u043a\u0430\u043b\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u0438\u043a\u0430 \u0438 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u0432\u0432\u0435\u0440\u0445 \u043d\u0430 \u043f\u043b\u0430\u043d\u0435. \u0414\u043b\u044f \u043e\u0431\u044b\u0447\u043d\u043e\u0433\u043e GLB: \u0432\u0435\u0440\u0442\u0438\u043a\u0430\u043b\u044c +Y, \u0432\u0432\u0435\u0440\u0445 \u043d\u0430 \u043f\u043b\u0430\u043d\u0435 \u2212Z. \u0414\u043b\u044f \u0438\u0441\u0445\u043e\u0434\u043d\u0438\u043a\u0430 \u0441 \u0432\u044b\u0441\u043e\u0442\u043e\u0439 \u043f\u043e Z: \u0432\u0435\u0440\u0442\u0438\u043a\u0430\u043b\u044c +Z, \u0432\u0432\u0435\u0440\u0445 \u043d\u0430 \u043f\u043b\u0430\u043d\u0435 +Y. \u0417\u043d\u0430\u043a \u00ab\u2212\u00bb \u043c\u0435\u043d\u044f\u0435\u0442 \u043d\u0430\u043f\u0440\u0430\u0432\u043b\u0435\u043d\u0438\u0435 \u043e\u0441\u0438.");
        // The first question uses key "up", so its tags read model_axes_up_ followed by the axis.
        // Its picks go to AxisFlipAction with code 0, and its buttons go into linkedHashMap.
        addAxisButtonRows(hostActivity, advancedLayout, modelState2, modelState,
                "\u041a\u0430\u043a\u0430\u044f \u043e\u0441\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u0438\u043a\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0442 \u0432\u0432\u0435\u0440\u0445?",
                "up", linkedHashMap, new AxisFlipAction(modelAxes, 0));
        // The second question uses key "forward", code 1 and linkedHashMap2, which keeps the two
        // button sets apart for the refresh.
        addAxisButtonRows(hostActivity, advancedLayout, modelState2, modelState,
                "\u041a\u0430\u043a\u0430\u044f \u043e\u0441\u044c \u0438\u0441\u0445\u043e\u0434\u043d\u0438\u043a\u0430 \u0441\u043c\u043e\u0442\u0440\u0438\u0442 \u0432\u0432\u0435\u0440\u0445 \u043d\u0430 \u043f\u043b\u0430\u043d\u0435 (Y CAD)?",
                "forward", linkedHashMap2, new AxisFlipAction(modelAxes, 1));
        // Empty summary label at the bottom of the panel, filled by the refresh action.
        TextView axesSummary = addLabel(hostActivity, advancedLayout, "");
        addTextRow(hostActivity, linearLayout,
                "\u0421\u043e\u0445\u0440\u0430\u043d\u044f\u0435\u0442\u0441\u044f \u0442\u043e\u043b\u044c\u043a\u043e \u0434\u043b\u044f \u044d\u0442\u043e\u0439 \u043c\u043e\u0434\u0435\u043b\u0438, \u043f\u043e\u043a\u0430 \u043e\u043d\u0430 \u0435\u0441\u0442\u044c \u0432 \u043d\u0435\u0434\u0430\u0432\u043d\u0438\u0445. \u0418\u0441\u0445\u043e\u0434\u043d\u044b\u0439 \u0444\u0430\u0439\u043b \u043d\u0435 \u043c\u0435\u043d\u044f\u0435\u0442\u0441\u044f. \u041a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442\u044b \u0442\u043e\u0447\u0435\u043a \u0438\u0437\u043c\u0435\u043d\u044f\u0442\u0441\u044f: \u0434\u043b\u044f QR \u0431\u0435\u0440\u0438\u0442\u0435 \u043d\u043e\u0432\u044b\u0435 \u0437\u043d\u0430\u0447\u0435\u043d\u0438\u044f \u0438\u0437 2D.",
                13.0f);
        // The extra note appears only in the variant without a valueProvider.
        if (valueProvider == null) {
            addTextRow(hostActivity, linearLayout,
                    "\u041f\u0440\u0438\u043c\u0435\u043d\u0435\u043d\u0438\u0435 \u0437\u0430\u0432\u0435\u0440\u0448\u0438\u0442 \u0442\u0435\u043a\u0443\u0449\u0435\u0435 \u0440\u0430\u0437\u043c\u0435\u0449\u0435\u043d\u0438\u0435 AR. \u041f\u043e\u0441\u043b\u0435 \u043f\u043e\u0432\u043e\u0440\u043e\u0442\u0430 \u043c\u043e\u0434\u0435\u043b\u044c \u043d\u0443\u0436\u043d\u043e \u0440\u0430\u0437\u043c\u0435\u0441\u0442\u0438\u0442\u044c \u0438 \u043e\u0442\u043a\u0430\u043b\u0438\u0431\u0440\u043e\u0432\u0430\u0442\u044c \u0437\u0430\u043d\u043e\u0432\u043e.",
                    13.0f);
        }
        // The refresh action is stored last, once both maps, the summary and the status view
        // exist. Until then the holder is null, and the dialog is shown only after this, which
        // keeps any click from running it earlier.
        modelState.element = new ActionLabelUpdater(linkedHashMap, linkedHashMap2, modelAxes, axesSummary, statusView, modelEntry, modelState2, hostActivity);
        AppCompatDialog dialog = new AppCompatDialog(hostActivity, 0);
        // Feature 1 is FEATURE_NO_TITLE. It has to be requested before setContentView, and the
        // card below draws its own title.
        dialog.getDelegate().requestWindowFeature(1);
        LinearLayout card = new LinearLayout(hostActivity);
        card.setOrientation(1);
        // With clipToOutline, the rounded outline of the background clips children such as the
        // scroll view at the corners.
        card.setClipToOutline(true);
        GradientDrawable background = new GradientDrawable();
        // -1 is opaque white; the corners are 24 dp.
        background.setColor(-1);
        background.setCornerRadius(scaleDp(hostActivity, 24));
        card.setBackground(background);
        TextView title = new TextView(hostActivity);
        title.setText("\u0421\u0438\u0441\u0442\u0435\u043c\u0430 \u043a\u043e\u043e\u0440\u0434\u0438\u043d\u0430\u0442 \u043c\u043e\u0434\u0435\u043b\u0438");
        title.setTextSize(20.0f);
        title.setTextColor(-14671063);
        title.setTypeface(title.getTypeface(), 1);
        title.setPadding(scaleDp(hostActivity, 24), scaleDp(hostActivity, 20), scaleDp(hostActivity, 24), scaleDp(hostActivity, 8));
        card.addView(title);
        ScrollView scrollView = new ScrollView(hostActivity);
        scrollView.addView(linearLayout);
        scrollView.setFillViewport(false);
        // Height 0 with weight 1 gives the scroll view the space left between the title and the
        // footer, so the footer stays visible when the content is long.
        card.addView(scrollView, new LinearLayout.LayoutParams(-1, 0, 1.0f));
        LinearLayout footer = new LinearLayout(hostActivity);
        footer.setOrientation(1);
        footer.setPadding(scaleDp(hostActivity, 20), scaleDp(hostActivity, 12), scaleDp(hostActivity, 20), scaleDp(hostActivity, 12));
        // The apply label depends on valueProvider; the null variant uses the longer label.
        MaterialButton applyButton = createFooterButton(hostActivity,
                valueProvider == null
                ? "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c \u0438 \u0432\u044b\u0439\u0442\u0438 \u0438\u0437 AR"
                : "\u041f\u0440\u0438\u043c\u0435\u043d\u0438\u0442\u044c", true);
        applyButton.setTag("model_axes_apply");
        MaterialButton resetButton = createFooterButton(hostActivity, "\u041f\u043e \u0443\u043c\u043e\u043b\u0447\u0430\u043d\u0438\u044e", false);
        resetButton.setTag("model_axes_reset");
        // The reset listener gets the axes, last-change and refresh holders plus the value 6.
        resetButton.setOnClickListener(new ResetClickListener(modelAxes, modelState2, modelState, 6));
        MaterialButton cancelButton = createFooterButton(hostActivity, "\u041e\u0442\u043c\u0435\u043d\u0430", false);
        // Cancel only closes the dialog.
        cancelButton.setOnClickListener(v -> dialog.cancel());
        footer.addView(applyButton, new LinearLayout.LayoutParams(-1, scaleDp(hostActivity, 48)));
        LinearLayout secondaryRow = new LinearLayout(hostActivity);
        // Reset and cancel share the row equally at 44 dp high, with an 8 dp start margin on
        // cancel as the gap.
        secondaryRow.addView(resetButton, new LinearLayout.LayoutParams(0, scaleDp(hostActivity, 44), 1.0f));
        LinearLayout.LayoutParams cancelLp = new LinearLayout.LayoutParams(0, scaleDp(hostActivity, 44), 1.0f);
        cancelLp.setMarginStart(scaleDp(hostActivity, 8));
        secondaryRow.addView(cancelButton, cancelLp);
        LinearLayout.LayoutParams secondaryLp = new LinearLayout.LayoutParams(-1, -2);
        secondaryLp.topMargin = scaleDp(hostActivity, 12);
        footer.addView(secondaryRow, secondaryLp);
        card.addView(footer);
        dialog.setContentView(card);
        // The apply listener is set last, once all three footer buttons exist. It receives them
        // together with the dialog, host activity, entry, axes holder and provider.
        applyButton.setOnClickListener(new ConfirmClickListener(modelAxes, modelEntry, dialog, applyButton, resetButton, cancelButton, hostActivity, valueProvider));
        ((Function0) modelState.element).invoke();
        dialog.show();
        Window window = dialog.getWindow();
        if (window != null) {
            // A transparent window background lets the rounded card corners show; gravity 17 is
            // CENTER.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.setGravity(17);
            // Width is 480 dp capped at screen width minus 32 dp, and height is 740 dp capped at
            // screen height minus 96 dp. At density 2.75 on a 1080 x 2400 px screen, width is
            // min(1320, 992) = 992 px and height is min(2035, 2136) = 2035 px.
            window.setLayout(Math.min(scaleDp(hostActivity, 480), hostActivity.getResources().getDisplayMetrics().widthPixels - scaleDp(hostActivity, 32)),
                    Math.min(scaleDp(hostActivity, 740), hostActivity.getResources().getDisplayMetrics().heightPixels - scaleDp(hostActivity, 96)));
        }
    }

    /**
     * Shows a one-button alert for a failed axis change, with the exception message, or a fixed
     * fallback when the message is null. The null click listener still dismisses the alert.
     */
    public static final void showAxisChangeError(AppCompatActivity hostActivity, Exception e) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(hostActivity);
        builder.setTitle("\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0438\u0437\u043c\u0435\u043d\u0438\u0442\u044c \u043e\u0441\u0438");
        String message = e.getMessage();
        builder.setMessage(message == null
                ? "\u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443."
                : message);
        builder.setPositiveButton("\u041f\u043e\u043d\u044f\u0442\u043d\u043e", null);
        builder.show();
    }

    /**
     * Walks model.elements twice. The first pass counts triangles. The second builds one
     * MeshGeometry per mesh, with finite-only bounds, a detail flag and the start offsets of its
     * usable triangles. Returns model-wide bounds, the kept parts, and an over-limit flag with an
     * extra task when the count exceeds Integer.MAX_VALUE.
     */
    public static PlanGeometry prepareMeshData(GlbModel model) {
        Iterable meshes = model.elements;
        long triangleCount = 0L;
        for (GlbMesh mesh : (Iterable<GlbMesh>) meshes) {
            // indexCount / 3 drops leftover indices, and the sum is a long so billions of
            // triangles don't wrap.
            triangleCount += (long) mesh.indexCount / 3;
        }
        // Every n-th triangle is kept so that the total stays within the int range.
        long sampleStep = (long) Math.ceil((double) triangleCount / Integer.MAX_VALUE);
        // The step is the ceiling of count / MAX_VALUE: 3,000,000,000 triangles give ceil(1.397) =
        // 2, so every second one is kept, and any count up to MAX_VALUE gives 1. Zero triangles
        // give 0, and without this clamp the modulo by sampleStep below would divide by zero.
        if (sampleStep < 1L) {
            sampleStep = 1L;
        }
        // Bounds start at plus and minus infinity so the first finite value sets them; axes that
        // never get one are reset after the loop.
        float[] min = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            min[axis] = Float.POSITIVE_INFINITY;
        }
        float[] max = new float[3];
        for (int axis = 0; axis < 3; axis++) {
            max[axis] = Float.NEGATIVE_INFINITY;
        }
        ArrayList parts = new ArrayList<>();
        Iterator iterator = meshes.iterator();
        int meshIndex = 0;
        // The counter runs across all meshes, so sampling doesn't restart per mesh. With step 2
        // and a first mesh of three triangles (counters 0 to 2), the next mesh starts at counter 3
        // and keeps its second triangle first.
        long triangleCounter = 0L;
        while (iterator.hasNext()) {
            int nextMeshIndex = meshIndex + 1;
            GlbMesh mesh = (GlbMesh) iterator.next();
            MeshGeometry part = new MeshGeometry(meshIndex, mesh);
            for (int vertex = 0; vertex < part.vertexCount; vertex++) {
                for (int axis = 0; axis < 3; axis++) {
                    float value = part.vertexComponent(vertex, axis);
                    // abs(value) <= MAX_VALUE is false for NaN and both infinities, so only finite
                    // coordinates widen the model and part bounds.
                    if (Math.abs(value) <= Float.MAX_VALUE) {
                        min[axis] = Math.min(min[axis], value);
                        max[axis] = Math.max(max[axis], value);
                        part.minBounds[axis] = Math.min(part.minBounds[axis], value);
                        part.maxBounds[axis] = Math.max(part.maxBounds[axis], value);
                    }
                }
            }
            StringBuilder builder = new StringBuilder();
            ElementMetadata metadata = mesh.metadata;
            String ifcType = null;
            if (metadata != null) {
                ifcType = metadata.getIfcType();
            }
            if (ifcType == null) {
                ifcType = "";
            }
            // The type text is the IFC type, empty when the metadata or its type is missing, then
            // a space and the mesh type. For "IfcReinforcingBar" the lowercase text contains
            // "reinforc".
            String type = builder.append(ifcType).append(' ').append(mesh.meshType).toString();
            String name = mesh.meshName;
            // Six values: min x, y, z, then max x, y, z, so the size on an axis is bounds[axis +
            // 3] - bounds[axis].
            float[] bounds = ArraysKt.plus(part.minBounds, part.maxBounds);
            String lowerType = type.toLowerCase(Locale.ROOT);
            List reinforcementWords = ArraysKt.asList(new String[]{"reinforc", "rebar", "\u0430\u0440\u043c\u0430\u0442\u0443\u0440"});
            // Reinforcement and tiny non-opening parts are marked as details.
            boolean isDetail;
            // Decides isDetail in order. A reinforcement word in the type gives true. Otherwise an
            // opening word in the type or name gives false. Otherwise the part is a detail only
            // when all three sizes are finite, non-negative and under 0.05.
            detect: {
                if (!reinforcementWords.isEmpty()) {
                    Iterator wordIterator = reinforcementWords.iterator();
                    while (wordIterator.hasNext()) {
                        if (StringsKt.contains(lowerType, (CharSequence) wordIterator.next(), false)) {
                            isDetail = true;
                            break detect;
                        }
                    }
                }
                // Opening words are matched against type and name together, while reinforcement
                // words check the type only.
                String lowerTypeAndName = (type + " " + name).toLowerCase(Locale.ROOT);
                List openingWords = ArraysKt.asList(new String[]{"window", "door", "frame", "\u043e\u043a\u043d",
                        "\u043e\u043a\u043e\u043d", "\u0434\u0432\u0435\u0440", "\u0440\u0430\u043c"});
                if (!openingWords.isEmpty()) {
                    Iterator wordIterator = openingWords.iterator();
                    while (wordIterator.hasNext()) {
                        if (StringsKt.contains(lowerTypeAndName, (CharSequence) wordIterator.next(), false)) {
                            isDetail = false;
                            break detect;
                        }
                    }
                }
                IntProgression axes = new IntRange(0, 2);
                // IntRange(0, 2) is never empty, so all three axes are checked.
                if (!(axes instanceof Collection) || !((Collection) axes).isEmpty()) {
                    IntIterator axisIterator = axes.iterator();
                    while (axisIterator.hasNext()) {
                        int axis = axisIterator.nextInt();
                        float size = bounds[axis + 3] - bounds[axis];
                        // Sizes 0.02, 0.03 and 0.04 all pass and reach isDetail = true. Sizes
                        // 0.02, 0.30 and 0.01 fail on y and give false. A NaN or negative size
                        // also fails, so such parts are not details.
                        if (Math.abs(size) <= Float.MAX_VALUE && size >= 0.0F && size < 0.05F) {
                            continue;
                        }
                        isDetail = false;
                        break detect;
                    }
                }
                isDetail = true;
            }
            // The detail decision is stored in part.dirty.
            part.dirty = isDetail;
            int indexCount = mesh.indexCount;
            int triangleSlots = indexCount / 3;
            // Sized for every triangle slot; it is trimmed below when some triangles are skipped.
            int[] triangleStarts = new int[triangleSlots];
            // One offset per full triangle: 0, 3, 6 and so on, below indexCount - 2. An indexCount
            // of 10 gives 0, 3 and 6, and fewer than 3 indices give an empty range.
            IntProgression starts = RangesKt.step(RangesKt.until(0, indexCount - 2), 3);
            int start = starts.getFirst();
            int last = starts.getLast();
            int step = starts.getStep();
            int kept;
            // Emptiness test for the progression; the step is 3 here, so it reduces to start <=
            // last.
            if (step > 0 && start <= last || step < 0 && last <= start) {
                kept = 0;
                while (true) {
                    long nextCounter = triangleCounter + 1L;
                    // Only triangles whose global counter is a multiple of sampleStep are tested;
                    // the counter still advances for the rest.
                    if (triangleCounter % sampleStep == 0L) {
                        boolean valid = true;
                        for (int corner = 0; corner < 3; corner++) {
                            int vertex = part.getIndex(start + corner);
                            // A vertex index outside 0 to vertexCount - 1 drops the triangle.
                            if (vertex < 0 || vertex >= part.vertexCount) {
                                valid = false;
                                break;
                            }
                            for (int axis = 0; axis < 3; axis++) {
                                // A non-finite coordinate on any corner also drops it.
                                if (!(Math.abs(part.vertexComponent(vertex, axis)) <= Float.MAX_VALUE)) {
                                    valid = false;
                                }
                            }
                        }
                        if (valid) {
                            triangleStarts[kept] = start;
                            kept++;
                        }
                    }
                    // The loop stops on the last offset itself after advancing the counter, so the
                    // next mesh continues from the right count.
                    if (start == last) {
                        triangleCounter = nextCounter;
                        break;
                    }
                    start += step;
                    triangleCounter = nextCounter;
                }
            } else {
                kept = 0;
            }
            // Meshes with no kept triangles never enter parts. meshIndex still advances, so each
            // part keeps the position of its mesh in model.elements.
            if (kept > 0) {
                // Trims the array when triangles were skipped or sampled out; 3 slots with one
                // dropped give a copy of length 2.
                if (kept != triangleSlots) {
                    triangleStarts = Arrays.copyOf(triangleStarts, kept);
                }
                part.triangleIndices = triangleStarts;
                parts.add(part);
            }
            meshIndex = nextMeshIndex;
        }
        // An axis without any finite coordinate falls back to 0..1, so the returned bounds never
        // hold infinities.
        for (int axis = 0; axis < 3; axis++) {
            if (!(Math.abs(min[axis]) <= Float.MAX_VALUE) || !(Math.abs(max[axis]) <= Float.MAX_VALUE)) {
                min[axis] = 0.0F;
                max[axis] = 1.0F;
            }
        }
        ShapeConcatList partIndex = new ShapeConcatList(parts);
        long limit = Integer.MAX_VALUE;
        // The task and the flag are set only when the triangle count exceeds Integer.MAX_VALUE,
        // which is exactly when sampleStep is above 1 and triangles were sampled out.
        SheetDragListener task = triangleCount > limit ? new SheetDragListener(8, model) : null;
        return new PlanGeometry(null, min, max, triangleCount > limit, partIndex, task, parts);
    }

    /**
     * Picks a MaterialType from keywords. sourceOnly or missing metadata returns SOURCE at once.
     * Otherwise the material plus the values of two category properties are searched in lowercase,
     * the same values uppercased form a category set, and the first rule that matches in a fixed
     * order wins, with SOURCE if none does.
     */
    public static MaterialType classifyMaterial(ElementMetadata metadata, boolean sourceOnly, float opacity) {
        MaterialType source = MaterialType.SOURCE;
        if (sourceOnly || metadata == null) {
            return source;
        }
        Map<String, String> properties = metadata.getProperties();
        LinkedHashMap categoryProperties = new LinkedHashMap<>();
        for (Map.Entry entry : properties.entrySet()) {
            String key = (String) entry.getKey();
            // Keys are trimmed before the comparison, so a key with extra spaces still counts; the
            // original key and value are kept.
            if (SetsKt.setOf(new String[]{"\u041a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u044f",
                    "\u041a\u0430\u0442\u0435\u0433\u043e\u0440\u0438\u044f \u0441\u043b\u043e\u044f"})
                    .contains(StringsKt.trim((CharSequence) key).toString())) {
                categoryProperties.put(entry.getKey(), entry.getValue());
            }
        }
        Iterable categoryValues = categoryProperties.values();
        // Values are joined with spaces after the material, with no limit (-1). Material "Concrete
        // B25" with category "RC" gives "Concrete B25 RC", lowercased to "concrete b25 rc".
        String text = metadata.getMaterial() + " " + CollectionsKt.joinToString(categoryValues, " ", "", "", -1, "...", null);
        String lowerText = text.toLowerCase(Locale.ROOT);
        ArrayList upperValues = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(categoryValues, 10));
        for (String value : (Iterable<String>) categoryValues) {
            upperValues.add(value.toUpperCase(Locale.ROOT));
        }
        // Category matching is exact on the whole uppercased value: "rc" becomes "RC" and matches,
        // while "RC wall" does not.
        Set categories = CollectionsKt.toSet(upperValues);
        boolean glass = containsAny(lowerText, "\u0441\u0442\u0435\u043a\u043b", "glass");
        MaterialType metal = MaterialType.METAL;
        // Glass comes first. A glass keyword or the WINDOW category gives GLASS below 0.98 opacity
        // and METAL otherwise, so an opaque window at 1.0 is METAL.
        if (glass || categories.contains("WINDOW")) {
            if (opacity < 0.98F) {
                return MaterialType.GLASS;
            }
            return metal;
        }
        // From here the order decides ties: a roof keyword is tested before concrete, so "concrete
        // roofing" gives ROOF.
        if (categories.contains("ROOF") || containsAny(lowerText, "\u043a\u0440\u043e\u0432\u0435\u043b\u044c",
                "\u043f\u0440\u043e\u0444\u043d\u0430\u0441\u0442\u0438\u043b",
                "\u043f\u0440\u043e\u0444\u043b\u0438\u0441\u0442", "roofing")) {
            return MaterialType.ROOF;
        }
        if (containsAny(lowerText, "\u0433\u0430\u0437\u043e\u0431\u0435\u0442",
                "\u0433\u0430\u0437\u043e\u0441\u0438\u043b\u0438\u043a", "aac") || categories.contains("AAC")) {
            return MaterialType.BLOCK;
        }
        if (containsAny(lowerText, "\u0448\u0442\u0443\u043a\u0430\u0442\u0443\u0440", "plaster",
                "\u0433\u0438\u043f\u0441", "\u043a\u043d\u0430\u0443\u0444", "knauf")) {
            return MaterialType.PLASTER;
        }
        // The PARTITION and LINING categories also give PLASTER, but only after the keyword checks
        // above.
        if (!categories.isEmpty()) {
            Iterator iterator = categories.iterator();
            while (iterator.hasNext()) {
                String category = (String) iterator.next();
                if (SetsKt.setOf(new String[]{"PARTITION", "LINING"}).contains(category)) {
                    return MaterialType.PLASTER;
                }
            }
        }
        // "brick" is tested before "concrete", so a text with both gives BRICK.
        if (containsAny(lowerText, "\u043a\u0438\u0440\u043f\u0438\u0447", "brick") || categories.contains("BRICK")) {
            return MaterialType.BRICK;
        }
        // Screed counts as concrete, and so does the RC category.
        if (containsAny(lowerText, "\u0431\u0435\u0442\u043e\u043d", "concrete",
                "\u0441\u0442\u044f\u0436\u043a", "screed") || categories.contains("RC")) {
            return MaterialType.CONCRETE;
        }
        if (containsAny(lowerText, "\u043c\u0438\u043d\u0432\u0430\u0442",
                "\u043c\u0438\u043d\u0435\u0440\u0430\u043b\u043e\u0432\u0430\u0442",
                "insulation") || categories.contains("INSULATION")) {
            return MaterialType.INSULATION;
        }
        // Wood keywords are substring matches, so "oak" also matches inside longer words.
        if (containsAny(lowerText, "\u0434\u0440\u0435\u0432\u0435\u0441",
                "\u0434\u0435\u0440\u0435\u0432", "wood", "timber",
                "\u0434\u0443\u0431", "oak")) {
            return MaterialType.WOOD;
        }
        // Metal is the last keyword rule; text without any keyword falls through to SOURCE.
        if (containsAny(lowerText, "\u0441\u0442\u0430\u043b\u044c",
                "\u0441\u0442\u0430\u043b\u044c\u043d",
                "\u0441\u0442\u0430\u043b\u044c\u043d\u043e\u0439", "steel",
                "\u0430\u043b\u044e\u043c\u0438\u043d", "alumin",
                "\u043c\u0435\u0442\u0430\u043b\u043b")) {
            return metal;
        }
        return source;
    }

    /**
     * Case-sensitive substring test (ignoreCase false), so callers lowercase the text and pass
     * lowercase keywords; an empty word list gives false.
     */
    public static final boolean containsAny(String text, String... words) {
        for (String word : words) {
            if (StringsKt.contains(text, word, false)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the PRO prompt. With asSheet false it looks for an Activity behind context: if one is
     * found it shows an InfoSheetDialog, badged for users without pro access, and otherwise a
     * plain alert. With asSheet true it builds an ArPanel sheet with the same message, the same
     * badge rule and two buttons.
     */
    public static void showProFeatureDialog(Context context, String feature, boolean asSheet) {
        String message = "\u0424\u0443\u043d\u043a\u0446\u0438\u044f \u00ab" + feature
                + "\u00bb \u0434\u043e\u0441\u0442\u0443\u043f\u043d\u0430 \u0432 \u043f\u0440\u043e\u0444\u0435\u0441\u0441\u0438\u043e\u043d\u0430\u043b\u044c\u043d\u043e\u0439 \u0438 \u043a\u043e\u0440\u043f\u043e\u0440\u0430\u0442\u0438\u0432\u043d\u043e\u0439 \u043b\u0438\u0446\u0435\u043d\u0437\u0438\u044f\u0445.\n\n\u0412\u044b\u0431\u0435\u0440\u0438\u0442\u0435 \u0442\u0430\u0440\u0438\u0444 \u043d\u0430 \u0441\u0430\u0439\u0442\u0435, \u0437\u0430\u0442\u0435\u043c \u0432\u0432\u0435\u0434\u0438\u0442\u0435 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u043d\u044b\u0439 \u043a\u043b\u044e\u0447 \u0432 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0430\u0445 \u043f\u0440\u0438\u043b\u043e\u0436\u0435\u043d\u0438\u044f.";
        CharSequence title = "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438";
        if (!asSheet) {
            Context baseContext = context;
            // Unwraps ContextWrapper layers until it reaches an Activity or a non-wrapper, since a
            // wrapped context can hide the hosting Activity.
            while (baseContext instanceof ContextWrapper && !(baseContext instanceof Activity)) {
                baseContext = ((ContextWrapper) baseContext).getBaseContext();
            }
            if (baseContext instanceof Activity) {
                Activity activity = (Activity) baseContext;
                // The badge appears only without pro access; users who have it see the plain
                // title.
                if (!new LicenseManager(context).getLicenseStatus().getHasProAccess()) {
                    // Two spaces, then PRO. The span covers the last three characters, which are
                    // the PRO text, and flag 33 is SPAN_EXCLUSIVE_EXCLUSIVE.
                    String badgedTitle = "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438".concat("  PRO");
                    SpannableString spannable = new SpannableString(badgedTitle);
                    spannable.setSpan(new TypeBadgeSpan(context, "PRO", 10.0F), spannable.length() - 3, spannable.length(), 33);
                    title = spannable;
                }
                InfoSheetDialog infoDialog = new InfoSheetDialog(activity, title, R.drawable.ic_inspector_info);
                infoDialog.addText(message);
                // The action button gets a DragCommand bound to the dialog and context with value
                // 16, plus the defaults mask 6.
                InfoSheetDialog.styleActionButton$default(infoDialog,
                        "\u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0442\u0430\u0440\u0438\u0444\u044b",
                        new DragCommand(infoDialog, 16, context), 6);
                infoDialog.addDismissButton("\u041f\u043e\u0437\u0436\u0435");
                infoDialog.show();
                return;
            }
            // Without an Activity, the alert title carries the PRO text whatever the license, and
            // the positive button opens the tariffs page.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle("\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438 PRO");
            builder.setMessage(message);
            builder.setNegativeButton("\u041f\u043e\u0437\u0436\u0435", null);
            builder.setPositiveButton("\u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0442\u0430\u0440\u0438\u0444\u044b",
                    (dialog, which) -> openTariffs(context));
            builder.show();
            return;
        }
        // Sheet variant: an ArPanel built with value 62, holding a padded vertical layout inside a
        // scroll view.
        ArPanel sheet = new ArPanel(context, 62);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(1);
        layout.setPadding(dpToPx(context, 24), dpToPx(context, 24), dpToPx(context, 24), dpToPx(context, 24));
        TextView titleView = new TextView(context);
        if (!new LicenseManager(context).getLicenseStatus().getHasProAccess()) {
            String badgedTitle = "\u0412\u043e\u0437\u043c\u043e\u0436\u043d\u043e\u0441\u0442\u0438".concat("  PRO");
            SpannableString spannable = new SpannableString(badgedTitle);
            spannable.setSpan(new TypeBadgeSpan(context, "PRO", 10.0F), spannable.length() - 3, spannable.length(), 33);
            title = spannable;
        }
        titleView.setText(title);
        titleView.setTextSize(22.0F);
        titleView.setTextColor(-14671063);
        layout.addView(titleView);
        TextView messageView = new TextView(context);
        messageView.setText(message);
        messageView.setTextSize(15.0F);
        messageView.setTextColor(Color.rgb(66, 83, 104));
        messageView.setPadding(0, dpToPx(context, 16), 0, dpToPx(context, 20));
        layout.addView(messageView);
        MaterialButton tariffsButton = new MaterialButton(context, null);
        tariffsButton.setText("\u041f\u043e\u0441\u043c\u043e\u0442\u0440\u0435\u0442\u044c \u0442\u0430\u0440\u0438\u0444\u044b");
        tariffsButton.setAllCaps(false);
        tariffsButton.setLetterSpacing(0.0F);
        tariffsButton.setCornerRadius(dpToPx(context, 14));
        tariffsButton.setBackgroundTintList(ColorStateList.valueOf(-14671063));
        tariffsButton.setTextColor(-1);
        tariffsButton.setStateListAnimator(null);
        tariffsButton.setElevation(0.0F);
        // The tariffs button is given the sheet, the value 11 and the context; the later button
        // below gets a PanelClickListener2 with value 3.
        tariffsButton.setOnClickListener(new ActionClickListener(sheet, 11, context));
        int buttonHeight = dpToPx(context, 48);
        layout.addView(tariffsButton, new LinearLayout.LayoutParams(-1, buttonHeight));
        // The borderless style attribute makes this a text-only button under the filled one.
        MaterialButton laterButton = new MaterialButton(context, null, R.attr.borderlessButtonStyle);
        laterButton.setText("\u041f\u043e\u0437\u0436\u0435");
        laterButton.setAllCaps(false);
        laterButton.setLetterSpacing(0.0F);
        laterButton.setOnClickListener(new PanelClickListener2(sheet, 3));
        layout.addView(laterButton);
        ScrollView scrollView = new ScrollView(context);
        scrollView.addView(layout);
        // Vertical padding with clipToPadding true keeps scrolled content out of the 8 dp margins.
        scrollView.setPadding(0, dpToPx(context, 8), 0, dpToPx(context, 8));
        scrollView.setClipToPadding(true);
        sheet.setContent(scrollView);
        sheet.show();
    }

    /**
     * The cast truncates: 48 dp at density 1.5 gives 72 px, and 5 dp at 1.75 gives 8 px, since
     * 8.75 is rounded down.
     */
    public static final int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density);
    }

    public static final void openTariffs(Context context) {
        try {
            // ACTION_VIEW lets any installed handler open the page. Only ActivityNotFoundException
            // is caught; other exceptions reach the caller.
            context.startActivity(new Intent("android.intent.action.VIEW",
                    Uri.parse("https://app-vendor.example/license/?from=android")));
        } catch (ActivityNotFoundException e) {
            // No browser available: show the address instead.
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
            builder.setTitle("\u0422\u0430\u0440\u0438\u0444\u044b");
            builder.setMessage("https://app-vendor.example/license/?from=android");
            builder.setPositiveButton("\u0417\u0430\u043a\u0440\u044b\u0442\u044c", null);
            builder.show();
        }
    }

    /**
     * The positive choice of the fallback PRO dialog (DialogActionListener actions other than 0,
     * the former OpenTariffsListener): opens the tariffs page.
     */
    public static final void handleDialogChoice(Context context) {
        // Only delegates, so the same no-browser fallback applies.
        openTariffs(context);
    }

    /**
     * Primary buttons use tint -14671063 with white (-1) text, and secondary ones swap the two
     * colors.
     */
    public static final MaterialButton createFooterButton(AppCompatActivity hostActivity, String text, boolean primary) {
        MaterialButton button = new MaterialButton(hostActivity, null);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(14.0F);
        button.setLetterSpacing(0.0F);
        button.setCornerRadius(scaleDp(hostActivity, 13));
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setElevation(0.0F);
        button.setStateListAnimator(null);
        // 8 dp side padding, together with zero insets and minimum width, lets the label fit in
        // half-width footer buttons.
        button.setPadding(scaleDp(hostActivity, 8), 0, scaleDp(hostActivity, 8), 0);
        button.setBackgroundTintList(ColorStateList.valueOf(primary ? -14671063 : -1));
        button.setTextColor(primary ? -1 : -14671063);
        return button;
    }

    /**
     * Same as addTextRow at a fixed 14 sp; it returns the view so callers can set its text later.
     */
    public static final TextView addLabel(AppCompatActivity hostActivity, LinearLayout layout, String text) {
        TextView view = new TextView(hostActivity);
        view.setText(text);
        view.setTextSize(14.0F);
        view.setTextColor(-14671063);
        view.setPadding(0, scaleDp(hostActivity, 10), 0, scaleDp(hostActivity, 8));
        layout.addView(view);
        return view;
    }

    /**
     * Adds a question label and then one button per entry of AxisOptions.ALL, three per row. Each
     * button is tagged model_axes_ plus key and axis, registered in buttons under its axis, and
     * wired to a RefreshClickListener with onAxisPicked and both holders. A repeated axis value
     * would replace the earlier map entry.
     */
    public static final void addAxisButtonRows(AppCompatActivity hostActivity, LinearLayout layout, Ref.ObjectRef lastChange, Ref.ObjectRef refresh,
            String question, String key, LinkedHashMap buttons, Function1 onAxisPicked) {
        addLabel(hostActivity, layout, question);
        // chunked(3) makes rows of three; a shorter last row gets wider buttons, because the
        // weights share the whole row.
        List rows = CollectionsKt.chunked(AxisOptions.ALL, 3);
        for (Object row : rows) {
            LinearLayout rowLayout = new LinearLayout(hostActivity);
            for (Number number : (Iterable<Number>) row) {
                int axis = number.intValue();
                MaterialButton button = new MaterialButton(hostActivity, null);
                List axisOptions = AxisOptions.ALL;
                button.setText(AppHelpers.axisLabel(axis));
                button.setAllCaps(false);
                button.setTextSize(16.0F);
                // Key "up" with axis 2 gives the tag "model_axes_up_2".
                button.setTag("model_axes_" + key + "_" + axis);
                // The content description repeats the question, so a screen reader hears which row
                // the axis belongs to.
                button.setContentDescription(question + ": " + AppHelpers.axisLabel(axis));
                button.setMinWidth(0);
                button.setMinimumWidth(0);
                button.setInsetTop(0);
                button.setInsetBottom(0);
                button.setCornerRadius(scaleDp(hostActivity, 12));
                button.setElevation(0.0F);
                button.setStateListAnimator(null);
                button.setPadding(0, 0, 0, 0);
                button.setOnClickListener(new RefreshClickListener(onAxisPicked, axis, lastChange, refresh));
                // The axis is boxed as an Integer key, the same form the refresh action uses to
                // look buttons up.
                buttons.put(axis, button);
                // Equal weights at 44 dp high, with 2 dp side margins and 3 dp vertical margins.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, scaleDp(hostActivity, 44), 1.0F);
                params.setMargins(scaleDp(hostActivity, 2), scaleDp(hostActivity, 3), scaleDp(hostActivity, 2), scaleDp(hostActivity, 3));
                rowLayout.addView(button, params);
            }
            layout.addView(rowLayout);
        }
    }

    /**
     * Same conversion as dpToPx for an AppCompatActivity. 24 dp at density 2.75 gives 66 px.
     */
    public static final int scaleDp(AppCompatActivity hostActivity, int dp) {
        return (int) (dp * hostActivity.getResources().getDisplayMetrics().density);
    }

    /**
     * Builds every text row of the dialog, with 10 dp padding above and 8 dp below, and returns
     * the view for later styling.
     */
    public static final TextView addTextRow(AppCompatActivity hostActivity, LinearLayout layout, String text, float textSize) {
        TextView view = new TextView(hostActivity);
        view.setText(text);
        view.setTextSize(textSize);
        view.setTextColor(-14671063);
        view.setPadding(0, scaleDp(hostActivity, 10), 0, scaleDp(hostActivity, 8));
        layout.addView(view);
        return view;
    }

    /**
     * Applies the selected and enabled state to an axis button. Disabled buttons fade to 30%
     * alpha, and selected ones get their own tint, text color and a 1 dp stroke.
     */
    public static final void styleAxisButton(AppCompatActivity hostActivity, MaterialButton button, boolean selected, boolean enabled) {
        button.setEnabled(enabled);
        button.setSelected(selected);
        button.setAlpha(enabled ? 1.0F : 0.3F);
        button.setBackgroundTintList(ColorStateList.valueOf(selected ? -1642241 : -723207));
        button.setTextColor(selected ? -9619751 : -14671063);
        button.setStrokeWidth(selected ? scaleDp(hostActivity, 1) : 0);
        // The stroke color is always set, but with width 0 unselected buttons show no border.
        button.setStrokeColor(ColorStateList.valueOf(-4664325));
    }

    /**
     * Builds a rotation button. description is both the accessibility text and a value handed to
     * the RotationClickListener, together with the holders, the rotation supplier and the value 1.
     */
    public static final MaterialButton createChoiceButton(AppCompatActivity hostActivity, Ref.ObjectRef axes, Ref.ObjectRef lastChange, Ref.ObjectRef refresh,
            String text, String description, String tag, Function0 rotation) {
        MaterialButton button = new MaterialButton(hostActivity, null);
        button.setText(text);
        button.setContentDescription(description);
        button.setTag(tag);
        button.setAllCaps(false);
        button.setTextSize(14.0F);
        button.setLetterSpacing(0.0F);
        button.setMinWidth(0);
        button.setMinimumWidth(0);
        button.setInsetTop(0);
        button.setInsetBottom(0);
        button.setCornerRadius(scaleDp(hostActivity, 14));
        button.setElevation(0.0F);
        button.setStateListAnimator(null);
        button.setPadding(scaleDp(hostActivity, 10), scaleDp(hostActivity, 8), scaleDp(hostActivity, 10), scaleDp(hostActivity, 8));
        button.setBackgroundTintList(ColorStateList.valueOf(-1379585));
        button.setTextColor(-9619751);
        button.setOnClickListener(new RotationClickListener(axes, rotation, lastChange, description, refresh, 1));
        return button;
    }

    /**
     * Refreshes depth evidence for one frame. depthValid is cleared first, so it ends false
     * whenever depth is off, unsupported, not tracking, or fails. Images are opened in
     * try-with-resources, so each one is closed even on exception.
     */
    public static void updateDepthEvidence(Frame frame, Camera camera, boolean depthEnabled, boolean depthSupported, DepthEvidence evidence) {
        evidence.depthValid = false;
        if (depthEnabled && depthSupported && camera.getTrackingState() == TrackingState.TRACKING) {
            try (Image depthImage = frame.acquireDepthImage16Bits()) {
                long frameTimestamp = frame.getTimestamp();
                long depthTimestamp = depthImage.getTimestamp();
                // The same frame and depth image as last time: the stored evidence is still valid.
                if (evidence.hasEvidence && frameTimestamp > 0L && depthTimestamp > 0L
                        && evidence.lastFrameTimestamp == frameTimestamp && evidence.lastDepthTimestamp == depthTimestamp) {
                    // Both timestamps must be positive, so a zero never matches a stored zero. A
                    // match reuses the stored evidence without reading the image again.
                    evidence.depthValid = true;
                } else if (evidence.updateDepth(depthImage)) {
                    // Raw depth is tried only when updateDepth accepted the image. If the raw or
                    // confidence image can't be had, updateRawDepth still runs with nulls and the
                    // same depth timestamp.
                    boolean rawDepthUsed = false;
                    try {
                        // Nested resources close the confidence image first, then the raw depth
                        // image.
                        try (Image rawDepthImage = frame.acquireRawDepthImage16Bits()) {
                            try (Image confidenceImage = frame.acquireRawDepthConfidenceImage()) {
                                evidence.updateRawDepth(rawDepthImage, confidenceImage, depthImage.getTimestamp());
                                rawDepthUsed = true;
                            }
                        }
                    } catch (NotYetAvailableException e) {
                        // Raw depth is not ready for this frame yet.
                    } catch (Exception e) {
                        // Other failures are logged by class name and fall through to the null
                        // update.
                        Log.w("ARPlacement", "Depth evidence unavailable: ".concat(e.getClass().getSimpleName()));
                    }
                    if (!rawDepthUsed) {
                        evidence.updateRawDepth(null, null, depthImage.getTimestamp());
                    }
                    // Timestamps are stored only if the updates left depthValid true, so a
                    // rejected update is not cached and the same images are processed again on the
                    // next call.
                    long latestFrameTimestamp = frame.getTimestamp();
                    long latestDepthTimestamp = depthImage.getTimestamp();
                    if (evidence.depthValid) {
                        evidence.lastFrameTimestamp = latestFrameTimestamp;
                        evidence.lastDepthTimestamp = latestDepthTimestamp;
                    }
                }
            } catch (NotYetAvailableException e) {
                // Depth is not ready for this frame yet.
            } catch (Exception e) {
                // Any other error is logged with its message, and depthValid stays false.
                Log.w("ARPlacement", "Depth update failed: " + e.getMessage());
            }
        }
    }
}
