/*
 * Marks the bound post for reporting by storing it in shared Compose state, which observers of
 * that state can react to.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.PostDto

internal class ReportClick(
    private val post: PostDto,
    private val reportingPost: MutableState<PostDto?>,
) : () -> Unit {
    override fun invoke() {
        reportingPost.value = post
    }
}
