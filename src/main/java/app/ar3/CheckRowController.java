/*
 * Holds the views of one switch row and pushes a checked and enabled state into them through
 * updateState, which CheckedSyncAction calls for both a parent and a child row.
 */
package app.ar3;

import android.widget.LinearLayout;

public final class CheckRowController {
    public final LinearLayout row;
    public final com.google.android.material.switchmaterial.SwitchMaterial checkBox;
    public final LinearLayout container;
    public final boolean readOnly;
    /**
     * True only while updateState is changing the views, so code that reads it can tell these
     * changes apart from user input.
     */
    public boolean updating;

    public CheckRowController(LinearLayout row, com.google.android.material.switchmaterial.SwitchMaterial checkBox, LinearLayout container, boolean readOnly) {
        this.row = row;
        this.checkBox = checkBox;
        this.container = container;
        this.readOnly = readOnly;
    }

    public final void updateState(boolean checked, boolean enabled) {
        this.updating = true;
        boolean readOnly = this.readOnly;
        // A read-only row always shows its switch off and disabled, whatever checked and enabled
        // say, while the row and the container alpha still follow enabled.
        boolean showChecked = checked && !readOnly;
        com.google.android.material.switchmaterial.SwitchMaterial checkBox = this.checkBox;
        checkBox.setChecked(showChecked);
        checkBox.setEnabled(enabled && !readOnly);
        this.row.setEnabled(enabled);
        this.container.setAlpha(enabled ? 1.0f : 0.5f);
        this.updating = false;
    }
}
