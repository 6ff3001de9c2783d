package com.zenronex.app.data

/** Данные о звонке. */
data class CallEvent(
    val video: Boolean,
    val incoming: Boolean,
    val missed: Boolean,
    val durationMs: Long,
)
