/*
 * Holds a search string and, when invoked inside a coroutine, runs the users search API call with
 * it.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.UsersListEnvelopeDto

internal class AddMembersSearchRequest(
	private val trimmed: String,
) {
	suspend operator fun invoke(): UsersListEnvelopeDto =
		ServiceLocator.usersApi.search(trimmed)
}
