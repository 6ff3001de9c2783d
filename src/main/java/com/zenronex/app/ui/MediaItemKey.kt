package com.zenronex.app.ui

/** Maps a strip index to the key of the item at that index. */
private class MediaItemKey(
    private val key: (Int, OutgoingMedia) -> Any,
    private val items: List<OutgoingMedia>,
) : (Int) -> Any {
    /**
     * Throws IndexOutOfBoundsException when i falls outside items.
     */
    override fun invoke(i: Int): Any = key(i, items[i])
}
