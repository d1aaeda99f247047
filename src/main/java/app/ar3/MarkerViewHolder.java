/*
 * Caches the two TextViews of a marker list row, so binding does not repeat findViewById.
 */
package app.ar3;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bim_inspector.R;
import kotlin.jvm.internal.Intrinsics;

public final class MarkerViewHolder extends RecyclerView.ViewHolder {
    public final TextView markerIdText;
    public final TextView markerCoordsText;

    public MarkerViewHolder(View view) {
        super(view);
        View viewById = view.findViewById(R.id.tv_marker_id);
        // If either id is missing from the row layout, the constructor fails at once rather than
        // leaving a null field.
        Intrinsics.checkNotNullExpressionValue(viewById, "findViewById(...)");
        this.markerIdText = (TextView) viewById;
        View viewById2 = view.findViewById(R.id.tv_marker_coords);
        Intrinsics.checkNotNullExpressionValue(viewById2, "findViewById(...)");
        this.markerCoordsText = (TextView) viewById2;
    }
}
