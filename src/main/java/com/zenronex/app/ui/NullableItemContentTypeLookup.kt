package com.zenronex.app.ui

class NullableItemContentTypeLookup(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index lookup as NullableItemKeyLookup, but the result may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
