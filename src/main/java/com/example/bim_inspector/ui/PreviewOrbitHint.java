/*
 * An info icon that explains how to choose the orbit centre and goes away for good after first
 * use. The "orbit_hint_seen" flag in the "preview_style" preferences controls it: the constructor
 * hides the icon when the flag is set, and onVisibilityAggregated pulses the icon's alpha only
 * while it is visible and the flag is unset. A tap sets the flag, hides the icon and opens a popup
 * with the hint text, which closes itself after 4.3 s. onDetachedFromWindow stops the pulse and
 * dismisses any open popup.
 */
package com.example.bim_inspector.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.EditText;
import android.widget.PopupWindow;

import androidx.appcompat.widget.AppCompatImageView;

import com.example.bim_inspector.R;

/** Подсказка о выборе центра вращения, видна до первого просмотра. */
public final class PreviewOrbitHint extends AppCompatImageView {
    public final SharedPreferences prefs;
    public ValueAnimator animator;
    public PopupWindow popupWindow;

    public PreviewOrbitHint(Context context, AttributeSet attrs) {
        super(context, attrs);
        prefs = context.getSharedPreferences("preview_style", Context.MODE_PRIVATE);
        setImageResource(R.drawable.ic_inspector_info);
        setColorFilter(0xFF6D36D9);
        setContentDescription("Как выбрать центр вращения");
        setPadding(dpToPx(14), dpToPx(14), dpToPx(14), dpToPx(14));
        TypedValue selectable = new TypedValue();
        context.getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectable, true);
        setBackgroundResource(selectable.resourceId);
        // Once the hint has been seen, the icon starts hidden and never reappears from this
        // constructor.
        if (prefs.getBoolean("orbit_hint_seen", false)) setVisibility(GONE);
        setOnClickListener(button -> showPopup());
    }

    @Override public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);
        // Any earlier pulse is cancelled and alpha reset to 1 first, so hiding the icon or marking
        // the hint seen leaves it fully opaque with no animator running.
        if (null != animator) animator.cancel();
        animator = null;
        setAlpha(1f);
        if (!isVisible || prefs.getBoolean("orbit_hint_seen", false)) return;
        // ValueAnimator.areAnimatorsEnabled exists only from API 26; older devices always get the
        // pulse.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.O || android.animation.ValueAnimator.areAnimatorsEnabled()) {
            animator = ValueAnimator.ofFloat(1f, .65f);
            animator.setDuration(1100);
            animator.setRepeatCount(ValueAnimator.INFINITE);
            // REVERSE with infinite repeats fades from 1 to 0.65 and back, taking 2.2 s for each
            // full in-and-out cycle.
            animator.setRepeatMode(ValueAnimator.REVERSE);
            animator.addUpdateListener(animation -> setAlpha((float) animation.getAnimatedValue()));
            animator.start();
        }
    }

    @Override public void onDetachedFromWindow() {
        if (null != animator) animator.cancel();
        animator = null;
        if (null != popupWindow) popupWindow.dismiss();
        popupWindow = null;
        super.onDetachedFromWindow();
    }

    private void showPopup() {
        EditText note = new EditText(getContext());
        note.setText(getResources().getString(R.string.preview_orbit_hint));
        // A null key listener makes the EditText read-only while it still renders as a text field.
        note.setKeyListener(null);
        note.setTextColor(0xFFD7E5FF);
        note.setPadding(dpToPx(14), dpToPx(12), dpToPx(14), dpToPx(12));
        note.setBackgroundColor(0xEE18243A);
        // The popup is 266 dp wide, wraps its height and is created focusable.
        PopupWindow popup = new PopupWindow(note, dpToPx(266), android.widget.ExpandableListView.LayoutParams.WRAP_CONTENT, true);
        // Подсказка не перехватывает касания.
        popup.setTouchable(false);
        popup.setElevation(10f * getResources().getDisplayMetrics().density);
        popup.setOutsideTouchable(true);
        popupWindow = popup;
        // The flag is written before the popup appears, so the hint stays dismissed even if the
        // popup is closed at once; apply writes in the background.
        prefs.edit().putBoolean("orbit_hint_seen", true).apply();
        setVisibility(GONE);
        // Shifting the popup 246 dp to the left of the icon's left edge, with 266 dp of width,
        // makes it end 20 dp past that edge, 8 dp below the icon.
        popup.showAsDropDown(this, -dpToPx(246), dpToPx(8));
        // The timed dismiss is posted on the popup's own content view, so it runs on the UI thread
        // after 4300 ms.
        popup.getContentView().postDelayed(popup::dismiss, 4300);
    }

    public int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncation rounds to the nearest pixel; for example, 14 dp at density
        // 2.625 gives 36.75 + 0.5, truncated to 37.
        return (int) (dp * density + .5f);
    }
}
