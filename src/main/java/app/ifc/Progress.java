/*
 * Value object for a progress update: a message and an optional percent, which is null when it is
 * unknown. Equality compares both fields, so Progress("x") equals Progress("x", null).
 */
package app.ifc;

import kotlin.jvm.internal.Intrinsics;

public final class Progress {
    public final String message;
    public final Integer percent;

    public Progress(String message) {
        this.message = message;
        this.percent = null;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Progress)) return false;
        Progress other = (Progress) obj;
        if (!Intrinsics.areEqual(this.message, other.message)) return false;
        if (!Intrinsics.areEqual(this.percent, other.percent)) return false;
        return true;
    }

    public int hashCode() {
        // message must be non-null, or this throws. A null percent adds 0, e.g. message hash h
        // gives h*31.
        int h = this.message.hashCode() * 31;
        Integer percent = this.percent;
        return h + (percent == null ? 0 : percent.hashCode());
    }

    public String toString() {
        return "Progress(message=" + this.message + ", percent=" + this.percent + ")";
    }

    public Progress(String message, Integer percent) {
        this.message = message;
        this.percent = percent;
    }
}
