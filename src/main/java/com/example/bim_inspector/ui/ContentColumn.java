/*
 * A vertical LinearLayout that replaces its width measure spec with the result of
 * ArSessionHelper.clampWidth for its context before the normal measurement; the height spec is
 * passed through unchanged.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.ar3.ArSessionHelper;

/** Колонка содержимого, ширину которой ограничивает ArSessionHelper.clampWidth. */
public final class ContentColumn extends LinearLayout {

    public ContentColumn(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(ArSessionHelper.clampWidth(getContext(), widthMeasureSpec), heightMeasureSpec);
    }
}
