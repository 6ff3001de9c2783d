package com.zenronex.app.ui

/**
 * Returns null for every item, so all items share one content type.
 */
object DefaultContentTypeLambda : (Any?) -> Any? {
    override fun invoke(contentType: Any?): Any? = null
}
