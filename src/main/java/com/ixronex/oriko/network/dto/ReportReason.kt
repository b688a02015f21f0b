/*
 * Report reasons serialized by constant name, as no SerialName annotation overrides them.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ReportReason {
    SPAM,
    NUDITY,
    HATE_SPEECH,
    VIOLENCE,
    HARASSMENT,
    FALSE_INFO,
    FRAUD,
    SELF_HARM,
    OTHER,
}
