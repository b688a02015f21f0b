/*
 * Renders one conversation row of the share list. It reads the row's conversation by index and
 * derives busy and enabled flags from a shared in-flight target id. It then hands ShareTargetRow a
 * remembered click action. All rows share one in-flight state, so a share started on one row
 * disables every row.
 */
package com.ixronex.oriko.ui.feed

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.PostDto
import kotlinx.coroutines.CoroutineScope

/** Один ряд в LazyColumn экрана «Поделиться». */
public class SharePostScreenItemContent(private val items: List<ConversationDto>, private val currentUserId: String, private val scope: CoroutineScope, private val post: PostDto, private val onShared: () -> Unit, private val targetInFlight: MutableState<String?>, private val errorMessage: MutableState<String?>) {
  @Composable
  public operator fun invoke(itemScope: LazyItemScope, index: Int): Unit {
    val dto: ConversationDto = items[index]
    val rowBusy: Boolean = targetInFlight.value == dto.id
    // Rows stay enabled only while no target is in flight; in-flight "c1" disables every row.
    val rowEnabled: Boolean = targetInFlight.value == null
    // The two MutableState holders are not remember keys, so only scope, post, onShared or dto
    // rebuild the action.
    val onClick: ShareTargetAction = remember(scope, post, onShared, dto) {
      ShareTargetAction(dto, scope, targetInFlight, post, onShared, errorMessage)
    }
    ShareTargetRow(dto, currentUserId, rowBusy, rowEnabled, onClick)
  }
}
