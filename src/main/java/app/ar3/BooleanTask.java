package app.ar3;

public final class BooleanTask implements d6.a_2 {
    public final int type;
    public final n6.s_2 scope;

    public BooleanTask(n6.s_2 scope, int type) {
        this.type = type;
        this.scope = scope;
    }

    @Override
    public final Object b() {
        // Type 0 yields the negated scope check, and any other type yields the check as is.
        switch (this.type) {
            case 0:
                return Boolean.valueOf(!n6.u_2.i(this.scope));
            default:
                return Boolean.valueOf(n6.u_2.i(this.scope));
        }
    }
}
