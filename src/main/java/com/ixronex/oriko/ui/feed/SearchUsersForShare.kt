/*
 * Runs the share flow's user search by passing the query unchanged to the service locator's users
 * API.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.UsersListEnvelopeDto

public suspend fun searchUsersForShare(trimmed: String): UsersListEnvelopeDto = ServiceLocator.usersApi.search(trimmed)
