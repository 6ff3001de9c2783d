/*
 * Content-type function that maps every item to null, one shared type.
 */
package com.zenronex.app.ui

object DefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
