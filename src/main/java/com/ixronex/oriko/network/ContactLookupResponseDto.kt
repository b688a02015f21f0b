/*
 * Response body, deserialized with kotlinx.serialization, that holds a list of ContactMatchDto
 * entries.
 */
package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactLookupResponseDto(
    val matches: List<ContactMatchDto>
)
