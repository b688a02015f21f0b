/*
 * Request body, serialized with kotlinx.serialization, that carries a list of phone number
 * strings.
 */
package com.ixronex.oriko.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactLookupRequestDto(
    val phones: List<String>
)
