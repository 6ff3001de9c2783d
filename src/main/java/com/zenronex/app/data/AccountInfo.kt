package com.zenronex.app.data

/** Информация об аккаунте. */
data class AccountInfo(
    val userId: String,
    val createdAt: String,
    val role: String,
)
