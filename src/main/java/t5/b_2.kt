/*
 * Forms a coroutine context as a chain in which each node holds its newest element in c and
 * everything added before it in b. The chain ends in a context that is not a b_2. Lookup, removal
 * and counting walk from the newest node toward that tail.
 */
package t5

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.CoroutineContext.Element
import kotlin.coroutines.CoroutineContext.Key
import kotlin.coroutines.EmptyCoroutineContext

/** A context made of a left-hand context plus one element, linked as a list. */
class b_2(
    element: Element,
    left: CoroutineContext
) : CoroutineContext, Serializable {
    val b: CoroutineContext = left
    val c: Element = element

    /**
     * Folds the left part first, so elements arrive oldest to newest: b_2(x, b_2(y, z)) visits z,
     * y, then x.
     */
    override fun <R> fold(initial: R, operation: (R, Element) -> R): R =
        operation(b.fold(initial, operation), c)

    override fun <E : Element> get(key: Key<E>): E? {
        var cur = this
        while (true) {
            cur.c[key]?.let { return it }
            val next = cur.b
            if (next is b_2) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    override fun minusKey(key: Key<*>): CoroutineContext {
        // A match in this node drops it and returns the left part unchanged. Otherwise a new node
        // is built only if removal changed the left part, and an empty left part collapses to the
        // lone element.
        c[key]?.let { return b }
        val newLeft = b.minusKey(key)
        return when {
            newLeft === b -> this
            newLeft === EmptyCoroutineContext -> c
            else -> b_2(c, newLeft)
        }
    }

    private fun size(): Int {
        var cur = this
        // Two counts this node plus the tail as one element, and each further node adds one.
        var size = 2
        while (true) {
            cur = cur.b as? b_2 ?: return size
            size++
        }
    }

    private fun contains(element: Element): Boolean = get(element.key) == element

    private fun containsAll(context: b_2): Boolean {
        var cur = context
        while (true) {
            if (!contains(cur.c)) return false
            val next = cur.b
            if (next is b_2) {
                cur = next
            } else {
                return contains(next as Element)
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        // Both chains must be the same length, and every element of this one must be found by key
        // in the other, so the order of elements does not matter.
        return this === other || other is b_2 && other.size() == size() && other.containsAll(this)
    }

    override fun hashCode(): Int = b.hashCode() + c.hashCode()

    override fun toString(): String =
        "[" + fold("") { acc, element ->
            if (acc.isEmpty()) element.toString() else "$acc, $element"
        } + "]"
}
