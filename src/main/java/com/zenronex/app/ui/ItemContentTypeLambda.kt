package com.zenronex.app.ui

class ItemContentTypeLambda(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Same index lookup as ItemKeyLambda, but the result may be null.
     */
    override fun invoke(index: Int) = contentType(items[index])
}
