// Library parts of l0_2 (WorkManager 2.9 constraint tracking internals). work-runtime 2.7.1 has
// none of these classes and no app code calls this, so the file stays out of the build.
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package androidx.lifecycle

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import androidx.work.impl.model.WorkSpec
import constraints.ConstraintsCollector
import constraints.ConstraintsFlow
import constraints.ConstraintsListener
import controllers.ConstraintChecker

class l0_2LibraryParts {

    suspend fun runTrackConstraints(tracker: f0_2, spec: WorkSpec, listener: ConstraintsListener) {
        val flows = (tracker.c as List<*>)
            .filter { (it as ConstraintChecker).hasConstraint(spec) }
            .map { ConstraintsFlow(1, h0_2(it as ConstraintChecker, null, 1)) }
        val combined: Flow<Any?> = ConstraintsFlow(0, flows.toList().toTypedArray<Flow<Any?>>())
        // The listener is called only when the combined value actually changes.
        combined.distinctUntilChanged().collect(ConstraintsCollector(listener, spec))
    }
}
