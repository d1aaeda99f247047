/*
 * Starts the app's background work when the Application is created. onCreate launches a
 * ModelLoader coroutine, then registers an ActivityTracker for activity lifecycle events and a
 * NetworkMonitor as the default network callback. Last, it launches a second coroutine that calls
 * runEnterSection on a new l0_2. Both coroutines run in one application-wide scope on the IO
 * dispatcher.
 */
package com.example.bim_inspector;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.lifecycle.l0_2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import kotlin.ResultKt;
import kotlin.coroutines.EmptyCoroutineContext;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.SupervisorKt;

import app.viewer.ActivityTracker;
import app.viewer.ModelLoader;
import app.viewer.NetworkMonitor;

public final class InspectorApplication extends Application {
    /**
     * SupervisorJob keeps a failure in one launched coroutine from cancelling the other or the
     * scope itself. Each launch returns at once, so onCreate never waits for either coroutine.
     */
    public final CoroutineScope scope = CoroutineScopeKt.CoroutineScope(SupervisorKt.SupervisorJob(null).plus(Dispatchers.getIO()));

    public final AtomicInteger counter = new AtomicInteger();

    public final AtomicBoolean initialized = new AtomicBoolean();

    @Override
    public final void onCreate() {
        super.onCreate();

        // The same manager is passed to the activity tracker and used for the network callback
        // below.
        ConnectivityManager networkManager = getSystemService(ConnectivityManager.class);

        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, new ModelLoader(this, null, 0));
        registerActivityLifecycleCallbacks(new ActivityTracker(this, networkManager));

        // A failure while registering the default network callback is kept as a failed Result rather
        // than thrown, so onCreate still starts the second launch.
        try {
            networkManager.registerDefaultNetworkCallback(new NetworkMonitor(this));
        } catch (Throwable error) {
            ResultKt.createFailure(error);
        }

        BuildersKt.launch(scope, EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT, (s, continuation) -> new l0_2().runEnterSection(this, continuation));
    }

}
