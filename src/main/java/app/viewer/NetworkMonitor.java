/*
 * Tracks which networks currently report validated capability and uses a newly validated one to
 * start the start-up licence refresh. A network joins the set on its first validated report and
 * leaves it on a report without validation or when it is lost, so repeated reports for a network
 * already in the set do nothing. The launch needs at least one started activity, by the counter
 * the activity tracker keeps, and wins the same compare-and-set on the initialized flag, so only
 * one of the two paths launches.
 */
package app.viewer;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.example.bim_inspector.InspectorApplication;

import java.util.LinkedHashSet;

import app.content.BackgroundJobKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class NetworkMonitor extends ConnectivityManager.NetworkCallback {
    public final InspectorApplication app;
    /**
     * Insertion-ordered set of the Network objects currently seen as validated; add returning
     * false means the network was already present.
     */
    public final LinkedHashSet networks = new LinkedHashSet();

    public NetworkMonitor(InspectorApplication inspectorApplication) {
        this.app = inspectorApplication;
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        Intrinsics.checkNotNullParameter(network, "network");
        Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
        // 16 = NET_CAPABILITY_VALIDATED
        boolean hasCapability = networkCapabilities.hasCapability(16);
        LinkedHashSet linkedHashSet = this.networks;
        if (hasCapability) {
            if (linkedHashSet.add(network)) {
                InspectorApplication inspectorApplication = this.app;
                // With no started activity the refresh is left to onActivityStarted, which checks
                // the network itself when the app returns to the foreground.
                if (inspectorApplication.counter.get() > 0 && inspectorApplication.initialized.compareAndSet(false, true)) {
                    BuildersKt.launch(inspectorApplication.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> BackgroundJobKt.refreshLicenseOnStart(inspectorApplication, (kotlin.coroutines.Continuation) continuation));
                    return;
                }
                return;
            }
            return;
        }
        linkedHashSet.remove(network);
    }

    @Override // android.net.ConnectivityManager.NetworkCallback
    public final void onLost(Network network) {
        Intrinsics.checkNotNullParameter(network, "network");
        this.networks.remove(network);
    }
}
