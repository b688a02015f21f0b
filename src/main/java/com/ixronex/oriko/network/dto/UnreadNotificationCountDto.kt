package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UnreadNotificationCountDto(val count: Int)
