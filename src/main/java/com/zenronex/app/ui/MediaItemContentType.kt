package com.zenronex.app.ui

/** All strip items share one content type. */
private class MediaItemContentType(private val items: List<OutgoingMedia>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        // Indexing still throws for an out-of-range i; the item itself is unused.
        items[i]
        return null
    }
}
