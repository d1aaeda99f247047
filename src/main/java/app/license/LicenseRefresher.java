/*
 * Process-wide broadcaster of license refresh requests. requestRefresh publishes a new counter
 * value through a shared StateFlow. collectRequests launches a coroutine in the owner's lifecycle
 * scope and gives it the owner and the action to run.
 */
package app.license;

import androidx.lifecycle.h0_2;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleOwnerKt;

import java.util.concurrent.atomic.AtomicLong;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.jvm.functions.Function0;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.flow.MutableStateFlow;
import kotlinx.coroutines.flow.StateFlowKt;

/** Publishes license refresh requests to lifecycle-bound collectors. */
public abstract class LicenseRefresher {
    public static final AtomicLong next = new AtomicLong();
    /**
     * Starts at 0, so the first request publishes 1.
     */
    public static final MutableStateFlow requests = StateFlowKt.MutableStateFlow(0L);

    public static void requestRefresh() {
        // StateFlow ignores a value equal to its current one, so a fresh increasing number makes
        // every request a change that collectors observe. A slow collector may still see only the
        // latest of several quick requests.
        requests.setValue(next.incrementAndGet());
    }

    public static void collectRequests(
            final LifecycleOwner owner,
            final Function0 action) {
        // Launching in lifecycleScope ties the coroutine to the owner, so it is cancelled when the
        // owner is destroyed.
        BuildersKt.launch(LifecycleOwnerKt.getLifecycleScope(owner), EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                new h0_2(owner, action, null, 4));
    }
}
