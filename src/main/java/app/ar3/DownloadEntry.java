/*
 * Value object naming a File; equality and hashCode use both file and name, and the constructor
 * rejects a null name with the Kotlin null-check exception while file is stored unchecked.
 */
package app.ar3;

import kotlin.jvm.internal.Intrinsics;

import java.io.File;

public final class DownloadEntry {
    public final File file;
    public final String name;

    public DownloadEntry(File file, String name) {
        Intrinsics.checkNotNullParameter(name, "name");
        this.file = file;
        this.name = name;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof DownloadEntry)) {
            return false;
        }
        DownloadEntry downloadEntry = (DownloadEntry) obj;
        return Intrinsics.areEqual(this.file, downloadEntry.file) && Intrinsics.areEqual(this.name, downloadEntry.name);
    }

    public final int hashCode() {
        return this.name.hashCode() + (this.file.hashCode() * 31);
    }

    public final String toString() {
        // Prints with the label Download, not DownloadEntry.
        return "Download(file=" + this.file + ", name=" + this.name + ")";
    }
}
