/*
 * Pairs an outgoing media item with the caption text sent alongside it.
 */
package com.zenronex.app.ui

class CaptionedMedia(val media: OutgoingMedia, val caption: String)
