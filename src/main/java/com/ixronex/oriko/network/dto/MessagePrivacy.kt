/*
 * Two-value message privacy setting, serialized by default under each constant's name.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class MessagePrivacy { EVERYONE, REQUESTS }
