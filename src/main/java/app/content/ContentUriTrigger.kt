/*
 * Pairs a content URI with a descendants flag and compares by value: triggers are equal only when
 * both fields match, and hashCode mixes the same two fields.
 */
package app.content

import android.net.Uri

class ContentUriTrigger(
    val uri: Uri,
    val forDescendants: Boolean,
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Exact runtime class must match, not merely a compatible type.
        if (javaClass != other?.javaClass) return false
        other as ContentUriTrigger
        if (uri != other.uri) return false
        return forDescendants == other.forDescendants
    }

    override fun hashCode(): Int {
        var result = uri.hashCode()
        result = 31 * result + forDescendants.hashCode()
        return result
    }
}
