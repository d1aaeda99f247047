// Library parts of h0_2: kind 1, the WorkManager 2.9 constraint-tracking producer. work-runtime
// 2.7.1 has none of these classes and no app code starts it, so the file stays out of the build.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package androidx.lifecycle

import androidx.work.Logger
import java.util.Objects
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.SuspendLambda
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import constraints.ConstraintController
import constraints.SectionResetListener
import constraints.ToggleEvent

internal class h0_2LibraryParts(
    @JvmField var h: Any?,
    @JvmField val i: Any?,
    completion: Continuation<Any?>?,
) : SuspendLambda(2, completion) {
    @JvmField var g: Int = 0

    override fun invokeSuspend(result: Result<Any?>): Any? {
        when (1) {
            1 -> {
                val suspended = COROUTINE_SUSPENDED
                when (g) {
                    0 -> {
                        result.getOrThrow()
                        val scope = h as ProducerScope<Any?>
                        val host = i as ConstraintController
                        val receiver = SectionResetListener(host, scope)
                        val storage = host.tracker
                        // The lock guards both the listener set and the cached state. Only the
                        // first listener loads and flushes the state; later ones get the cached
                        // value. A duplicate add returns false, so onStart is not called twice for
                        // the same receiver.
                        synchronized(storage.lock) {
                            if (storage.listeners.add(receiver)) {
                                if (storage.listeners.size == 1) {
                                    storage.state = storage.load()
                                    Logger.get()
                                    Objects.toString(storage.state)
                                    storage.flush()
                                }
                                receiver.onStart(storage.state)
                            }
                        }
                        val job = ToggleEvent(i as ConstraintController, receiver)
                        g = 1
                        // awaitClose keeps the producer open until its channel is closed or
                        // cancelled, then runs job.
                        if ((suspend { scope.awaitClose(job) }).startCoroutineUninterceptedOrReturn(this) === suspended) return suspended
                    }
                    1 -> result.getOrThrow()
                    else -> throw IllegalStateException("call to 'resume' before 'invoke' with coroutine")
                }
                return Unit
            }
            else -> return Unit
        }
    }
}
