/*
 * Draws one follow request row for a lazy list index. It reads the request at that index and
 * builds accept and reject actions bound to the coroutine scope, the controller and that request.
 * It then passes the request and both actions to the row.
 */
package com.ixronex.oriko.ui.requests

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.ixronex.oriko.network.dto.FollowRequestDto
import kotlinx.coroutines.CoroutineScope

class FollowRequestItemContent(
    private val items: List<FollowRequestDto>,
    private val coroutineScope: CoroutineScope,
    private val controller: FollowRequestsController,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // An index outside the list throws, so indexes must come from this same list.
        val dto = items[index]
        // Row actions are kept across recompositions until scope, controller or request change
        val onAccept = remember(coroutineScope, controller, dto) {
            FollowRequestAcceptAction(coroutineScope, controller, dto)
        }
        val onReject = remember(coroutineScope, controller, dto) {
            FollowRequestRejectAction(coroutineScope, controller, dto)
        }
        FollowRequestRow(dto, onAccept, onReject)
    }
}
