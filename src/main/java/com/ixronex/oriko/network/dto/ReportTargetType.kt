/*
 * Serializable enum with exactly three target kinds: POST, COMMENT and PROFILE.
 */
package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

@Serializable
enum class ReportTargetType { POST, COMMENT, PROFILE }
