package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/** Тело запроса подтверждения сброса пароля. */
@Serializable
data class ConfirmPasswordResetRequestDto(
    val token: String,
    val newPassword: String,
)
