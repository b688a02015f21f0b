/*
 * Holds a user profile's public fields as a kotlinx.serialization data class, with display data,
 * counts, ownership and viewer-access flags.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * Properties with defaults may be absent from decoded input; the others are required, so a missing
 * id, count or createdAt makes decoding throw.
 */
@Serializable
data class PublicProfileDto(
    val id: String,
    val username: String,
    val ownerId: String,
    val displayName: String,
    val bio: String? = null,
    val avatarUrl: String? = null,
    val bannerUrl: String? = null,
    val followerCount: Int,
    val followingCount: Int,
    val postCount: Int,
    val isOwn: Boolean,
    val viewerRole: ProfileRole? = null,
    val isPrivate: Boolean = false,
    val canViewPosts: Boolean = true,
    val createdAt: String,
)
