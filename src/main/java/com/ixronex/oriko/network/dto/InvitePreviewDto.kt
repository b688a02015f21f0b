/*
 * Holds an invite preview; absent text fields decode as null, while participantCount and
 * alreadyMember must be present.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitePreviewDto(
    val name: String? = null,
    val description: String? = null,
    val avatarUrl: String? = null,
    val participantCount: Int,
    val alreadyMember: Boolean,
)
