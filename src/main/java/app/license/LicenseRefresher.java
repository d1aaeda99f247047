package app.license;

import androidx.lifecycle.h0_2;
import androidx.lifecycle.q0_2;
import androidx.lifecycle.t_2;

import java.util.concurrent.atomic.AtomicLong;

/** Publishes license refresh requests to lifecycle-bound collectors. */
public abstract class LicenseRefresher {
    public static final AtomicLong next = new AtomicLong();
    /**
     * Starts at 0; the first request publishes 1, so every request differs from the value before
     * it.
     */
    public static final q6.i requests = new q6.i(0L);

    public static void requestRefresh() {
        requests.c(next.incrementAndGet());
    }

    public static void collectRequests(
            final t_2 owner,
            final d6.a_2 action) {
        n6.u_2.j(q0_2.a(owner), null,
                new h0_2(owner, action, null, 4), 3);
    }
}
