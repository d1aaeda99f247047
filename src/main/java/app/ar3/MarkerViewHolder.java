package app.ar3;

import android.view.View;
import android.widget.TextView;

import com.example.bim_inspector.R;

/**
 * Holds the two text views of one marker row. They are looked up once here, so binding a row does
 * not search the layout again.
 */
public final class MarkerViewHolder extends p1.z0_2 {
    public final TextView markerIdText;
    public final TextView markerCoordsText;

    public MarkerViewHolder(View view) {
        super(view);
        View viewById = view.findViewById(R.id.tv_marker_id);
        e6.j.d(viewById, "findViewById(...)");
        this.markerIdText = (TextView) viewById;
        View viewById2 = view.findViewById(R.id.tv_marker_coords);
        e6.j.d(viewById2, "findViewById(...)");
        this.markerCoordsText = (TextView) viewById2;
    }
}
