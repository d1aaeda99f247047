/*
 * Runs setup classes named in a metadata bundle once each, in dependency order, through one
 * process-wide instance. search collects each metadata key whose value equals the androidx_startup
 * string and whose class is assignable to b_2, then passes each one to initializeComponent. That
 * method builds the class reflectively and first recurses into the classes its a() list returns.
 * It then caches b(appContext)'s result in initialized, while the discovered set tracks the chain
 * under construction to catch cycles.
 */
package app.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Trace;

import com.example.bim_inspector.R;

import app.update.ReleaseUtils;

import h4.j;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.startup.b_2;

public final class AppInitializer {
    public static final Object lock = new Object();
    /**
     * Volatile so the double-checked lazy creation in getInstance publishes a fully built object.
     */
    public static volatile AppInitializer instance;

    public final Context appContext;
    /**
     * Filled by search and never cleared, so a repeated search revisits earlier classes, which
     * initialized then answers from cache.
     */
    public final HashSet pending;
    public final HashMap initialized;

    public AppInitializer(Context context) {
        appContext = context.getApplicationContext();
        pending = new HashSet();
        initialized = new HashMap();
    }

    public final void search(Bundle metadata) {
        String androidxStartup = appContext.getString(R.string.androidx_startup);
        if (metadata != null) {
            try {
                HashSet discovered = new HashSet();
                for (String key : metadata.keySet()) {
                    if (androidxStartup.equals(metadata.getString(key, null))) {
                        // A key class that cannot be loaded ends the whole scan with the
                        // ClassNotFoundException wrapped in j.
                        Class<?> clazz = Class.forName(key);
                        if (b_2.class.isAssignableFrom(clazz)) {
                            pending.add(clazz);
                        }
                    }
                }
                Iterator it = pending.iterator();
                while (it.hasNext()) {
                    initializeComponent((Class) it.next(), discovered);
                }
            } catch (ClassNotFoundException e) {
                throw new j(e);
            }
        }
    }

    public final Object initializeComponent(Class component, HashSet discovered) {
        boolean traceEnabled = ReleaseUtils.isTraceEnabled();
        Object result;
        try {
            if (traceEnabled) {
                Trace.beginSection(component.getSimpleName());
            }
            // Example: A lists B in a() and B lists A. Building A adds A here, recursion into B
            // adds B, and B's dependency A is found in the set, so the cycle error is thrown and
            // surfaces wrapped in j.
            if (discovered.contains(component)) {
                StringBuilder msg = new StringBuilder();
                msg.append("Cannot initialize ");
                msg.append(component.getName());
                msg.append(". Cycle detected.");
                throw new IllegalStateException(msg.toString());
            }
            if (!initialized.containsKey(component)) {
                discovered.add(component);
                try {
                    b_2 initializer = (b_2) component.getDeclaredConstructor(new Class[0]).newInstance(new Object[0]);
                    List dependencies = initializer.a();
                    if (!dependencies.isEmpty()) {
                        Iterator it = dependencies.iterator();
                        while (it.hasNext()) {
                            Class dep = (Class) it.next();
                            if (!initialized.containsKey(dep)) {
                                initializeComponent(dep, discovered);
                            }
                        }
                    }
                    result = initializer.b(appContext);
                    // The class must leave discovered before any later request, because the cycle
                    // check runs before the cache lookup and a finished class still in the set
                    // would be reported as a cycle.
                    discovered.remove(component);
                    initialized.put(component, result);
                } catch (Throwable th) {
                    throw new j(th);
                }
            } else {
                result = initialized.get(component);
            }
        } finally {
            Trace.endSection();
        }
        return result;
    }

    /**
     * The context matters only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static AppInitializer getInstance(Context context) {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new AppInitializer(context);
                }
            }
        }
        return instance;
    }
}
