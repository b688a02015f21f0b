/*
 * Serializable registration payload; all six fields are non-null and have no defaults.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterRequestDto(
    val email: String,
    val password: String,
    val displayName: String,
    val username: String,
    val phone: String,
    val termsVersion: String
)
