/*
 * Describes an owner key: its label, creator and creation time, plus nullable use details.
 */
package com.zenronex.app.data

data class OwnerKeyInfo(
    val label: String,
    val createdBy: String,
    val createdAt: String,
    val usedBy: String?,
    val usedAt: String?
)
