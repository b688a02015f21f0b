package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/**
 * `ProfileRole` values are serialized by name:
 * ADMIN / EDITOR / MODERATOR.
 */
@Serializable
enum class ProfileRole { ADMIN, EDITOR, MODERATOR }
