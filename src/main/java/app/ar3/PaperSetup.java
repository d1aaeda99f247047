package app.ar3;

import kotlin.jvm.internal.Intrinsics;

/**
 * Pairs a paper size with an orientation, and neither may be null. Both are compared by identity
 * (==), and hashCode uses the same two fields.
 */
public final class PaperSetup {
    public final PaperSize paper;
    public final Orientation orientation;

    public PaperSetup(PaperSize paper, Orientation orientation) {
        Intrinsics.checkNotNullParameter(paper, "paper");
        Intrinsics.checkNotNullParameter(orientation, "orientation");
        this.paper = paper;
        this.orientation = orientation;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PaperSetup)) {
            return false;
        }
        PaperSetup paperSetup = (PaperSetup) obj;
        return this.paper == paperSetup.paper && this.orientation == paperSetup.orientation;
    }

    public final int hashCode() {
        return this.orientation.hashCode() + (this.paper.hashCode() * 31);
    }

    public final String toString() {
        // Uses the same "Options(" prefix as GridOptions.
        return "Options(paper=" + this.paper + ", orientation=" + this.orientation + ")";
    }
}
