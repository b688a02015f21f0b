/*
 * Carries one serializable page of audit log entries; nextCursor falls back to null when omitted.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class AuditLogPageDto(
    val entries: List<AuditLogEntryDto>,
    val nextCursor: String? = null,
)
