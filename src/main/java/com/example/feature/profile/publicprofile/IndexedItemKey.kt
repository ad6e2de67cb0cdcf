/*
 * Builds a lazy-list key from an index and the item at that position.
 */
package com.example.feature.profile.publicprofile

internal class IndexedItemKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
