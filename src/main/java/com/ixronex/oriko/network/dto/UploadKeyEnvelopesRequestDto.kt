/*
 * Serializable request body that wraps a list of key envelope inputs under an "envelopes" field.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class UploadKeyEnvelopesRequestDto(
    val envelopes: List<KeyEnvelopeInputDto>,
)
