/*
 * Passes every activity reported through onActivityCreated to m0_2.b and ignores the saved-state
 * Bundle.
 */
package androidx.lifecycle;

import android.app.Activity;
import android.os.Bundle;

public final class p_2 extends g_2 {
    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        int ignored = p0_2.c;
        m0_2.b(activity);
    }
}
