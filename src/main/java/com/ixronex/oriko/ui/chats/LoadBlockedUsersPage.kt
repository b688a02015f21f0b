/*
 * Fetches one page of blocked users from the block API through ServiceLocator.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.BlockedUsersPageDto

internal suspend fun loadBlockedUsersPage(): BlockedUsersPageDto =
    ServiceLocator.blockApi.blocked()
