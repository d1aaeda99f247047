/*
 * A RecyclerView whose height is capped by maxHeight. onMeasure turns the height spec into AT_MOST
 * the smaller of maxHeight and the parent's size, or maxHeight alone when the parent leaves the
 * height unspecified.
 */
package com.example.bim_inspector.ui;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

public final class LayerListView extends RecyclerView {
    /**
     * Defaults to a quarter of Integer.MAX_VALUE. This is effectively no cap, yet it still fits in
     * a MeasureSpec's 30-bit size field.
     */
    public int maxHeight = Integer.MAX_VALUE / 4;

    public LayerListView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
    }

    @Override public void onMeasure(int widthSpec, int heightSpec) {
        int measured = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? maxHeight
                : Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
        // Because the spec is always AT_MOST, even an exact parent size lets the list come out
        // shorter when it has less content.
        super.onMeasure(widthSpec, MeasureSpec.makeMeasureSpec(measured, MeasureSpec.AT_MOST));
    }
}
