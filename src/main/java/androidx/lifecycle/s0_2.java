/*
 * Implements StateProvider for the StateRegistry kept in a. a() builds a fresh Bundle, copies in
 * any earlier Bundle held in c, walks the map c of the t0_2 value taken from d, then clears flag b
 * and returns the Bundle. d is a LazyHolder wrapping an r0_2 created with the activity.
 */
package androidx.lifecycle;

import android.os.Bundle;

import java.util.Iterator;
import java.util.Map;

import basics.LazyHolder;
import host.HostActivity;
import provider.StateProvider;
import registry.StateRegistry;

public final class s0_2 implements StateProvider {
    public boolean b;
    public Bundle c;
    public final StateRegistry a;
    public final LazyHolder d;

    public s0_2(StateRegistry savedStateRegistry, HostActivity activity) {
        this.a = savedStateRegistry;
        r0_2 factory = new r0_2(0, activity);
        this.d = new LazyHolder(factory);
    }

    @Override
    public final Bundle a() {
        Bundle result = new Bundle();
        Bundle saved = this.c;
        // When c is null the result starts empty; putAll copies the mappings, so later writes to
        // result don't change c.
        if (saved != null) {
            result.putAll(saved);
        }

        Iterator iterator = ((t0_2) this.d.getValue()).c.entrySet().iterator();
        if (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            String key = (String) entry.getKey();
            entry.getValue().getClass();
            throw new ClassCastException();
        }

        // b is reset each time a Bundle is produced.
        this.b = false;
        return result;
    }
}
