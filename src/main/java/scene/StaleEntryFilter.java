/*
 * Kotlin predicate over map entries that returns true when an entry is stale, checking
 * ScenePoint.seen or ScenePrior.time against a fixed now.
 */
package scene;

import java.util.Map;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class StaleEntryFilter implements Function1 {
    // 0 filters point entries, any other value filters prior entries.
    public final int kind;
    public final long now;

    public StaleEntryFilter(final long now, final int kind) {
        this.kind = kind;
        this.now = now;
    }

    @Override
    public final Object invoke(final Object o) {
        final int kind = this.kind;
        final Map.Entry entry = (Map.Entry)o;
        boolean recent;
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter((Object)entry, "it");
                final long age = this.now - ((ScenePoint)entry.getValue()).seen;
                // Only ages 0 to 1500 count as recent, so with now 5000 a point seen at 3400 (age
                // 1600) or at 5100 (negative age) is reported stale.
                recent = 0L <= age && age < 1501L;
                break;
            }
            default: {
                Intrinsics.checkNotNullParameter((Object)entry, "it");
                final long age = this.now - ((ScenePrior)entry.getValue()).time;
                // Priors get the longer limit of 2500; a value of the wrong type fails the cast
                // with ClassCastException.
                recent = 0L <= age && age < 2501L;
                break;
            }
        }
        return !recent;
    }
}
