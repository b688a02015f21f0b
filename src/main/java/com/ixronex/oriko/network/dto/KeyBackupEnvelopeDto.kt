/*
 * Wraps an optional key backup, which is null when the payload has no backup field.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
data class KeyBackupEnvelopeDto(val backup: KeyBackupDto? = null)
