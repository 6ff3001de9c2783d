package com.zenronex.app.data

/** Reaktionen mit einem Emoji. */
data class Reaction(val emoji: String, val userIds: List<String>, val mine: Boolean)
