/*
 * Routes a click on a layer-list row by the action code fixed at construction: 0 toggles the row's
 * group through the adapter's static toggleGroup, and any other value hands the row to the
 * adapter's row listener.
 */
package app.ar3;

import android.view.View;

public final class ActionClickListener4 implements View.OnClickListener {
    public final int action;
    public final LayerListAdapter adapter;
    public final ElementLayerRow item;

    public ActionClickListener4(LayerListAdapter layerListAdapter, ElementLayerRow elementLayerRow, int action) {
        this.action = action;
        this.adapter = layerListAdapter;
        this.item = elementLayerRow;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                LayerListAdapter.toggleGroup(this.adapter, this.item);
                return;
            // Every code other than 0 lands here, so new codes added without a case behave as a
            // plain row click.
            default:
                ElementLayerRow elementLayerRow = this.item;
                this.adapter.rowListener.onRowClick(elementLayerRow);
                return;
        }
    }
}
