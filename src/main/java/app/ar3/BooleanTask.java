/*
 * Reports a coroutine scope's activity as a Boolean callback: type 0 returns true once the scope
 * is no longer active, and any other type returns true while it is active.
 */
package app.ar3;

import kotlin.jvm.functions.Function0;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;

public final class BooleanTask implements Function0 {
    public final int type;
    public final CoroutineScope scope;

    public BooleanTask(CoroutineScope scope, int type) {
        this.type = type;
        this.scope = scope;
    }

    @Override
    public final Object invoke() {
        switch (this.type) {
            case 0:
                return Boolean.valueOf(!CoroutineScopeKt.isActive(this.scope));
            default:
                return Boolean.valueOf(CoroutineScopeKt.isActive(this.scope));
        }
    }
}
