package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class TransferOwnershipRequestDto(val userId: String)
