/*
 * Copies a collection's elements into an array, either a new Object array or one the caller
 * supplies. It copes with an iterator that yields fewer or more elements than the collection's
 * size. Both methods size the array from size first and then follow the iterator. A short run is
 * trimmed with Arrays.copyOf, and a long run grows the array by about half each time it fills.
 */
package app.util2

import java.util.Arrays

object ArrayUtils {
    /**
     * One shared zero-length array that toArray returns for every empty input, so empty results
     * are the same instance.
     */
    @JvmField
    val EMPTY_ARRAY = emptyArray<Any?>()

    @JvmStatic
    fun toArray(collection: Collection<*>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            return EMPTY_ARRAY
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            return EMPTY_ARRAY
        }
        var array = arrayOfNulls<Any>(size)
        var i = 0
        while (true) {
            array[i] = iterator.next()
            i++
            if (i >= array.size) {
                if (!iterator.hasNext()) {
                    return array
                }
                // Grow by half, capped just below Int.MAX_VALUE.
                val newCapacity = ((i * 3) + 1) ushr 1
                // For example, with i = 4 the new length is (4*3+1) ushr 1 = 6. If the computed
                // value is not above i, the length falls back to 2147483645, and OutOfMemoryError
                // is thrown once i already reaches that.
                array = Arrays.copyOf(array, if (newCapacity > i) newCapacity else 2147483645.takeIf { i < it } ?: throw OutOfMemoryError())
            } else if (!iterator.hasNext()) {
                return Arrays.copyOf(array, i)
            }
        }
    }

    @JvmStatic
    fun toArrayInto(collection: Collection<*>, destination: Array<Any?>): Array<Any?> {
        var result = destination
        var size = collection.size
        if (size == 0) {
            if (result.isNotEmpty()) {
                result[0] = null
            }
            return result
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (result.isNotEmpty()) {
                result[0] = null
            }
            return result
        }
        if (size <= result.size) {
            result = result
        } else {
            // The new array takes the destination's runtime component type, so a typed destination
            // keeps its element type.
            result = java.lang.reflect.Array.newInstance(result::class.java.componentType!!, size) as Array<Any?>
        }
        var i = 0
        while (true) {
            if (i >= result.size) {
                if (!iterator.hasNext()) {
                    return result
                }
                // Grow by half, capped just below Int.MAX_VALUE.
                val newCapacity = ((i * 3) + 1) ushr 1
                result = Arrays.copyOf(result, if (newCapacity > i) newCapacity else 2147483645.takeIf { i < it } ?: throw OutOfMemoryError())
            } else {
                if (!iterator.hasNext()) {
                    // When the elements fit in the caller's own array, a null is written right
                    // after the last one, as in the empty case above.
                    if (result === destination) {
                        destination[i] = null
                        return destination
                    }
                    // The array here was allocated or grown by this method, so it is trimmed to
                    // exactly i elements.
                    return Arrays.copyOf(result, i)
                }
            }
            result[i] = iterator.next()
            i++
        }
    }
}
