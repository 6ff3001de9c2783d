package com.zenronex.app.data

/** Eine Gruppe mit Mitgliedern und Admins. */
data class Group(
    val gid: String,
    val name: String,
    val members: List<String>,
    val admins: List<String>,
    val iamAdmin: Boolean,
)
