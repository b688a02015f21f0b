/*
 * Wraps the preview under a required preview key; decoding fails without it.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class InvitePreviewEnvelopeDto(val preview: InvitePreviewDto)
