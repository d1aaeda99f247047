/*
 * Holds one process-wide WeakHashMap whose entries drop once their keys are no longer strongly
 * reachable.
 */
package app.ar3;

import java.util.WeakHashMap;

/**
 * Глобальный реестр WeakHashMap
 */
public abstract class WeakRegistry {
    public static final WeakHashMap cache = new WeakHashMap<>();
}
