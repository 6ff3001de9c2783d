/*
 * A key function that returns null for any item it is given.
 */
package com.zenronex.app.ui

class DefaultItemKey : Function1<Any?, Void?> {
    override fun invoke(item: Any?): Void? { return null }
}
