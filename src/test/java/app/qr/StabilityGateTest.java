package app.qr;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StabilityGateTest {

    @Test
    public void stableOnlyAfter250msOfUninterruptedTracking() {
        StabilityGate gate = new StabilityGate();
        assertFalse(gate.updateStable(1_000_000_000L, true, true));
        assertFalse(gate.updateStable(1_200_000_000L, true, true));
        assertTrue(gate.updateStable(1_260_000_000L, true, true));
        // Once stable, a long gap is ignored; losing tracking restarts the wait.
        assertTrue(gate.updateStable(3_000_000_000L, true, true));
        assertFalse(gate.updateStable(3_100_000_000L, false, true));
        assertFalse(gate.updateStable(3_200_000_000L, true, true));
    }

    @Test
    public void gapBeforeStableRestartsTheWindow() {
        StabilityGate gate = new StabilityGate();
        gate.updateStable(1_000_000_000L, true, true);
        assertFalse(gate.updateStable(1_600_000_000L, true, true));
        assertFalse(gate.updateStable(1_800_000_000L, true, true));
        assertTrue(gate.updateStable(1_850_000_000L, true, true));
    }
}
