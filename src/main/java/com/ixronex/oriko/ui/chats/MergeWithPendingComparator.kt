/*
 * Compares messages by createdAt so merged lists run oldest first, and equal timestamps return
 * zero.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.dto.MessageDto

private class MergeWithPendingComparator : Comparator<MessageDto> {
    override fun compare(a: MessageDto, b: MessageDto): Int = compareValues(a.createdAt, b.createdAt)
}
