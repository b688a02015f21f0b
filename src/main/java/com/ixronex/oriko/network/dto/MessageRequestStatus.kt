/*
 * Message request states, encoded by kotlinx.serialization as their constant names, e.g.
 * "PENDING".
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class MessageRequestStatus {
    PENDING,
    ACCEPTED,
    REJECTED,
    CANCELED
}
