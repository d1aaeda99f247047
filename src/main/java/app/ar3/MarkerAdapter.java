/*
 * RecyclerView adapter with two modes, fixed by the constructor used. Element mode lists
 * SceneElement rows with name, type, an upper-cased system badge and a colour swatch. Marker mode
 * lists MarkerData rows with id and coordinates. getItemCount, onCreateViewHolder and
 * onBindViewHolder all switch on the same flag, so the holder created for a mode is the one its
 * bind branch casts to. Row clicks are forwarded through ActionClickListener together with the
 * clicked item.
 */
package app.ar3;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.collect.LambdaDispatcher;
import app.viewer.ActionClickListener;
import app.viewer.SceneElement;
import com.example.bim_inspector.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kotlin.jvm.functions.Function1;

public final class MarkerAdapter extends RecyclerView.Adapter {
    /**
     * 0 selects element mode; any other value selects marker mode (the two-argument constructor
     * sets 1).
     */
    public final int _flag;
    /**
     * Not final. In element mode it must stay an ArrayList, because that branch casts to ArrayList
     * and would otherwise throw ClassCastException.
     */
    public List list;
    public final Function1 selectionAdapter;

    /**
     * Choosing this overload selects element mode, whatever byte value is passed.
     */
    public MarkerAdapter(ArrayList list, LambdaDispatcher selectionAdapter, byte marker) {
        _flag = 0;
        this.list = list;
        this.selectionAdapter = selectionAdapter;
    }

    public MarkerAdapter(ArrayList list, LambdaDispatcher selectionAdapter) {
        _flag = 1;
        this.list = list;
        this.selectionAdapter = selectionAdapter;
    }

    @Override
    public final int getItemCount() {
        switch (_flag) {
            case 0:
                return ((ArrayList) this.list).size();
            default:
                return this.list.size();
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        switch (_flag) {
            case 0: {
                LayerItemHolder layerItemHolder = (LayerItemHolder) holder;
                SceneElement element = (SceneElement) ((ArrayList) this.list).get(i);
                LambdaDispatcher onClick = (LambdaDispatcher) this.selectionAdapter;
                View colorView = layerItemHolder.colorView;
                layerItemHolder.nameView.setText(element.name);
                layerItemHolder.typeView.setText("\u0422\u0438\u043f: " + element.type);
                TextView systemText = layerItemHolder.systemView;
                String system = element.system;
                // Upper-casing uses Locale.ROOT, so the badge text does not change with the device
                // language. A null system would throw here.
                String upperSystem = system.toUpperCase(Locale.ROOT);
                systemText.setText(upperSystem);
                int systemColor = -7829368;
                // An unparsable colour string is caught and replaced by the same default colour
                // the system badge starts with.
                try {
                    colorView.setBackgroundColor(Color.parseColor(element.color));
                } catch (Exception e) {
                    colorView.setBackgroundColor(-7829368);
                }
                // Matching uses the original string and is case-sensitive, so "Piping" keeps the
                // default badge colour although it is shown as PIPING.
                switch (system) {
                    case "piping":
                        systemColor = Color.parseColor("#44CCFF");
                        break;
                    case "structure":
                        systemColor = Color.parseColor("#FFAA33");
                        break;
                    case "electrical":
                        systemColor = Color.parseColor("#FFAA44");
                        break;
                    case "ventilation":
                        systemColor = Color.parseColor("#3366FF");
                        break;
                    default:
                        break;
                }
                systemText.setBackgroundColor(systemColor);
                layerItemHolder.itemView.setOnClickListener(new ActionClickListener(onClick, 6, element));
                return;
            }
            default: {
                MarkerData markerData = (MarkerData) this.list.get(i);
                MarkerViewHolder markerViewHolder = (MarkerViewHolder) holder;
                markerViewHolder.markerIdText.setText(markerData.id);
                // The labels come in the order Y, X, Z; each shows the coordinate of the same name.
                markerViewHolder.markerCoordsText.setText("Y: " + markerData.y + ", X: " + markerData.x + ", Z: " + markerData.z);
                markerViewHolder.itemView.setOnClickListener(new ActionClickListener(this, 7, markerData));
                return;
            }
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int i) {
        // The viewType argument is ignored; the layout and holder type depend only on the mode.
        switch (_flag) {
            case 0: {
                View inflate = LayoutInflater.from(parent.getContext()).inflate(R.layout.element_item, parent, false);
                return new LayerItemHolder(inflate);
            }
            default: {
                View inflate2 = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_marker, parent, false);
                return new MarkerViewHolder(inflate2);
            }
        }
    }
}
