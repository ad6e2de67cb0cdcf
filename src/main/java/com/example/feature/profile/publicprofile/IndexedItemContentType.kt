package com.example.feature.profile.publicprofile

internal class IndexedItemContentType(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Default content type: the item is looked up but no type is given
        items[index]
        return null
    }
}
