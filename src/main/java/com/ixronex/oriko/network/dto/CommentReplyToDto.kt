package com.ixronex.oriko.network.dto

import kotlinx.serialization.Serializable

/** Контекст цитируемого комментария. */
@Serializable
data class CommentReplyToDto(
    val id: String,
    val author: CommentAuthorDto,
    val asProfile: CommentAsProfileDto? = null,
    val body: String,
)
