/*
 * Serializable request body for a public profile update, with every field nullable and null by
 * default.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePublicProfileRequestDto(
    val displayName: String? = null,
    val bio: String? = null,
    val bannerUrl: String? = null,
    val isPrivate: Boolean? = null,
)
