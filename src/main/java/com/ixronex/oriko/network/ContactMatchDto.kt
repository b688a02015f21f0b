/*
 * Serializable contact match record; username and avatarUrl default to null when absent.
 */
package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactMatchDto(
    val id: String,
    val normalizedPhone: String,
    val username: String? = null,
    val displayName: String,
    val avatarUrl: String? = null,
)
