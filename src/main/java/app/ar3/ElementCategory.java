/*
 * Value type grouping a set of members under a key and a display title. Equality and hash cover
 * all three fields. The members are compared with set equality, so their insertion order does not
 * affect equals.
 */
package app.ar3;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

public final class ElementCategory {
    public final LinkedHashSet members;
    public final String key;
    public final String title;

    public ElementCategory(String str, String str2, LinkedHashSet linkedHashSet) {
        Intrinsics.checkNotNullParameter(str, "key");
        Intrinsics.checkNotNullParameter(str2, "title");
        // Only key and title are null-checked. members is stored without a copy, so changing the
        // set later also changes this object's equals and hashCode.
        this.key = str;
        this.title = str2;
        this.members = linkedHashSet;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ElementCategory)) {
            return false;
        }
        ElementCategory elementCategory = (ElementCategory) obj;
        return Intrinsics.areEqual(this.key, elementCategory.key) && Intrinsics.areEqual(this.title, elementCategory.title) && this.members.equals(elementCategory.members);
    }

    @Override // java.lang.Object
    public final int hashCode() {
        // Computes (31 * key + title) * 31 + members, giving the usual field-by-field combination.
        return this.members.hashCode() + ((this.key.hashCode() * 31) + this.title.hashCode()) * 31;
    }

    public final String toString() {
        return "ElementCategory(key=" + this.key + ", title=" + this.title + ", members=" + this.members + ")";
    }
}
