/*
 * Zero-argument Kotlin function that reports whether an asynchronous result is still wanted. Kind
 * 0 requires MainActivity to be neither finishing nor destroyed and its preview generation to
 * equal the captured one. Any other kind requires a LocalArSession that is not closed, whose
 * session source returns true, and whose generation counter still holds the captured value.
 */
package app.viewer;

import com.example.bim_inspector.MainActivity;

import scene.LocalArSession;
import kotlin.jvm.functions.Function0;

public final class ValidityCheck implements Function0 {
    public final int kind;
    public final Object target;
    public final int generation;

    public ValidityCheck(int generation, int kind, Object target) {
        this.kind = kind;
        this.target = target;
        this.generation = generation;
    }

    @Override // Function0
    public final Object invoke() {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                int expectedGeneration = this.generation;
                return Boolean.valueOf((mainActivity.isFinishing() || mainActivity.isDestroyed() || mainActivity.previewGeneration != expectedGeneration) ? false : true);
            default:
                LocalArSession localArSession = (LocalArSession) this.target;
                int sessionGeneration = this.generation;
                return Boolean.valueOf((localArSession.closed || !((Boolean) localArSession.sessionSource.invoke()).booleanValue() || sessionGeneration != localArSession.generationCounter.get()) ? false : true);
        }
    }
}
