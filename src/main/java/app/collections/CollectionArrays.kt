/*
 * Copies a collection into an array while allowing the iterator to yield fewer or more elements
 * than size reported. toArray always allocates, while toArrayWith fills the caller's array when it
 * is large enough and otherwise makes a new array of the same component type. Both grow by about
 * half when elements keep coming and trim to the real count.
 */
package app.collections

import java.util.Arrays

object CollectionArrays {
    /**
     * Every empty result from toArray is this one shared instance.
     */
    val EMPTY = emptyArray<Any?>()

    fun toArray(collection: Collection<*>): Array<Any?> {
        var array = EMPTY
        val size = collection.size
        if (size == 0) return array
        val iterator = collection.iterator()
        // If size is positive but the iterator yields nothing, the shared empty array is returned.
        if (!iterator.hasNext()) return EMPTY
        array = arrayOfNulls(size)
        var index = 0
        while (true) {
            array[index++] = iterator.next()
            if (index >= array.size) {
                if (!iterator.hasNext()) return array
                // This grows by about half, for example index 10 gives 31 ushr 1 = 15. If the
                // result does not exceed index, growth has failed and the size is capped at
                // Int.MAX_VALUE - 2.
                val grown = (index * 3 + 1).ushr(1)
                val newSize = if (grown <= index) {
                    if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    Int.MAX_VALUE - 2
                } else {
                    grown
                }
                array = array.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                // If the iterator stops early, the array is trimmed, so a reported size of 5 with
                // 3 elements gives length 3.
                return array.copyOf(index)
            }
        }
    }

    fun toArrayWith(collection: Collection<*>, array: Array<Any?>): Array<Any?> {
        val size = collection.size
        if (size == 0) {
            // A null at index 0 marks that there are no elements in the caller's array.
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        val iterator = collection.iterator()
        if (!iterator.hasNext()) {
            if (array.isNotEmpty()) array[0] = null
            return array
        }
        // Reflection keeps the runtime component type, so a String array stays a String array.
        var result = if (size <= array.size) array else java.lang.reflect.Array.newInstance(array.javaClass.componentType, size) as Array<Any?>
        var index = 0
        while (true) {
            result[index++] = iterator.next()
            if (index >= result.size) {
                if (!iterator.hasNext()) return result
                val grown = (index * 3 + 1).ushr(1)
                val newSize = if (grown <= index) {
                    if (index >= Int.MAX_VALUE - 2) throw OutOfMemoryError()
                    Int.MAX_VALUE - 2
                } else {
                    grown
                }
                result = result.copyOf(newSize)
            } else if (!iterator.hasNext()) {
                // In the caller's array a null after the last element marks the end, so length 5
                // holding 3 elements gets null at index 3 and index 4 is left untouched.
                if (result === array) {
                    array[index] = null
                    return array
                }
                return result.copyOf(index)
            }
        }
    }
}
