package com.zenronex.app.data

/**
 * Вложение сообщения.
 * localPath указывает на локальный файл, если он есть.
 */
data class Attachment(
    val kind: String,
    val mime: String,
    val name: String,
    val size: Long,
    val durationMs: Long,
    val localPath: String?,
    val peaks: List<Int> = emptyList(),
)
