/*
 * Deletes several messages concurrently and returns only the ids whose deletion succeeded.
 */
package com.ixronex.oriko.ui.chats

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun deleteSelectedSucceededIds(
    scope: CoroutineScope,
    targetIds: Set<String>,
    controller: ChatController,
    forEveryone: Boolean,
): Set<String> {
    // Each id gets its own async child in the given scope, and failures come back as null and are
    // filtered out, so an empty input yields an empty set.
    return targetIds
        .map { id -> scope.async { deleteMessageOrNull(controller, id, forEveryone) } }
        .awaitAll()
        .filterNotNull()
        .toSet()
}
