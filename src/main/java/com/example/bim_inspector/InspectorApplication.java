package com.example.bim_inspector;

import android.app.Application;
import android.net.ConnectivityManager;

import androidx.lifecycle.l0_2;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.ar.f_2;

import n6.a0_2;
import n6.e1_2;
import n6.u_2;

import s6.e_2;

import app.viewer.ActivityTracker;
import app.viewer.ModelLoader;
import app.viewer.NetworkMonitor;

/**
 * Holds the app-wide coroutine scope, a counter and an initialization flag; the scope is shared by
 * both launches in onCreate.
 */
public final class InspectorApplication extends Application {
    public final e_2 scope = u_2.a(f_2.f0(new e1_2(), a0_2.b));

    public final AtomicInteger counter = new AtomicInteger();

    public final AtomicBoolean initialized = new AtomicBoolean();

    @Override
    public final void onCreate() {
        super.onCreate();

        ConnectivityManager networkManager = getSystemService(ConnectivityManager.class);

        u_2.j(scope, null, new ModelLoader(this, null, 0), 3);
        registerActivityLifecycleCallbacks(new ActivityTracker(this, networkManager));

        // A failure while registering the default network callback is passed to c2.a0_2.n rather
        // than thrown, so onCreate still starts the second launch.
        try {
            networkManager.registerDefaultNetworkCallback(new NetworkMonitor(this));
        } catch (Throwable error) {
            c2.a0_2.n(error);
        }

        u_2.j(scope, null, new l0_2(this, null), 3);
    }

}
