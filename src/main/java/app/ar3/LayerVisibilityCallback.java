/*
 * A Kotlin two-argument callback that ignores its first argument, unboxes the second as an Integer
 * id, and passes it with the stored panel, view and layer list to LayerPanel.updateSheetHeight,
 * returning Unit.
 */
package app.ar3;

import android.view.View;

import com.example.bim_inspector.ui.LayerListView;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class LayerVisibilityCallback implements Function2 {

    public final LayerPanel host;

    public final View view;

    public final LayerListView layerList;

    public LayerVisibilityCallback(LayerPanel host, View view, LayerListView layerList) {
        this.host = host;
        this.view = view;
        this.layerList = layerList;
    }

    @Override
    public final Object invoke(Object p1, Object p2) {
        // A second argument that is not an Integer makes this cast throw ClassCastException.
        int id = ((Integer) p2).intValue();
        LayerPanel.updateSheetHeight(host, view, layerList, id);
        return Unit.INSTANCE;
    }
}
