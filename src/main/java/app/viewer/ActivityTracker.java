/*
 * Starts the start-up licence refresh once the app comes to the foreground with a validated
 * network. Each activity start and stop moves the application's shared started-activity counter up
 * or down, and only the step from zero to one checks the active network. A compare-and-set on the
 * application's initialized flag lets just one caller launch the refresh coroutine in the
 * application scope, whether that is this tracker or the network callback that sees validation
 * later.
 */
package app.viewer;

import android.app.Activity;
import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Bundle;

import com.example.bim_inspector.InspectorApplication;

import app.content.BackgroundJobKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;

public final class ActivityTracker implements Application.ActivityLifecycleCallbacks {
    /**
     * Holds the counter, initialized flag and coroutine scope that this tracker and the network
     * callback both use.
     */
    public final InspectorApplication app;
    public final ConnectivityManager connectivity;

    public ActivityTracker(InspectorApplication inspectorApplication, ConnectivityManager connectivityManager) {
        this.app = inspectorApplication;
        this.connectivity = connectivityManager;
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityCreated(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityDestroyed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityPaused(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityResumed(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        Intrinsics.checkNotNullParameter(bundle, "state");
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStarted(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        InspectorApplication inspectorApplication = this.app;
        // Switching between activities does not retrigger this block, because the new activity
        // starts before the old one stops: the counter goes from 1 to 2 and back to 1, never
        // through zero.
        if (inspectorApplication.counter.incrementAndGet() == 1) {
            ConnectivityManager connectivityManager = this.connectivity;
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(connectivityManager.getActiveNetwork());
            // 16 = NET_CAPABILITY_VALIDATED
            if (networkCapabilities == null || !networkCapabilities.hasCapability(16)) {
                // Without validation the counter stays raised and the refresh waits; the network
                // callback launches it when a validated network appears while the counter is above
                // zero.
                return;
            }
            // Once either path has set the flag, later foreground entries skip the launch for as
            // long as it stays true.
            if (inspectorApplication.initialized.compareAndSet(false, true)) {
                BuildersKt.launch(inspectorApplication.scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, continuation) -> BackgroundJobKt.refreshLicenseOnStart(inspectorApplication, (kotlin.coroutines.Continuation) continuation));
            }
        }
    }

    @Override // android.app.Application.ActivityLifecycleCallbacks
    public final void onActivityStopped(Activity activity) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // This pairs with the increment in onActivityStarted, so the counter is back at zero when
        // the last started activity stops.
        this.app.counter.decrementAndGet();
    }
}
