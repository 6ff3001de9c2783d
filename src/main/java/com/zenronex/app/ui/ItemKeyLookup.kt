/*
 * Maps a list index to its item's key; an invalid index throws.
 */
package com.zenronex.app.ui

class ItemKeyLookup(private val key: (Any) -> Any, private val items: List<Any>) : Function1<Int, Any> {
    override fun invoke(index: Int): Any { return key(items[index]) }
}
