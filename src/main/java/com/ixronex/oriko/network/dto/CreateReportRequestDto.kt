/*
 * Serializable report request naming its target by type and id, with a reason and an optional
 * description.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateReportRequestDto(
    val targetType: ReportTargetType,
    val targetId: String,
    val reason: ReportReason,
    val description: String? = null
)
