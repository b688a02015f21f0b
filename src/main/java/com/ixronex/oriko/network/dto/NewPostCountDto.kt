/*
 * Wraps a single required Int count, read from JSON by kotlinx.serialization.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class NewPostCountDto(
    val count: Int,
)
