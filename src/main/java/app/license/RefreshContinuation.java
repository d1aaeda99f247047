package app.license;

/** Continuation state of {@code LicenseManager.runOnBackground}. */
public final class RefreshContinuation extends v5.c_2 {
    public final LicenseManager owner;
    public Object result;
    public int label;

    public RefreshContinuation(
            final LicenseManager owner,
            final v5.c_2 continuation) {
        super(continuation);
        this.owner = owner;
    }

    @Override
    public final Object k(final Object value) {
        result = value;
        // Sets the sign bit of label, keeping the low bits, then re-enters runOnBackground with
        // this same state object.
        label |= Integer.MIN_VALUE;
        return owner.runOnBackground(this);
    }
}
