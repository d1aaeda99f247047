/*
 * Forwards a toggle's new checked state to callback unless the listener is locked or its owner's
 * updating flag is true, so changes made while that flag is set are not passed on.
 */
package app.ar3;

import android.widget.CompoundButton;

import kotlin.jvm.functions.Function1;

public final class ToggleChangeListener implements CompoundButton.OnCheckedChangeListener {
    /**
     * Fixed at construction; when true the callback never runs.
     */
    public final boolean locked;
    public final CheckRowController owner;
    public final Function1 callback;

    public ToggleChangeListener(boolean locked, CheckRowController owner, Function1 callback) {
        this.locked = locked;
        this.owner = owner;
        this.callback = callback;
    }

    @Override // android.widget.CompoundButton.OnCheckedChangeListener
    public final void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        if (!this.locked && !this.owner.updating) {
            this.callback.invoke(Boolean.valueOf(checked));
        }
    }
}
