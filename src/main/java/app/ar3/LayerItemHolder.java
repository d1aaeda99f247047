/*
 * Holds the views of one RecyclerView row: a color view plus name, type and system text views.
 * Each is looked up once at construction so binding code can set them without repeated
 * findViewById calls.
 */
package app.ar3;

import android.view.View;
import android.widget.TextView;

import com.example.bim_inspector.R;

import androidx.recyclerview.widget.RecyclerView;
import kotlin.jvm.internal.Intrinsics;

public final class LayerItemHolder extends RecyclerView.ViewHolder {
    public final View colorView;
    public final TextView nameView;
    public final TextView typeView;
    public final TextView systemView;

    public LayerItemHolder(View view) {
        super(view);
        // A row layout missing any of these ids fails here, through Kotlin's not-null check,
        // rather than later during binding. The three text ids are cast to TextView, so they must
        // be TextView instances.
        View colorView = view.findViewById(R.id.color_view);
        Intrinsics.checkNotNullExpressionValue(colorView, "findViewById(...)");
        this.colorView = colorView;
        View nameView = view.findViewById(R.id.tv_name);
        Intrinsics.checkNotNullExpressionValue(nameView, "findViewById(...)");
        this.nameView = (TextView) nameView;
        View typeView = view.findViewById(R.id.tv_type);
        Intrinsics.checkNotNullExpressionValue(typeView, "findViewById(...)");
        this.typeView = (TextView) typeView;
        View systemView = view.findViewById(R.id.tv_system);
        Intrinsics.checkNotNullExpressionValue(systemView, "findViewById(...)");
        this.systemView = (TextView) systemView;
    }
}
