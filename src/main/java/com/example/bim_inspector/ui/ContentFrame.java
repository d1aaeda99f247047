/*
 * A FrameLayout that measures its children as usual, except that the incoming width spec is first
 * passed through ArSessionHelper.clampWidth with the view's context; the height spec is not
 * changed.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import app.ar3.ArSessionHelper;

/** Рамка рабочей области, ширину которой ограничивает ArSessionHelper.clampWidth. */
public final class ContentFrame extends FrameLayout {

    public ContentFrame(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(
                ArSessionHelper.clampWidth(getContext(), widthMeasureSpec),
                heightMeasureSpec
        );
    }
}
