/*
 * RecyclerView holder for one layer row. It looks up the expand, hide and isolate buttons, the
 * name text and the color swatch once at construction, so the LayerListAdapter owner can bind rows
 * without repeated lookups.
 */
package app.ar3;

import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.example.bim_inspector.R;
import com.example.bim_inspector.ui.LayerColorView;
import androidx.recyclerview.widget.RecyclerView;

public final class LayerViewHolder extends RecyclerView.ViewHolder {
    public final LayerListAdapter owner;
    public final ImageButton expandButton;
    public final ImageButton hideButton;
    public final LayerColorView colorView;
    public final ImageButton isolateButton;
    public final TextView nameView;

    public LayerViewHolder(LayerListAdapter owner, View view) {
        super(view);
        this.owner = owner;
        // The casts assume the inflated row has these ids with these widget types. findViewById
        // returns null for an id it cannot find.
        expandButton = (ImageButton) view.findViewById(R.id.layer_expand_branch);
        hideButton = (ImageButton) view.findViewById(R.id.layer_hide_branch);
        isolateButton = (ImageButton) view.findViewById(R.id.layer_isolate_branch);
        nameView = (TextView) view.findViewById(R.id.tv_layer_name);
        colorView = (LayerColorView) view.findViewById(R.id.layer_color);
    }
}
