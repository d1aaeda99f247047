/*
 * An image button that draws its icon shrunk into the upper part and a caption underneath, all
 * rotated by contentRotation about the center. The caption is captionText when set, otherwise a
 * default chosen from the view id. An empty result makes the button draw as a plain image button.
 * A small PRO badge appears in the top-right corner while Pro access is missing and the button is
 * a Pro feature or the section button. Pro access is re-read from LicenseManager each time the
 * window becomes visible, and every setter invalidates so changes show on the next draw.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

import com.example.bim_inspector.R;

import app.ar3.ArSessionHelper;
import app.license.LicenseManager;

public class ToolIconButton extends AppCompatImageButton {

    /**
     * Null selects the id-based default caption; an empty string suppresses both the caption and
     * the custom layout.
     */
    public String captionText;

    public final Paint textPaint = new Paint(1);

    public boolean proFeature;

    /**
     * Updated from the license status whenever the window becomes visible.
     */
    public boolean proUnlocked;

    /**
     * Scratch rectangle that holds the drawable's own bounds while they are replaced for drawing.
     */
    public final Rect savedBounds = new Rect();

    public float contentRotation;

    public ToolIconButton(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public final String getCaptionText() {
        return this.captionText;
    }

    public final float getContentRotation() {
        return this.contentRotation;
    }

    public final boolean getProFeature() {
        return this.proFeature;
    }

    @Override
    public void onDraw(Canvas canvas) {
        String caption = this.captionText;
        // Without an explicit caption, pick a default one by view id
        if (caption == null) {
            int id = getId();
            // Some ids share a caption: the two plan ids, the two layer ids and the two section
            // ids.
            if (id != R.id.preview_plan && id != R.id.btn_plan) {
                if (id == R.id.preview_textures) {
                    caption = "Вид";
                } else if (id == R.id.preview_shadows) {
                    caption = "Тени";
                } else if (id != R.id.preview_layers && id != R.id.btn_layers) {
                    if (id == R.id.preview_center) {
                        caption = "Центр";
                    } else if (id == R.id.preview_fullscreen) {
                        caption = "Экран";
                    } else if (id == R.id.preview_pdf) {
                        caption = "PDF";
                    } else if (id == R.id.preview_pdf_frame_toggle) {
                        caption = "Кадр";
                    } else if (id == R.id.btn_mode_toggle) {
                        caption = "Привязка";
                    } else if (id == R.id.btn_adjust_position) {
                        caption = "Позиция";
                    } else if (id == R.id.btn_reset_model) {
                        caption = "Сброс";
                    } else if (id == R.id.btn_record_place) {
                        caption = "Место";
                    } else if (id == R.id.btn_flash) {
                        caption = "Свет";
                    } else if (id == R.id.btn_settings) {
                        caption = "Настройки";
                    } else if (id == R.id.btn_transparency) {
                        caption = "Прозр.";
                    } else if (id == R.id.btn_hide_model) {
                        caption = "Видимость";
                    } else if (id == R.id.btn_section || id == R.id.preview_section) {
                        caption = "Срез";
                    } else if (id == R.id.btn_record_video) {
                        caption = "Видео";
                    } else if (id == R.id.btn_screenshot) {
                        caption = "Снимок";
                    } else {
                        // Unknown ids get an empty caption, which falls back to the default
                        // drawing below.
                        caption = "";
                    }
                } else {
                    caption = "Слои";
                }
            } else {
                caption = "2D";
            }
        }
        if (caption.length() == 0) {
            // The custom path below does not call super, so there the icon is drawn manually. In
            // both cases the background is still drawn by View.draw before onDraw.
            super.onDraw(canvas);
            return;
        }
        int saveCount = canvas.save();
        canvas.rotate(this.contentRotation, getWidth() * 0.5f, getHeight() * 0.5f);
        float density = getResources().getDisplayMetrics().density;
        float maxIconSize = 23 * density;
        // The icon is at most 23dp and leaves 12dp of width and 21dp of height for padding and
        // caption. At density 2 on a 112x128 px button this gives min(46, 88, 86) = 46px.
        float iconSizeF = Math.min(maxIconSize, Math.min(getWidth() - (12 * density), getHeight() - (21 * density)));
        if (iconSizeF < 1.0f) {
            iconSizeF = 1.0f;
        }
        int iconSize = (int) iconSizeF;
        Drawable drawable = getDrawable();
        if (drawable != null) {
            // Draw the icon above the caption, then restore its original bounds
            Rect bounds = drawable.getBounds();
            Rect rect = this.savedBounds;
            rect.set(bounds);
            // Centered horizontally, and vertically centered in the height minus a 16dp caption
            // strip. The example gives left 33 and top ((128 - 32) - 46) / 2 = 25.
            int left = (getWidth() - iconSize) / 2;
            int top = (int) (((getHeight() - (16 * density)) - iconSize) / 2);
            if (top < 0) {
                top = 0;
            }
            drawable.setBounds(left, top, left + iconSize, iconSize + top);
            drawable.draw(canvas);
            // Putting the bounds back leaves the drawable as the ImageView set it, for anything
            // that reads them later.
            drawable.setBounds(rect);
        }
        int textColor = isSelected() ? -9619751 : -14671063;
        Paint paint = this.textPaint;
        paint.setColor(textColor);
        // Disabled buttons draw the caption at alpha 110 of 255 instead of fully opaque.
        paint.setAlpha(isEnabled() ? 255 : 110);
        Context context = getContext();
        paint.setTypeface(ArSessionHelper.typefaceForWeight(context, 500));
        // The caption size is 10sp via scaledDensity, so it follows the user's font scale.
        paint.setTextSize(10.0f * getResources().getDisplayMetrics().scaledDensity);
        paint.setTextAlign(Paint.Align.CENTER);
        float textWidth = paint.measureText(caption);
        // Shrink the caption to fit the button width
        if (textWidth > getWidth() - (4 * density)) {
            // Scales the size by available over measured width. A 130px caption with 104px
            // available is drawn at 0.8 times the size.
            paint.setTextSize((getWidth() - (4 * density)) / textWidth * paint.getTextSize());
        }
        // The baseline sits 4dp above the bottom, minus the descent, so descenders stay inside the
        // button.
        canvas.drawText(caption, getWidth() * 0.5f, (getHeight() - (4 * density)) - paint.descent(), paint);
        // The section button always gets the badge while Pro access is missing, even when
        // proFeature is false.
        if (!this.proUnlocked && (this.proFeature || getId() == R.id.btn_section)) {
            paint.setColor(-9619751);
            paint.setAlpha(255);
            paint.setTextSize(7.0f * density);
            paint.setTextAlign(Paint.Align.RIGHT);
            Context context2 = getContext();
            paint.setTypeface(ArSessionHelper.typefaceForWeight(context2, 700));
            // Right-aligned 3dp from the right edge, with its baseline 7dp from the top.
            canvas.drawText("PRO", getWidth() - (3 * density), 7 * density, paint);
        }
        // Undoes the rotation and any other canvas state changed since the save at the top.
        canvas.restoreToCount(saveCount);
    }

    @Override
    public void onWindowVisibilityChanged(int i) {
        super.onWindowVisibilityChanged(i);
        // 0 is View.VISIBLE. Each time the window shows, the license status is read anew and the
        // button is redrawn.
        if (i == 0) {
            Context context = getContext();
            this.proUnlocked = new LicenseManager(context).getLicenseStatus().getHasProAccess();
            invalidate();
        }
    }

    public final void setCaptionText(String str) {
        this.captionText = str;
        invalidate();
    }

    public final void setContentRotation(float f) {
        this.contentRotation = f;
        invalidate();
    }

    public final void setProFeature(boolean z) {
        this.proFeature = z;
        invalidate();
    }
}
