package app.content

import app.license.LicenseCheckpoint

/**
 * Trusted "now" from this stored checkpoint: never earlier than the checkpoint, and on the same
 * boot at least the checkpoint plus the elapsed realtime since it, so turning the wall clock back
 * gains nothing. A later wall clock is taken as it is. The result carries the current elapsed
 * time and boot count, ready to be stored as the next checkpoint.
 */
fun LicenseCheckpoint.resolveTrustedTime(nowSeconds: Long, elapsedMs: Long, bootCount: Int): LicenseCheckpoint {
    // elapsedRealtime only runs forwards within one boot; a smaller value means a reboot. With an
    // unknown boot count (-1 on both) a larger value still bounds the time passed from below.
    val floor = if (bootCount == this.bootCount && elapsedMs >= elapsedMillis) {
        trustedSeconds + (elapsedMs - elapsedMillis) / 1000L
    } else {
        trustedSeconds
    }
    return LicenseCheckpoint(maxOf(nowSeconds, floor), elapsedMs, bootCount)
}
