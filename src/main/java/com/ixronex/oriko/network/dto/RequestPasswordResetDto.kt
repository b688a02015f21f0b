/*
 * Serializable holder of one identifier string, encoded under its property name.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RequestPasswordResetDto(
    val identifier: String
)
