/*
 * Builds and runs a 2D plan screen for a model. The constructor assembles a vertical panel of
 * rows: a header, projection and display-mode toggles, a status and tool row, an action row, a
 * viewport with a loading overlay, and a Y/X/Z coordinate card. ModelView is the shared state:
 * toggles read its projection and display mode when built, updatePointIdButton reads its
 * point-identification flag, and the constructor registers viewport, model-ready and coordinate
 * callbacks on it. Coordinate text from it reaches showCoordinate, which parses X, Y and Z and
 * restyles the height column.
 */
package app.ar3;

import android.animation.StateListAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.TooltipCompat;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.widget.TextViewCompat;

import scene.InitTask;
import app.viewer.ActionClickListener;
import app.viewer.DragCommand;
import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.ArLoadingView;
import com.example.bim_inspector.ui.ToolIconButton;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.enums.EnumEntries;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;

/**
 * Keeps references to the views that change after construction (status text, toggle buttons,
 * coordinate fields, height column) so that later calls can restyle them without searching the
 * tree.
 */
public final class PlanPanel {
    public final AppCompatActivity activity;
    public final LinearLayout root;
    public final ArLoadingView loadingView;
    /**
     * Starts true in the constructor. updateStatus can only set it to true, so it picks the status
     * wording between the two messages.
     */
    public boolean preparing;
    public final ModelView modelView;
    public final AppCompatTextView statusText;
    /**
     * Keyed by the axis letters "Y", "X" and "Z" in column order. showCoordinate looks values up
     * by these exact keys and skips any key that is absent.
     */
    public final LinkedHashMap coordinateViews;
    /**
     * Filled with one button per ModelElement entry in enum order, keyed by that entry.
     */
    public final LinkedHashMap projectionButtons;
    public final LinkedHashMap modeButtons;
    /**
     * Maps each projection to its icon resource. MapsKt.getValue throws NoSuchElementException on
     * a missing key, so every ModelElement entry needs an icon here or the constructor fails.
     */
    public final Object projectionIcons;
    /**
     * The same rule holds here: every DisplayMode entry needs an icon, since the mode loop looks
     * each one up with getValue.
     */
    public final Object modeIcons;
    /**
     * Set only inside the constructor loop when it reaches "Z". showCoordinate uses it without a
     * null check, so it relies on that loop having run.
     */
    public LinearLayout heightColumn;
    public AppCompatTextView heightTitle;

    /**
     * axesController becomes the command of the axes button and valueProvider the command of the
     * return-to-AR button. The rows are added to root from top to bottom in the order they appear
     * on screen.
     */
    public PlanPanel(final AppCompatActivity hostActivity, final Function0 axesController, final Function0 valueProvider) {
        // Assigned first because dp, createText, createButton and tintedIcon all read activity.
        this.activity = hostActivity;
        LinearLayout linearLayout = new LinearLayout((Context) hostActivity);
        linearLayout.setOrientation(1);
        linearLayout.setBackgroundColor(-723465);
        // Orientation 1 is vertical and visibility 8 is GONE, so the panel starts hidden. Being
        // clickable, the root consumes touches that land on it, so they don't pass to views behind
        // the panel.
        linearLayout.setVisibility(8);
        linearLayout.setClickable(true);
        linearLayout.setImportantForAccessibility(1);
        this.root = linearLayout;
        final ArLoadingView arLoadingView = new ArLoadingView(hostActivity, null);
        arLoadingView.setTag((Object) "plan_loading");
        // The overlay is clickable so that, while visible, it swallows touches over the viewport
        // it covers.
        arLoadingView.setClickable(true);
        arLoadingView.setPlanMode(true);
        arLoadingView.setMessage("Подготовка 2D…");
        this.loadingView = arLoadingView;
        // The panel starts in the preparing state, matching the loading overlay shown above.
        this.preparing = true;
        this.modelView = new ModelView(hostActivity);
        final AppCompatTextView systemService = this.createText("Камера · ожидание", 11.0f, -9997955, false);
        systemService.setTag((Object) "plan_status");
        systemService.setSingleLine(true);
        systemService.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        systemService.setMarqueeRepeatLimit(-1);
        // A marquee only scrolls while the view is selected, and a repeat limit of -1 makes it
        // repeat forever. Without setSelected(true) the long status would just be cut off.
        systemService.setSelected(true);
        systemService.setHorizontallyScrolling(true);
        this.statusText = systemService;
        this.coordinateViews = new LinkedHashMap();
        this.projectionButtons = new LinkedHashMap();
        this.modeButtons = new LinkedHashMap();
        // Icons are fixed when the buttons are built and again whenever updateToggleState is
        // called.
        this.projectionIcons = MapsKt.mapOf(new Pair[] {
            new Pair(ModelElement.TOP, R.drawable.ic_inspector_plan),
            new Pair(ModelElement.FRONT, R.drawable.ic_plan_front),
            new Pair(ModelElement.SIDE, R.drawable.ic_plan_side)
        });
        this.modeIcons = MapsKt.mapOf(new Pair[] {
            new Pair(DisplayMode.WIREFRAME, R.drawable.ic_plan_wire),
            new Pair(DisplayMode.COLORS, R.drawable.ic_plan_palette),
            new Pair(DisplayMode.TEXTURES, R.drawable.ic_plan_image)
        });
        final LinearLayout ar2 = new LinearLayout((Context) hostActivity);
        // Gravity 16 centers the children vertically in the header row.
        ar2.setGravity(16);
        ar2.setPadding(this.dp(16), this.dp(6), this.dp(16), this.dp(6));
        final AppCompatTextView paperTextView = this.createText("2D", 11.0f, -9619751, true);
        paperTextView.setGravity(17);
        paperTextView.setBackground((Drawable) this.roundedBackground(-723465, 6, null));
        ar2.addView((View) paperTextView, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(this.dp(36), this.dp(36)));
        final TextView paperTextView2 = this.createText("План модели", 18.0f, -14671063, true);
        paperTextView2.setGravity(16);
        // A width of 0 with weight 1 lets the title take whatever width the 36dp badge and the
        // 90dp button leave over.
        final ViewGroup.MarginLayoutParams linearLayout$LayoutParams = new LinearLayout.LayoutParams(0, this.dp(44), 1.0f);
        linearLayout$LayoutParams.setMarginStart(this.dp(10));
        ar2.addView((View) paperTextView2, (ViewGroup.LayoutParams) linearLayout$LayoutParams);
        final AppCompatButton button = this.createButton("В AR", "plan_return_ar", valueProvider);
        button.setTextSize(12.0f);
        ((TextView) button).setTextColor(-1);
        ((View) button).setPadding(this.dp(14), 0, this.dp(14), 0);
        ((TextView) button).setCompoundDrawablesRelative(this.tintedIcon(R.drawable.ic_inspector_cube, -1, 18), (Drawable) null, (Drawable) null, (Drawable) null);
        ((View) button).setBackground((Drawable) new RippleDrawable(ColorStateList.valueOf(687865855), (Drawable) this.roundedBackground(-14671063, 8, null), (Drawable) null));
        ar2.addView((View) button, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(this.dp(90), this.dp(44)));
        this.root.addView((View) ar2, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(56)));
        final LinearLayout onFinishCitizenListSelection = new LinearLayout((Context) hostActivity);
        onFinishCitizenListSelection.setGravity(16);
        onFinishCitizenListSelection.setPadding(this.dp(14), 0, this.dp(14), 0);
        final LinearLayout parent = new LinearLayout((Context) hostActivity);
        parent.setGravity(16);
        parent.setBackground((Drawable) this.roundedBackground(-723465, 8, null));
        final int dp = this.dp(3);
        parent.setPadding(dp, dp, dp, dp);
        final EnumEntries projectionEntries = ModelElement.entries;
        final Iterator listIterator = projectionEntries.iterator();
        while (listIterator.hasNext()) {
            final ModelElement modelElement = (ModelElement) listIterator.next();
            // Each toggle's tag is "plan_projection_" plus the enum constant name, for example
            // "plan_projection_TOP" for ModelElement.TOP.
            final AppCompatButton andPutKAndUpdateV = this.createButton(modelElement.label, "plan_projection_" + modelElement.name(), new DragCommand(this, 8, modelElement));
            this.projectionButtons.put(modelElement, andPutKAndUpdateV);
            // Only the button whose entry equals the model view's current projection starts
            // selected. Projection toggles pass outlined = true, so the selected one gets a white
            // fill with a stroke.
            this.updateToggleState((Button) andPutKAndUpdateV, modelElement == this.modelView.getProjection(), ((Number) MapsKt.getValue((Map) this.projectionIcons, modelElement)).intValue(), true);
            // Width 0 with weight 1 gives each projection toggle an equal share of the segmented
            // group.
            parent.addView((View) andPutKAndUpdateV, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
        onFinishCitizenListSelection.addView((View) parent, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, this.dp(44), 1.0f));
        final ImageButton imageButton = new ImageButton((Context) hostActivity);
        imageButton.setTag((Object) "plan_fit");
        imageButton.setContentDescription((CharSequence) "Вписать модель");
        TooltipCompat.setTooltipText(imageButton, "Вписать модель");
        imageButton.setImageDrawable(this.tintedIcon(R.drawable.ic_plan_fit, -14671063, 22));
        final int dp2 = this.dp(11);
        imageButton.setPadding(dp2, dp2, dp2, dp2);
        // Rounded background with a 1dp stroke, wrapped in a ripple for press feedback.
        imageButton.setBackground((Drawable) new RippleDrawable(ColorStateList.valueOf(342701785), (Drawable) this.roundedBackground(-1, 12, -2104344), (Drawable) null));
        // MarkerClickListener is built with codes 0, 1 and 2 in this constructor, for the section,
        // fit and status listeners respectively.
        imageButton.setOnClickListener((View.OnClickListener) new MarkerClickListener(this, 1));
        final ViewGroup.MarginLayoutParams linearLayout$LayoutParams2 = new LinearLayout.LayoutParams(this.dp(44), this.dp(44));
        linearLayout$LayoutParams2.setMarginStart(this.dp(8));
        onFinishCitizenListSelection.addView((View) imageButton, (ViewGroup.LayoutParams) linearLayout$LayoutParams2);
        this.root.addView((View) onFinishCitizenListSelection, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(52)));
        final LinearLayout hostActivity2 = new LinearLayout((Context) hostActivity);
        hostActivity2.setPadding(this.dp(14), this.dp(3), this.dp(14), this.dp(3));
        hostActivity2.setGravity(16);
        final EnumEntries modeEntries = DisplayMode.entries;
        final Iterator listIterator2 = modeEntries.iterator();
        while (listIterator2.hasNext()) {
            final DisplayMode displayMode = (DisplayMode) listIterator2.next();
            final AppCompatButton andPutKAndUpdateV2 = this.createButton(displayMode.label, "plan_mode_" + displayMode.name(), new DragCommand(this, 11, displayMode));
            this.modeButtons.put(displayMode, andPutKAndUpdateV2);
            // Mode toggles pass outlined = false, so the selected mode gets a plain fill with no
            // stroke and the unselected ones stay transparent.
            this.updateToggleState((Button) andPutKAndUpdateV2, displayMode == this.modelView.getDisplayMode(), ((Number) MapsKt.getValue((Map) this.modeIcons, displayMode)).intValue(), false);
            hostActivity2.addView((View) andPutKAndUpdateV2, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
        this.root.addView((View) hostActivity2, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(44)));
        this.statusText.setGravity(16);
        this.statusText.setPadding(this.dp(14), 0, this.dp(8), 0);
        ((View) this.statusText).setContentDescription((CharSequence) "Состояние камеры и QR-привязки. Подробнее");
        ((View) this.statusText).setOnClickListener((View.OnClickListener) new MarkerClickListener(this, 2));
        final LinearLayout parent2 = new LinearLayout((Context) hostActivity);
        parent2.setGravity(16);
        parent2.setPadding(0, 0, this.dp(14), 0);
        // The status text takes the row width left after the 64dp axes button and the 88dp
        // point-ID button.
        parent2.addView((View) this.statusText, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, this.dp(48), 1.0f));
        final AppCompatButton andPutKAndUpdateV3 = this.createButton("СК", "plan_axes", new DragCommand(this, 12, axesController));
        andPutKAndUpdateV3.setTextColor(-9619751);
        andPutKAndUpdateV3.setContentDescription((CharSequence) "Система координат модели: поворот и направления");
        ((TextView) andPutKAndUpdateV3).setCompoundDrawablesRelative(this.tintedIcon(R.drawable.ic_plan_axes, -9619751, 16), (Drawable) null, (Drawable) null, (Drawable) null);
        ((View) andPutKAndUpdateV3).setBackground((Drawable) new RippleDrawable(ColorStateList.valueOf(342701785), (Drawable) this.roundedBackground(-1, 10, -2104344), (Drawable) null));
        parent2.addView((View) andPutKAndUpdateV3, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(this.dp(64), this.dp(48)));
        final AppCompatButton andPutKAndUpdateV4 = this.createButton("ID точки", "plan_id_point", new InitTask(1));
        // This replaces the listener that createButton installed from InitTask(1), because a View
        // holds only one click listener. The point-ID button reacts only through
        // ActionClickListener.
        andPutKAndUpdateV4.setOnClickListener((View.OnClickListener) new ActionClickListener(this, 2, andPutKAndUpdateV4));
        final ViewGroup.MarginLayoutParams linearLayout$LayoutParams3 = new LinearLayout.LayoutParams(this.dp(88), this.dp(48));
        linearLayout$LayoutParams3.setMarginStart(this.dp(8));
        parent2.addView((View) andPutKAndUpdateV4, (ViewGroup.LayoutParams) linearLayout$LayoutParams3);
        // Called once here so the button's selected state, colors and description match the model
        // view's flag before the user touches it.
        updatePointIdButton(this, andPutKAndUpdateV4);
        this.root.addView((View) parent2, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(52)));
        final LinearLayout parent3 = new LinearLayout((Context) hostActivity);
        parent3.setGravity(16);
        parent3.setPadding(this.dp(14), 0, this.dp(14), 0);
        final AppCompatButton andPutKAndUpdateV5 = this.createButton("Размеры", "plan_dimensions", new DialogAction(this, 2));
        andPutKAndUpdateV5.setTextColor(-14671063);
        ((View) andPutKAndUpdateV5).setBackground((Drawable) this.roundedBackground(-1, 8, -2104344));
        // The text is replaced by the version from ArSessionHelper.withProBadge. The content
        // description set next says in words that the feature is PRO, which a badge may not convey
        // to a screen reader.
        andPutKAndUpdateV5.setText((CharSequence) ArSessionHelper.withProBadge(hostActivity, "Размеры"));
        ((View) andPutKAndUpdateV5).setContentDescription((CharSequence) "Размеры с привязками · PRO");
        parent3.addView((View) andPutKAndUpdateV5, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, this.dp(40), 1.0f));
        final AppCompatButton andPutKAndUpdateV6 = this.createButton("Чертёж", "plan_export", new DialogAction(this, 0));
        andPutKAndUpdateV6.setText((CharSequence) ArSessionHelper.withProBadge(hostActivity, "Чертёж"));
        ((View) andPutKAndUpdateV6).setContentDescription((CharSequence) "2D-чертёж в PDF · PRO");
        andPutKAndUpdateV6.setTextColor(-14671063);
        ((View) andPutKAndUpdateV6).setBackground((Drawable) this.roundedBackground(-1, 8, -2104344));
        ((TextView) andPutKAndUpdateV6).setCompoundDrawablesRelative(this.tintedIcon(R.drawable.ic_plan_drawing, -14671063, 18), (Drawable) null, (Drawable) null, (Drawable) null);
        final ViewGroup.MarginLayoutParams linearLayout$LayoutParams4 = new LinearLayout.LayoutParams(0, this.dp(40), 1.0f);
        linearLayout$LayoutParams4.setMarginStart(this.dp(8));
        parent3.addView((View) andPutKAndUpdateV6, (ViewGroup.LayoutParams) linearLayout$LayoutParams4);
        this.root.addView((View) parent3, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(46)));
        final MeasureTool measurements$app_release = this.modelView.getMeasurements$app_release();
        // The measurement tool's history handler is given the dimensions button and this panel,
        // which ties measure history events to that button.
        measurements$app_release.historyHandler = new DragCommand(andPutKAndUpdateV5, 9, this);
        final MeasureView onFinishPeopleSelect = new MeasureView(hostActivity);
        final LinearLayout hostActivity3 = new LinearLayout((Context) hostActivity);
        hostActivity3.setOrientation(1);
        // In this column the model view gets weight 3 and the measure strip below it weight 1, so
        // it takes three quarters of the column's height.
        hostActivity3.addView((View) this.modelView, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, 0, 3.0f));
        final FrameLayout hostActivity4 = new FrameLayout((Context) hostActivity);
        hostActivity4.addView((View) onFinishPeopleSelect, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(-1, -1));
        final ToolIconButton sectionLockButton = new ToolIconButton(hostActivity, null);
        sectionLockButton.setCaptionText("Срез");
        sectionLockButton.setProFeature(true);
        sectionLockButton.setTag((Object) "plan_section_lock");
        sectionLockButton.setBackground((Drawable) new RippleDrawable(ColorStateList.valueOf(342701785), (Drawable) this.roundedBackground(-1, 8, -2104344), (Drawable) null));
        final int dp3 = this.dp(12);
        sectionLockButton.setPadding(dp3, dp3, dp3, dp3);
        sectionLockButton.setOnClickListener((View.OnClickListener) new MarkerClickListener(this, 0));
        // Gravity 8388627 is START combined with CENTER_VERTICAL, pinning the section button to
        // the leading edge of the measure strip.
        final FrameLayout.LayoutParams frameLayout$LayoutParams = new FrameLayout.LayoutParams(this.dp(44), this.dp(44), 8388627);
        frameLayout$LayoutParams.leftMargin = this.dp(6);
        hostActivity4.addView((View) sectionLockButton, (ViewGroup.LayoutParams) frameLayout$LayoutParams);
        hostActivity3.addView((View) hostActivity4, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, 0, 1.0f));
        // On each viewport change the callback is handed the measure view, the section button and
        // this panel, so those two views can follow the viewport.
        this.modelView.setOnViewportChanged$app_release(new ViewStateUpdater(onFinishPeopleSelect, sectionLockButton, this, 1));
        final FrameLayout hostActivity5 = new FrameLayout((Context) hostActivity);
        hostActivity5.addView((View) hostActivity3, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(-1, -1));
        // Added after the content so the FrameLayout draws it on top and it covers the whole
        // viewport while visible.
        hostActivity5.addView((View) this.loadingView, (ViewGroup.LayoutParams) new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 makes the viewport fill all vertical space the fixed-height rows
        // above and the card below don't use.
        this.root.addView((View) hostActivity5, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, 0, 1.0f));
        this.modelView.setOnModelReady(new DialogAction(this, 1));
        final LinearLayout parent4 = new LinearLayout((Context) hostActivity);
        parent4.setOrientation(1);
        parent4.setPadding(this.dp(14), this.dp(8), this.dp(14), this.dp(12));
        final LinearLayout container = new LinearLayout((Context) hostActivity);
        container.setOrientation(1);
        container.setBackground((Drawable) this.roundedBackground(-1, 8, -2104344));
        final int dp4 = this.dp(14);
        final int dp5 = this.dp(10);
        final int dp6 = this.dp(14);
        final int dp7 = this.dp(9);
        container.setPadding(dp4, dp5, dp6, dp7);
        final LinearLayout parent5 = new LinearLayout((Context) hostActivity);
        // Columns are built in the order Y, X, Z, left to right. Only Z gets the longer title and
        // becomes the height column that showCoordinate restyles.
        for (final String value : (List<String>) ArraysKt.asList(new String[] {"Y", "X", "Z"})) {
            final LinearLayout parent6 = new LinearLayout((Context) hostActivity);
            parent6.setOrientation(1);
            final AppCompatTextView paperTextView3 = this.createText(Intrinsics.areEqual(value, "Z") ? "Z · высота" : value, 10.0f, -9997955, false);
            parent6.addView((View) paperTextView3);
            if (Intrinsics.areEqual(value, "Z")) {
                this.heightColumn = parent6;
                this.heightTitle = paperTextView3;
                // Extra inner padding leaves room around the column for the rounded highlight that
                // showCoordinate may set as its background.
                this.heightColumn.setPadding(this.dp(7), this.dp(2), this.dp(5), 0);
            }
            // Each value starts as a dash until the first coordinate text arrives.
            final AppCompatTextView setValueLockedText = this.createText("—", 16.0f, -14671063, true);
            setValueLockedText.setTag((Object) ("plan_coordinate_" + value));
            // A monospace face keeps the digits the same width, so values don't shift sideways as
            // they change.
            setValueLockedText.setTypeface(Typeface.create("monospace", 0));
            if (Build.VERSION.SDK_INT >= 27) {
                // Auto-size runs from 9 to 16 in steps of 1, and unit 2 is
                // TypedValue.COMPLEX_UNIT_SP, so long values shrink to fit the fixed 26dp row.
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(setValueLockedText, 9, 16, 1, 2);
            }
            else {
                setValueLockedText.setAutoSizeTextTypeUniformWithConfiguration(9, 16, 1, 2);
            }
            setValueLockedText.setContentDescription((CharSequence) ("Координата " + value));
            this.coordinateViews.put(value, setValueLockedText);
            parent6.addView((View) setValueLockedText, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(26)));
            parent5.addView((View) parent6, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(0, -1, 1.0f));
        }
        container.addView((View) parent5, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, this.dp(43)));
        parent4.addView((View) container, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, -2));
        this.root.addView((View) parent4, (ViewGroup.LayoutParams) new LinearLayout.LayoutParams(-1, -2));
        // Registers a callback object that names showCoordinate, so coordinate strings from the
        // model view are routed into that method.
        this.modelView.setOnCoordinate(new AnchorTransformFunction(1, this, PlanPanel.class, "showCoordinate", "showCoordinate(Ljava/lang/String;)V", 0, 0, 0));
    }
    
    /**
     * Reads the point-identification flag from the model view each time, so it must be called
     * again after that flag changes to keep the button's look and spoken description in step.
     */
    public static final void updatePointIdButton(final PlanPanel planPanel, final AppCompatButton paperButton) {
        final boolean pointIdentification = planPanel.modelView.getPointIdentification();
        ((Button) paperButton).setSelected(pointIdentification);
        String s;
        if (pointIdentification) {
            s = "включено, перетаскивайте круг у стрелки";
        }
        else {
            s = "выключено";
        }
        ((TextView) paperButton).setTextColor(pointIdentification ? -9619751 : -9997955);
        ((View) paperButton).setBackground((Drawable) new RippleDrawable(ColorStateList.valueOf(342701785), (Drawable) planPanel.roundedBackground(pointIdentification ? -988418 : -1, 10, -2104344), (Drawable) null));
        ((View) paperButton).setContentDescription((CharSequence) "ID точки: ".concat(s));
    }
    
    /**
     * Returns a compact one-line button with the given text, tag and click command; callers
     * restyle it further as needed. The text doubles as the content description until a caller
     * replaces it.
     */
    public final AppCompatButton createButton(final String s, final String s2, final Function0 valueProvider) {
        final AppCompatButton paperButton = new AppCompatButton(this.activity, null);
        ((TextView) paperButton).setText((CharSequence) s);
        ((View) paperButton).setTag((Object) s2);
        ((View) paperButton).setContentDescription((CharSequence) s);
        paperButton.setAllCaps(false);
        paperButton.setTextSize(12.0f);
        final Context context = ((View) paperButton).getContext();
        final Typeface load = ResourcesCompat.getFont(context, R.font.inter_semibold);
        // ResourcesCompat.getFont returns null when the font can't be loaded, and this turns that
        // into an IllegalArgumentException instead of falling back to a default face.
        if (load == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        ((TextView) paperButton).setTypeface(load);
        ((TextView) paperButton).setIncludeFontPadding(false);
        ((TextView) paperButton).setMinWidth(0);
        ((View) paperButton).setMinimumWidth(0);
        ((TextView) paperButton).setMinHeight(0);
        ((View) paperButton).setMinimumHeight(0);
        final int dp = this.dp(8);
        ((View) paperButton).setPadding(dp, 0, dp, 0);
        ((TextView) paperButton).setGravity(17);
        ((TextView) paperButton).setMaxLines(1);
        if (Build.VERSION.SDK_INT >= 27) {
            // Text shrinks from 12 down to 9 sp in 1 sp steps instead of wrapping, which works
            // with the single-line limit above.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(paperButton, 9, 12, 1, 2);
        }
        else {
            paperButton.setAutoSizeTextTypeUniformWithConfiguration(9, 12, 1, 2);
        }
        ((View) paperButton).setElevation(0.0f);
        ((View) paperButton).setStateListAnimator((StateListAnimator) null);
        ((View) paperButton).setBackgroundTintList((ColorStateList) null);
        ((TextView) paperButton).setCompoundDrawablePadding(this.dp(5));
        ((View) paperButton).setOnClickListener((View.OnClickListener) new ClickAction(1, valueProvider));
        return paperButton;
    }
    
    public final int dp(final int value) {
        // The product is truncated toward zero, so density 2.75 with 3dp gives 8.25 and returns 8
        // pixels.
        return (int) (this.activity.getResources().getDisplayMetrics().density * value);
    }
    
    public final Drawable tintedIcon(final int resId, final int color, final int sizeDp) {
        final Drawable drawable = this.activity.getDrawable(resId);
        // Throws if the resource id can't be resolved to a drawable.
        Intrinsics.checkNotNull(drawable);
        // mutate gives this drawable its own state, so the tint below doesn't leak to other users
        // of the same resource.
        final Drawable mutate = drawable.mutate();
        mutate.setTint(color);
        final int dp2 = this.dp(sizeDp);
        // Bounds must be set because setCompoundDrawablesRelative, unlike the WithIntrinsicBounds
        // variant, draws the drawable at its current bounds, giving a square sizeDp icon.
        mutate.setBounds(0, 0, dp2, dp2);
        return mutate;
    }
    
    public final AppCompatTextView createText(final String s, final float textSize, final int color, final boolean bold) {
        final AppCompatTextView textView = new AppCompatTextView(this.activity, null);
        ((TextView) textView).setText((CharSequence) s);
        ((TextView) textView).setTextSize(textSize);
        ((TextView) textView).setTextColor(color);
        ((TextView) textView).setIncludeFontPadding(false);
        final Context context = ((View) textView).getContext();
        // bold chooses the semibold face, otherwise the regular one; a face that fails to load
        // throws, as in createButton.
        final Typeface load = ResourcesCompat.getFont(context, bold ? R.font.inter_semibold : R.font.inter_regular);
        if (load == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        ((TextView) textView).setTypeface(load);
        ((TextView) textView).setMaxLines(1);
        ((TextView) textView).setEllipsize(TextUtils.TruncateAt.END);
        return textView;
    }
    
    /**
     * A true argument sets the flag and shows the loading overlay. A false argument leaves both
     * the flag and the overlay as they are, so the text then only reflects whatever the field
     * already holds.
     */
    public final void updateStatus(final boolean preparing) {
        if (preparing) {
            this.preparing = preparing;
            this.loadingView.setVisibility(0);
        }
        String s;
        if (this.preparing) {
            s = "Подготовка модели…";
        }
        else {
            s = "Исходные координаты";
        }
        ((TextView) this.statusText).setText((CharSequence) s);
    }
    
    /**
     * strokeColor is nullable: null gives a plain rounded fill, and any value adds a 1dp border in
     * that color.
     */
    public final GradientDrawable roundedBackground(final int color, final int radiusDp, final Integer strokeColor) {
        final GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setColor(color);
        gradientDrawable.setCornerRadius((float) this.dp(radiusDp));
        if (strokeColor != null) {
            final int intValue = strokeColor;
            gradientDrawable.setStroke(this.dp(1), intValue);
        }
        return gradientDrawable;
    }
    
    /**
     * Pulls up to three values out of the coordinate text. Each pattern captures the run of
     * non-space characters after its label, for example "Точка модели: X 1.20 · Y 3.40 Высота Z:
     * 0.50" gives X "1.20", Y "3.40" and Z "0.50".
     */
    public final void showCoordinate(final String s) {
        final Pattern compile = Pattern.compile("Высота Z: ([^ ]+)");
        final Matcher matcher = compile.matcher((CharSequence) s);
        // find(0) resets the matcher and searches from the start, so a label may sit anywhere in
        // the text. A matcher with no match is turned into null.
        final Matcher find = matcher.find(0) ? matcher : null;
        String s4;
        if (find != null) {
            s4 = find.group(1);
        }
        else {
            s4 = null;
        }
        final Pattern compile2 = Pattern.compile("Точка модели: X ([^ ]+)");
        final Matcher matcher2 = compile2.matcher((CharSequence) s);
        final Matcher find2 = matcher2.find(0) ? matcher2 : null;
        String s5;
        if (find2 != null) {
            s5 = find2.group(1);
        }
        else {
            s5 = null;
        }
        // The Y pattern is anchored on a middle dot followed by "Y", so Y is found only when it
        // comes after that separator.
        final Pattern compile3 = Pattern.compile("\u00b7 Y ([^ ]+)");
        final Matcher matcher3 = compile3.matcher((CharSequence) s);
        final Matcher find3 = matcher3.find(0) ? matcher3 : null;
        String s6;
        if (find3 != null) {
            s6 = find3.group(1);
        }
        else {
            s6 = null;
        }
        // The height column is highlighted when b is true or the projection is not TOP. The "Z
        // среза" title and the section description need b itself.
        final ModelElement top = ModelElement.TOP;
        final ModelView modelView = this.modelView;
        // The height is a section height only when all three values were parsed in the top projection
        final boolean b = s4 != null && s5 != null && s6 != null && modelView.getCoordinateIsSection() && modelView.getProjection() == top;
        final LinkedHashMap coordinateViews = this.coordinateViews;
        // A value that wasn't found shows as a dash, so an old reading never stays on screen next
        // to a new one.
        final TextView paperTextView = (TextView) coordinateViews.get("X");
        if (paperTextView != null) {
            String text;
            if (s5 == null) {
                text = "—";
            }
            else {
                text = s5;
            }
            paperTextView.setText((CharSequence) text);
        }
        final TextView textView = (TextView) coordinateViews.get("Y");
        if (textView != null) {
            String text2;
            if (s6 == null) {
                text2 = "—";
            }
            else {
                text2 = s6;
            }
            textView.setText((CharSequence) text2);
        }
        final TextView textView2 = (TextView) coordinateViews.get("Z");
        if (textView2 != null) {
            String text3;
            if (s4 == null) {
                text3 = "—";
            }
            else {
                text3 = s4;
            }
            textView2.setText((CharSequence) text3);
        }
        // The height column is highlighted for a section height or any projection other than top
        final boolean highlighted = b || modelView.getProjection() != top;
        final LinearLayout heightColumn = this.heightColumn;
        // A highlighted column gets a rounded tinted background, and null removes it again when
        // the highlight goes away.
        heightColumn.setBackground(highlighted ? ((Drawable) this.roundedBackground(-988418, 8, null)) : null);
        final TextView heightTitle = this.heightTitle;
        heightTitle.setText((CharSequence) (b ? "Z среза" : "Z · высота"));
        heightTitle.setTextColor(highlighted ? -9619751 : -9997955);
        // The weight number only feeds the font choice below: highlighted 600 maps to semibold and
        // plain 400 to regular, split at 500.
        final int weight = highlighted ? 600 : 400;
        int fontRes;
        if (weight >= 500) {
            fontRes = R.font.inter_semibold;
        }
        else {
            fontRes = R.font.inter_regular;
        }
        final Typeface load = ResourcesCompat.getFont(this.activity, fontRes);
        if (load == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        heightTitle.setTypeface(load);
        final TextView textView3 = (TextView) coordinateViews.get("Z");
        if (textView3 != null) {
            textView3.setTextColor(highlighted ? -9619751 : -14671063);
            // Typeface style 1 is bold and 0 normal, so the Z value turns bold monospace while
            // highlighted.
            textView3.setTypeface(Typeface.create("monospace", highlighted ? 1 : 0));
            String contentDescription;
            if (b) {
                // With b true s4 can't be null, so the description always includes the parsed
                // height.
                contentDescription = "Высота среза Z: " + s4;
            }
            else {
                contentDescription = "Координата Z";
            }
            ((View) textView3).setContentDescription((CharSequence) contentDescription);
        }
    }
    
    /**
     * Restyles one toggle for its state, and the same call serves first setup and later changes.
     * The text color and icon tint follow the selected state, and the icon is drawn at 18dp.
     */
    public final void updateToggleState(final Button button, final boolean selected, final int iconRes, final boolean outlined) {
        final int textColor = selected ? -9619751 : -9997955;
        button.setSelected(selected);
        ((TextView) button).setTextColor(textColor);
        ((TextView) button).setCompoundDrawablesRelative(this.tintedIcon(iconRes, textColor, 18), (Drawable) null, (Drawable) null, (Drawable) null);
        // Three cases: selected and outlined gives fill -1 with a stroke, selected alone gives
        // fill -988418 with no stroke, and unselected gives 0, which is fully transparent. Only
        // the first case gets a stroke.
        final int fillColor = selected && outlined ? -1 : selected ? -988418 : 0;
        ((View) button).setBackground((Drawable) new RippleDrawable(ColorStateList.valueOf(342701785), (Drawable) this.roundedBackground(fillColor, 6, selected && outlined ? Integer.valueOf(-2104344) : null), (Drawable) null));
    }
}
