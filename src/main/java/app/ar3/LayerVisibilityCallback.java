package app.ar3;

import android.view.View;

import com.example.bim_inspector.ui.LayerListView;

public final class LayerVisibilityCallback implements d6.p_2 {

    public final LayerPanel host;

    public final View view;

    public final LayerListView layerList;

    public LayerVisibilityCallback(LayerPanel host, View view, LayerListView layerList) {
        this.host = host;
        this.view = view;
        this.layerList = layerList;
    }

    /**
     * p1 is unused. p2 must be an Integer id, otherwise the cast throws. The host then recomputes
     * the sheet height for that id.
     */
    @Override
    public final Object h(Object p1, Object p2) {
        int id = ((Integer) p2).intValue();
        LayerPanel.updateSheetHeight(host, view, layerList, id);
        return p5.h_2.a;
    }
}
