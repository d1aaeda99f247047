/*
 * Runs one deferred step of an alignment capture session, chosen by a mode code. Each mode first
 * checks isSessionCurrent with the stored id, so a step queued for a session that is no longer
 * current does nothing. Mode 0 clears the anchor and sets a deadline 8 seconds ahead, mode 2
 * cancels the capture once that deadline has passed, mode 1 captures the alignment, mode 3
 * computes and applies the transform and reports to the UI thread, and the default mode calls
 * planeSnapshot. Every mode returns Unit, matching Kotlin's no-argument function type.
 */
package app.ar3;

import android.os.SystemClock;

import app.viewer.DragCommand;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class DepthProbeTask implements Function0 {
    public final ElementAlignmentController owner;
    public final int index;
    public final int mode;

    public DepthProbeTask(ElementAlignmentController session, int index, int mode) {
        this.mode = mode;
        this.owner = session;
        this.index = index;
    }

    @Override public final Object invoke() {
        switch (mode) {
            case 0: {
                ElementAlignmentController session = owner;
                if (session.isSessionCurrent(index)) {
                    session.clearAnchor();
                    // The deadline uses the elapsedRealtime clock, which counts from boot and
                    // ignores wall-clock changes. For example, a deadline set at 100 000 ms makes
                    // a mode 2 run cancel at 108 000 ms or later.
                    session.lastSampleTime = SystemClock.elapsedRealtime() + 8000;
                }
                return Unit.INSTANCE;
            }
            case 1: {
                ElementAlignmentController session = owner;
                int sessionId = index;
                if (session.isSessionCurrent(sessionId)) session.captureAlignment(sessionId, true);
                return Unit.INSTANCE;
            }
            case 2: {
                ElementAlignmentController session = owner;
                int sessionId = index;
                // A lastSampleTime of zero means no deadline is set, so the timeout check is
                // skipped entirely.
                if (session.isSessionCurrent(sessionId) && session.lastSampleTime != 0L) {
                    if (SystemClock.elapsedRealtime() >= session.lastSampleTime) {
                        session.cancelCapture("Нет устойчивой глубины. Подойдите на 0,5–3 м и покажите угол на непрозрачной поверхности", sessionId);
                    }
                }
                return Unit.INSTANCE;
            }
            case 3: {
                ElementAlignmentController session = owner;
                int sessionId = index;
                if (session.isSessionCurrent(sessionId)) {
                    float[] result = session.computeAlignmentTransform();
                    // The order matters. onFailed is invoked first, the null check on result keeps
                    // anchorSource from ever receiving null, and anchorSource runs only when both
                    // earlier tests pass. Success queues ProbeAction mode 7 on the UI thread.
                    if ((Boolean) session.onFailed.invoke() && result != null && (Boolean) session.anchorSource.invoke(result)) {
                        session.runOnUiThread(sessionId, new ProbeAction(session, 7));
                    } else {
                        // The fallback path drops the preview and keeps the capture pending
                        // before notifying the UI.
                        session.depthSource.invoke(null);
                        session.pendingCapture = true;
                        session.runOnUiThread(sessionId, new ProbeAction(session, 6));
                    }
                }
                return Unit.INSTANCE;
            }
            default: {
                ElementAlignmentController session = owner;
                int sessionId = index;
                if (session.isSessionCurrent(sessionId)) {
                    // planeSnapshot turns the Depth API on. An Exception from that call is passed
                    // to the UI thread with the same id, but an Error propagates.
                    try {
                        session.planeSnapshot.invoke();
                    } catch (Exception error) {
                        session.runOnUiThread(sessionId, new DragCommand(session, 4, error));
                    }
                }
                return Unit.INSTANCE;
            }
        }
    }
}
