/*
 * Handles a click in the position popup menu. It passes the item id, boxed, to the callback, and
 * only then refreshes the controls' labels, so the labels show the state after the callback. It
 * returns true so the menu treats the click as handled.
 */
package app.ar3;

import android.view.MenuItem;
import android.widget.PopupMenu;

import com.example.bim_inspector.ui.ARPositionControls;

public final class PositionMenuListener implements PopupMenu.OnMenuItemClickListener {
    public PositionMenuListener(kotlin.jvm.functions.Function1 function1, ARPositionControls aRPositionControls) {
        this.callback = function1;
        this.controls = aRPositionControls;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        int i = ARPositionControls.DEFAULT_INDEX;
        this.callback.invoke(Integer.valueOf(menuItem.getItemId()));
        this.controls.updateLabels();
        return true;
    }

    public final kotlin.jvm.functions.Function1 callback;
    public final ARPositionControls controls;
}
