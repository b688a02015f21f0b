/*
 * Lists five invitation states, which kotlinx serializes under their constant names by default.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ProfileInvitationStatus {
    PENDING,
    ACCEPTED,
    DECLINED,
    REVOKED,
    EXPIRED,
}
