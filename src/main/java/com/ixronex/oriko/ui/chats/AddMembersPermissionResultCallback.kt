/*
 * Bundles the add-members state holders into a (Boolean) -> Unit object, so it can be passed
 * wherever a permission-result callback is expected. Calling it forwards every captured value,
 * plus the granted flag, to handleAddMembersPermissionResult.
 */
package com.ixronex.oriko.ui.chats

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ixronex.oriko.network.dto.UserDto
import kotlinx.coroutines.CoroutineScope

internal class AddMembersPermissionResultCallback(
	private val scope: CoroutineScope,
	private val loading: MutableState<Boolean>,
	private val context: Context,
	private val currentUserId: String,
	private val selected: MutableState<Set<String>>,
	private val users: MutableState<List<UserDto>>,
) : (Boolean) -> Unit {
	override fun invoke(granted: Boolean) =
		handleAddMembersPermissionResult(scope, loading, context, currentUserId, selected, users, granted)
}
