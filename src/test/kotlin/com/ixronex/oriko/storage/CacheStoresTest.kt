/*
 * Runs ChatCacheStore and PendingMessageStore on an in-memory Room database that each test
 * instance builds and closes. The first test checks three things. Replacing conversations drops
 * any that are missing from the new list. Previews track the latest message and the unread count.
 * Messages come back newest first, up to a limit. The second test checks that pending sends change
 * status and disappear once sent, with one conversation's queue kept apart from another's.
 */
package com.ixronex.oriko.storage

import android.content.Context
import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.realtime.MessageSendPayload
import com.ixronex.oriko.storage.cache.ChatCacheStore
import com.ixronex.oriko.storage.cache.OrikoDatabase
import com.ixronex.oriko.storage.cache.PendingMessageStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CacheStoresTest {
    /**
     * JUnit creates a new instance for every test method, so each test starts on an empty
     * database.
     */
    private val db = Room.inMemoryDatabaseBuilder(
        ApplicationProvider.getApplicationContext<Context>(), OrikoDatabase::class.java,
    ).build()

    @After fun close() = db.close()

    private fun conversation(id: String) =
        ConversationDto(id = id, isGroup = false, createdAt = "2026-01-01T00:00:00Z", participants = emptyList(), unreadCount = 0, encryptionEnabled = true)

    /**
     * The body repeats the id so entries are easy to tell apart, and createdAt decides their
     * order.
     */
    private fun message(id: String, at: String) =
        MessageDto(id = id, conversationId = "c1", senderId = "u1", body = id, encrypted = false, createdAt = at)

    @Test
    fun chatCacheKeepsConversationsPreviewsAndNewestMessages() = runBlocking {
        val store = ChatCacheStore(db.chatCacheDao())
        store.replaceConversations(listOf(conversation("c1"), conversation("c2")))
        // The second replace lists only c1, so c2 must be gone.
        store.replaceConversations(listOf(conversation("c1")))
        assertEquals(listOf("c1"), store.cachedConversations().map { it.id })

        // The first preview raises unread to 1; the second moves lastMessage to m2 without raising
        // it, so the expected pair is m2 with 1.
        store.updateConversationPreview("c1", message("m1", "2026-01-02T00:00:00Z"), incrementingUnread = true)
        store.updateConversationPreview("c1", message("m2", "2026-01-03T00:00:00Z"), incrementingUnread = false)
        val cached = store.cachedConversations().single()
        assertEquals("m2" to 1, cached.lastMessage?.id to cached.unreadCount)

        store.upsert(listOf(message("m1", "2026-01-02T00:00:00Z"), message("m2", "2026-01-03T00:00:00Z"), message("m3", "2026-01-04T00:00:00Z")))
        // With a limit of 2 out of three messages, the two newest come back, newest first.
        assertEquals(listOf("m3", "m2"), store.cachedMessages("c1", 2).map { it.id })
        store.removeMessages("c1", listOf("m3"))
        // After m3 is removed, a limit of 5 returns the two messages left.
        assertEquals(listOf("m2", "m1"), store.cachedMessages("c1", 5).map { it.id })
        store.clearAll()
        // The sum is zero only if clearAll empties both the conversations and the messages.
        assertEquals(0, store.cachedConversations().size + store.cachedMessages("c1", 5).size)
    }

    @Test
    fun pendingMessagesMoveFromSendingToFailedAndLeaveWhenSent() = runBlocking {
        val store = PendingMessageStore(db.pendingMessageDao())
        store.upsert("k1", "c1", "SENDING", MessageSendPayload(conversationId = "c1", clientMessageId = "k1", body = "hi"))
        store.upsert("k2", "c1", "SENDING", MessageSendPayload(conversationId = "c1", clientMessageId = "k2", body = "yo"))
        // Only k1 changes; k2 must stay SENDING.
        store.markFailed("k1")
        assertEquals(
            mapOf("k1" to "FAILED", "k2" to "SENDING"),
            store.pendingMessages("c1").associate { it.clientMessageId to it.status },
        )
        // The payload must come back from storage with its body intact.
        assertEquals("hi", store.pendingMessages("c1").first { it.clientMessageId == "k1" }.payload.body)
        store.markSent("k2")
        // markSent removes k2 altogether instead of changing its status.
        assertEquals(listOf("k1"), store.pendingMessages("c1").map { it.clientMessageId })
        // Pending messages are looked up per conversation, so another id sees none.
        assertEquals(0, store.pendingMessages("other").size)
    }
}
