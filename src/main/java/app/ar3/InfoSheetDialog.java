/*
 * Builds a rounded card dialog entirely in code: a header with icon, title and close button, a
 * scrolling content column, and a footer holding a hidden action button and an optional status
 * button. Callers append text, sections, input fields or the privacy notice to contentLayout in
 * display order, style the footer buttons, then call show, which sizes the window from the visible
 * screen area and the measured content. Paddings, margins, radii and box sizes are given in dp and
 * converted by dp, which reads the activity's density. Button clicks are handed to Function0
 * callbacks through ClickAction listeners.
 */
package app.ar3;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.text.HtmlCompat;

import com.example.bim_inspector.R;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

/**
 * Keeps its views public so callers can reach the content column, footer and buttons directly
 * after construction.
 */
public final class InfoSheetDialog extends Dialog {
    public final ImageButton closeButton;
    public final AppCompatButton actionButton;
    public final LinearLayout rootLayout;
    public final LinearLayout footerLayout;
    public final LinearLayout contentLayout;
    /**
     * Null until the first showStatus call creates and adds it, then reused so later calls restyle
     * one button instead of stacking new ones.
     */
    public AppCompatButton statusView;

    public InfoSheetDialog(Activity activity, CharSequence title, int iconRes) {
        super(activity);
        // Assigned first because createColumn, dp and the other builders read activity; building
        // views before this line would hit a null activity.
        this.activity = activity;
        this.actionButton = new AppCompatButton(activity, null);
        this.rootLayout = createColumn();
        this.footerLayout = createColumn();
        this.contentLayout = createColumn();
        this.closeButton = new ImageButton(activity);
        // Feature 1 is Window.FEATURE_NO_TITLE, which must be requested before setContentView
        // further down.
        requestWindowFeature(1);

        rootLayout.setBackground(createRoundedBackground(-1, 12));
        // Clipping to the outline keeps the children's backgrounds inside the 12 dp rounded
        // corners.
        rootLayout.setClipToOutline(true);

        LinearLayout header = new LinearLayout(activity);
        // 16 is Gravity.CENTER_VERTICAL, so icon, title and close button share one centre line.
        header.setGravity(16);
        header.setPadding(dp(20), dp(18), dp(12), dp(12));

        ImageView icon = new ImageView(activity);
        icon.setImageResource(iconRes);
        icon.setImageTintList(ColorStateList.valueOf(-14671063));
        icon.setPadding(dp(6), dp(6), dp(6), dp(6));
        icon.setBackground(createRoundedBackground(-723465, 6));
        // 2 is IMPORTANT_FOR_ACCESSIBILITY_NO: the icon is decorative and screen readers read the
        // title instead.
        icon.setImportantForAccessibility(2);
        header.addView(icon, new LinearLayout.LayoutParams(dp(32), dp(32)));

        TextView titleView = createTextView(title, 18.0f, true);
        // Zero width with weight 1 gives the title whatever the 32 dp icon and 48 dp close button
        // leave, so long titles wrap instead of pushing the button off.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(0, -2, 1.0f);
        titleParams.setMarginStart(dp(10));
        header.addView(titleView, titleParams);

        closeButton.setImageResource(R.drawable.ic_converter_close);
        closeButton.setBackground(createRipple(createRoundedBackground(0, 24)));
        closeButton.setContentDescription("Закрыть");
        closeButton.setPadding(dp(12), dp(12), dp(12), dp(12));
        // Closing cancels the dialog, so its cancel listener runs as for the back key.
        closeButton.setOnClickListener(v -> cancel());
        header.addView(closeButton, new LinearLayout.LayoutParams(dp(48), dp(48)));

        contentLayout.setPadding(dp(20), dp(6), dp(20), dp(16));
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(false);
        scroll.setClipToPadding(true);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.addView(this.contentLayout);

        rootLayout.addView(header);
        // Weight 1 with wrap_content lets the scroll view grow with its content but shrink when
        // the whole card exceeds the height show measures against, keeping header and footer on
        // screen.
        rootLayout.addView(scroll, new LinearLayout.LayoutParams(-1, -2, 1.0f));

        footerLayout.setPadding(dp(20), dp(12), dp(20), dp(20));
        // 8 is View.GONE, so the action button takes no space until styleButton makes it visible.
        actionButton.setVisibility(8);
        footerLayout.addView(actionButton, new LinearLayout.LayoutParams(-1, dp(48)));
        rootLayout.addView(footerLayout);

        setContentView(rootLayout);
        setCanceledOnTouchOutside(true);

        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(0));
            // Flag 2 is FLAG_DIM_BEHIND; with the transparent window background only the rounded
            // root shows over a 38% dim.
            window.addFlags(2);
            window.setDimAmount(0.38f);
        }
    }

    @Override
    public final void setCancelable(boolean cancelable) {
        super.setCancelable(cancelable);
        // 4 is View.INVISIBLE rather than GONE, so the 48 dp slot stays and the title width does
        // not change when cancelability toggles.
        this.closeButton.setVisibility(cancelable ? 0 : 4);
    }

    /**
     * Appends a 14 sp regular paragraph to the content with a 20 dp gap below.
     */
    public final void addText(String text) {
        TextView view = createTextView(text, 14.0f, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(20);
        this.contentLayout.addView(view, params);
    }

    /**
     * Wraps a single-line edit text in an outlined TextInputLayout labelled by hint, appends it to
     * the content, and returns the edit text so the caller can read or watch its value.
     */
    public final TextInputEditText addInputField(final int inputType, String hint, String initialValue) {
        Context context = this.activity;
        final TextInputEditText editText = new TextInputEditText(context, null);
        // The edit text's own background is removed so only the TextInputLayout box outline is
        // drawn.
        editText.setBackground(null);
        editText.setPadding(dp(16), dp(16), dp(16), dp(16));
        editText.setText(initialValue);
        editText.setTextSize(15.0f);
        editText.setTextColor(-14671063);
        editText.setSingleLine(true);
        editText.setInputType(inputType);
        // setImportantForAutofill exists only from API 26, so older devices skip it.
        if (Build.VERSION.SDK_INT >= 26) {
            editText.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
        }
        TextInputLayout layout = new TextInputLayout(context, null);
        // 2 is BOX_BACKGROUND_OUTLINE, the box the 8 dp corner radii below apply to.
        layout.setBoxBackgroundMode(2);
        layout.setHint(hint);
        layout.setBoxCornerRadii(dp(8), dp(8), dp(8), dp(8));
        layout.addView(editText, new LinearLayout.LayoutParams(-1, -2));

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.bottomMargin = dp(12);
        this.contentLayout.addView(layout, params);

        return editText;
    }

    /**
     * Appends a tinted 8 dp rounded card with a bold title and the description 6 dp beneath it, 12
     * dp above the next item.
     */
    public final void addSection(String title, String description) {
        LinearLayout section = createColumn();
        section.setBackground(createRoundedBackground(-723465, 8));
        section.setPadding(dp(16), dp(14), dp(16), dp(14));
        section.addView(createTextView(title, 14.0f, true));
        TextView desc = createTextView(description, 13.0f, false);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = dp(6);
        section.addView(desc, params);

        LinearLayout.LayoutParams sectionParams = new LinearLayout.LayoutParams(-1, -2);
        sectionParams.bottomMargin = dp(12);
        this.contentLayout.addView(section, sectionParams);
    }

    static {
        ZERO_VALUE = 0;
    }

    /**
     * Orientation 1 is VERTICAL; every column in the dialog comes from here.
     */
    public final LinearLayout createColumn() {
        LinearLayout layout = new LinearLayout(this.activity);
        layout.setOrientation(1);
        return layout;
    }

    /**
     * The radius goes through dp, so 12 at density 3 becomes 36 px.
     */
    public final GradientDrawable createRoundedBackground(int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setColor(color);
        drawable.setCornerRadius(dp(radiusDp));
        return drawable;
    }

    public final RippleDrawable createRipple(GradientDrawable bg) {
        // The white rounded drawable serves only as the ripple mask, so the ripple is confined to
        // a 10 dp rounded shape whatever radius bg has, while bg stays the visible background.
        return new RippleDrawable(ColorStateList.valueOf(409810649), bg, createRoundedBackground(-1, 10));
    }

    /**
     * bold picks the darker colour and semibold font, otherwise the lighter colour and regular
     * font.
     */
    public final TextView createTextView(CharSequence text, float size, boolean bold) {
        TextView view = new TextView(this.activity);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(bold ? -14671063 : -9997955);
        Context c = view.getContext();
        Typeface typeface = bold ? ResourcesCompat.getFont(c, R.font.inter_semibold) : ResourcesCompat.getFont(c, R.font.inter_regular);
        // A null font ends in IllegalArgumentException instead of falling back to the system
        // typeface.
        if (typeface == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        view.setTypeface(typeface);
        // Adds 3 dp of extra spacing to every line on top of the normal line height.
        view.setLineSpacing(dp(3), 1.0f);
        view.setIncludeFontPadding(false);
        return view;
    }

    /**
     * The product is truncated toward zero: at density 2.75, dp(3) is 8.25 and gives 8 px, while
     * dp(20) gives 55.
     */
    public final int dp(int value) {
        float density = this.activity.getResources().getDisplayMetrics().density;
        return (int) (value * density);
    }


    @Override
    public final void show() {
        // The dialog is shown first so its window and content exist; the sizing below then
        // replaces the default window layout.
        super.show();
        Rect visibleFrame = new Rect();
        this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleFrame);
        // Width is clamped to 240..520 dp, height is at least 200 dp
        int maxW = visibleFrame.width() - dp(24);
        int minW = dp(240);
        // With a 1080 px wide frame at density 2.75, maxW is 1014, minW 660 and the cap 1430, so w
        // is 1014; on a 400 px frame w would rise to 660.
        int w = Math.min(Math.max(maxW, minW), dp(520));
        int h = Math.max(visibleFrame.height() - dp(32), dp(200));
        // Width is EXACTLY w and height AT_MOST h, so the root chooses its own height up to h.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(w, 1073741824);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(h, Integer.MIN_VALUE);
        this.rootLayout.measure(widthSpec, heightSpec);
        Window window = getWindow();
        if (window != null) {
            // The window gets the measured height capped at h, so short content yields a short
            // card instead of a full-height one.
            window.setLayout(w, Math.min(this.rootLayout.getMeasuredHeight(), h));
        }
    }

    public final void showStatus(String text) {
        AppCompatButton status;
        if (statusView == null) {
            status = new AppCompatButton(this.activity, null);
            statusView = status;
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(48));
            params.topMargin = dp(10);
            this.footerLayout.addView(status, params);
        } else {
            status = this.statusView;
        }
        // Passing true then false gives the secondary colours; the callback is a
        // DialogDismissAction built from this dialog with mode 2.
        styleButton(status, text, true, false, new app.ifc.DialogDismissAction(this, 2));
    }

    // Bits 2 and 4 of flags turn the secondary and outline styles off
    public static void styleActionButton$default(InfoSheetDialog dialog, String str, Function0 valueProvider, int flags) {
        // flags 0 leaves both on and the outline colours win in styleButton, flags 4 gives the
        // secondary style, and flags 6 gives the dark primary style.
        boolean secondary = (flags & 2) == 0;
        boolean outline = (flags & 4) == 0;
        dialog.styleButton(dialog.actionButton, str, secondary, outline, valueProvider);
    }

    /** The action button under the name the settings and licence sheets use (same flags). */
    public static void addButton(InfoSheetDialog dialog, String text, Function0 onClick, int flags) {
        styleActionButton$default(dialog, text, onClick, flags);
    }

    /** The closing button under the name some sheets use: see showStatus. */
    public final void addDismissButton(String text) {
        showStatus(text);
    }

    /**
     * Makes the button visible and applies text, font and colours; outline is checked before
     * secondary, so outline true wins whatever secondary holds.
     */
    public final void styleButton(AppCompatButton button, String text, boolean secondary, boolean outline, Function0 onClick) {
        button.setVisibility(0);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(15.0f);
        Context context = button.getContext();
        Typeface typeface = ResourcesCompat.getFont(context, R.font.inter_semibold);
        if (typeface == null) {
            throw new IllegalArgumentException("Required value was null.");
        }
        button.setTypeface(typeface);
        // Clearing the tint list stops AppCompat's background tint from recolouring the ripple
        // background set next.
        button.setBackgroundTintList(null);
        int bgColor = outline ? -3856 : secondary ? -723465 : -14671063;
        button.setBackground(createRipple(createRoundedBackground(bgColor, 8)));
        int textColor = outline ? -4702904 : secondary ? -14671063 : -1;
        button.setTextColor(textColor);
        button.setElevation(0.0f);
        // Zero elevation and no state list animator remove the default raised shadow and the lift
        // on press.
        button.setStateListAnimator(null);
        // Each call replaces the earlier listener, so restyling a button also swaps its callback.
        button.setOnClickListener(new ClickAction(2, onClick));
    }

    /**
     * Builds a tappable row with a title, optional description and trailing chevron; the row is
     * returned, not added, so the caller must place it.
     */
    public final LinearLayout createClickableRow(String title, String desc, Function0 onClick) {
        Context context = this.activity;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(16);
        row.setMinimumHeight(dp(52));
        row.setBackground(createRipple(createRoundedBackground(0, 12)));
        // Clickable and focusable make the whole row, not just its text, take taps and keyboard
        // focus.
        row.setClickable(true);
        row.setFocusable(true);
        row.setPadding(dp(4), dp(8), dp(4), dp(8));
        LinearLayout textColumn = createColumn();
        TextView titleView = createTextView(title, 14.0f, true);
        titleView.setTextColor(-9619751);
        textColumn.addView(titleView);
        // A null desc leaves a title-only row.
        if (desc != null) {
            TextView descView = createTextView(desc, 12.0f, false);
            LinearLayout.LayoutParams descParams = new LinearLayout.LayoutParams(-1, -2);
            descParams.topMargin = dp(4);
            textColumn.addView(descView, descParams);
        }
        row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
        ImageView arrow = new ImageView(context);
        arrow.setImageResource(R.drawable.ic_chevron_right);
        arrow.setImageTintList(ColorStateList.valueOf(-9997955));
        arrow.setImportantForAccessibility(2);
        LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(dp(20), dp(20));
        arrowParams.setMarginStart(dp(12));
        row.addView(arrow, arrowParams);
        row.setOnClickListener(new ClickAction(3, onClick));
        return row;
    }

    public final void addPrivacyText() {
        TextView privacyTextView;
        // Mode 0 is HtmlCompat.FROM_HTML_MODE_LEGACY; the literal's indentation and line breaks
        // turn into leading and trailing whitespace.
        Spanned html = HtmlCompat.fromHtml(
                "\n        <p>SITEVIEW использует сервисы Google Play для AR (ARCore), предоставляемые Google.\n        Их работа регулируется <a href=\"https://policies.google.com/privacy?hl=ru\">политикой конфиденциальности Google</a>.</p>\n        <p>ARCore обрабатывает данные датчиков и камеры для дополненной реальности и может передавать Google\n        технические сведения об устройстве, работе сервиса и использовании API.\n        <a href=\"https://support.google.com/ar?p=how-google-play-services-for-ar-handles-your-data\">Подробнее об обработке данных ARCore</a>.</p>\n        <p>Код SITEVIEW не отправляет BIM-модель и кадры камеры на сервер лицензирования.\n        При активации и проверке лицензии сервер получает ключ, хеш идентификатора устройства,\n        название модели телефона и версию приложения. Эти сведения помогают управлять активациями.\n        Для корпоративной лицензии также передаётся персональный идентификатор места,\n        чтобы координатор мог запросить отключение конкретной активации. Геолокация для этого не передаётся.</p>\n        <p>Для проверки обновлений SITEVIEW обращается к siteview.example за сведениями о новой версии.\n        Модели, кадры камеры и ключ лицензии в этом запросе не передаются.</p>\n        <p>Если вы выбираете конвертацию IFC, выбранный файл передаётся на siteview.example для создания GLB.\n        Готовая модель загружается на телефон. Обычное открытие GLB не требует отправки модели на сервер.\n        Для локальной конвертации без передачи IFC используйте конвертер для Windows.</p>\n        <p><a href=\"https://siteview.example/privacy/\">Политика обработки данных SITEVIEW</a></p>\n    ",
                0);
        // Trimming drops that whitespace so no blank gap sits above or below the notice.
        privacyTextView = createTextView(StringsKt.trim(html), 15.0f, false);
        // LinkMovementMethod makes the anchors open on tap; without it the links would show but
        // not respond.
        privacyTextView.setMovementMethod(LinkMovementMethod.getInstance());
        privacyTextView.setLinkTextColor(-9619751);
        this.contentLayout.addView(privacyTextView);
    }


    public static final int ZERO_VALUE;
    public final Activity activity;
}
