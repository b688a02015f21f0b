/*
 * Serializable wrapper carrying one required code string, with no other fields.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class InviteCodeDto(
    val code: String
)
