/*
 * Immutable pair of a File and a name with value equality. Two results are equal when both file
 * and name are equal.
 */
package app.ifc;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

public final class FileResult {
    public final File file;

    public final String name;

    /**
     * Both arguments go through Intrinsics.checkNotNullParameter before they are stored.
     */
    public FileResult(File file, String name) {
        Intrinsics.checkNotNullParameter(file, "file");
        Intrinsics.checkNotNullParameter(name, "name");
        this.file = file;
        this.name = name;
    }

    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof FileResult)) return false;
        FileResult other = (FileResult) obj;
        if (!Intrinsics.areEqual(this.file, other.file)) return false;
        if (!Intrinsics.areEqual(this.name, other.name)) return false;
        return true;
    }

    public int hashCode() {
        // The hash is file hash times 31 plus name hash. Both fields are non-null after
        // construction, so neither hashCode call can throw.
        int h = this.file.hashCode() * 31;
        return h + this.name.hashCode();
    }

    public String toString() {
        return "Result(file=" + this.file + ", name=" + this.name + ")";
    }
}
