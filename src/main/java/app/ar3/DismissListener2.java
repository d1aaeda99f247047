/*
 * Dialog dismiss listener with two behaviors chosen by kind. Kind 0 unregisters the dismissed
 * panel from ArPanel.openPanels and then notifies the panel's observer if it has one; any other
 * kind removes the owning activity from WeakRegistry.cache.
 */
package app.ar3;

import android.content.DialogInterface;

import com.example.bim_inspector.MainActivity;

import java.lang.ref.WeakReference;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function1;

public final class DismissListener2 implements DialogInterface.OnDismissListener {
    /**
     * Decides how owner is cast in onDismiss: 0 expects an ArPanel, any other value a
     * MainActivity.
     */
    public final int kind;
    public final Object owner;

    public DismissListener2(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        switch (this.kind) {
            case 0:
                ArPanel panel = (ArPanel) this.owner;
                // openPanels is updated before the observer is notified.
                // Drops cleared references and the reference to this panel.
                CollectionsKt.removeAll(ArPanel.openPanels, (Function1<WeakReference, Boolean>) ref -> ref.get() == null || ref.get() == panel);
                LayerRefresher refresher = panel.observer;
                // The observer may be unset; then the dismissal only prunes openPanels.
                if (refresher != null) {
                    refresher.invoke();
                    return;
                }
                return;
            default:
                MainActivity activity = (MainActivity) this.owner;
                WeakRegistry.cache.remove(activity);
        }
    }
}
