package app.license;

/** Flow collector that runs the action for every emitted refresh request. */
public final class ActionInvoker implements q6.e_2 {
    public final d6.a_2 action;

    public ActionInvoker(final d6.a_2 action) {
        this.action = action;
    }

    /**
     * The emitted value is ignored, and every emission runs the action once.
     */
    @Override
    public final Object b(final Object ignored, final v5.c_2 continuation) {
        action.b();
        return p5.h_2.a;
    }
}
