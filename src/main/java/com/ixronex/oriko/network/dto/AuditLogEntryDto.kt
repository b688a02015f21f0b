/*
 * Carries one serializable audit log record; targetType and targetId fall back to null when the
 * input omits them.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuditLogEntryDto(
    val id: String,
    val actorDisplayName: String,
    val action: String,
    val targetType: String? = null,
    val targetId: String? = null,
    val createdAt: String,
)
