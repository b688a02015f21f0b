/*
 * Runs the chat screen against a live backend under Robolectric, with two accounts talking through
 * real sockets. startChat must run first in every test: it registers a peer whose raw socket stays
 * open, then registers the current user, connects the app socket and creates their direct
 * conversation, filling the lateinit fields the other helpers read. peerSends pushes messages as
 * the peer, serverMessages reads stored history back in creation order, and send, menu, waitFor
 * and waitGone drive the composed UI. Several tests then sign in as the peer to check what the
 * other side can decrypt. tearDown closes both sockets and signs out so each test starts with no
 * session.
 */
package com.ixronex.oriko.ui.chats

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import com.ixronex.oriko.TestAccount
import com.ixronex.oriko.eventually
import com.ixronex.oriko.network.AppConfig
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.theme.OrikoTheme
import io.socket.client.Ack
import io.socket.client.IO
import io.socket.client.Socket
import java.io.File
import java.net.URI
import java.util.UUID
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ChatScreenTest {
    /**
     * Order 0 makes this the outer rule, set up before the compose rule at order 1 and torn down
     * after it.
     */
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * Filled only by startChat; reading any of these before it runs throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var peer: TestAccount
    private lateinit var peerId: String
    private lateinit var peerSocket: Socket
    private lateinit var me: TestAccount
    private lateinit var meId: String

    /** Registers a peer (whose socket stays open) and then the user, and opens a chat between them. */
    private fun startChat(): ConversationDto = runBlocking {
        peer = TestAccount.next().also { it.register() }
        // Read straight after the peer registers, while the session still belongs to the peer; the
        // next register replaces the current user.
        peerId = ServiceLocator.session.currentUser!!.id
        // The peer's token, captured before the second account registers, so the raw socket
        // authenticates as the peer rather than as the user.
        val token = ServiceLocator.authTokenStore.accessToken!!
        peerSocket = IO.socket(URI.create(AppConfig.socketUrl), IO.Options.builder().setAuth(mapOf("token" to token)).build())
        peerSocket.connect()
        // Blocks until the peer's socket is up, so the peer can receive events and the chat can
        // show it as online.
        eventually { peerSocket.connected() }
        me = TestAccount.next().also { it.register() }
        meId = ServiceLocator.session.currentUser!!.id
        // This app socket belongs to the second account, which stays signed in for the rest of the
        // test.
        ServiceLocator.socketClient.connect()
        ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peerId)).conversation
    }

    private fun peerSends(conversation: ConversationDto, text: String) = runBlocking {
        // The encrypt result's body, nonce and encrypted flag are copied as they are into the
        // socket payload.
        val encrypted = ServiceLocator.messageCrypto.encrypt(text, conversation.id, meId, listOf(peerId), conversation.encryptionEnabled)
        // A random clientMessageId on every call, so no two payloads share one even when the text
        // repeats.
        val payload = JSONObject(mapOf("conversationId" to conversation.id, "clientMessageId" to UUID.randomUUID().toString(),
            "body" to encrypted.body, "nonce" to encrypted.nonce, "encrypted" to encrypted.encrypted))
        val acked = CompletableDeferred<Unit>()
        // The ack callback completes the deferred; withTimeout throws if the server has not
        // acknowledged within 15 seconds.
        peerSocket.emit("message:send", arrayOf<Any>(payload), Ack { acked.complete(Unit) })
        withTimeout(15_000) { acked.await() }
    }

    /**
     * Sorted by createdAt so index 0 is the oldest message; tests rely on fixed indexes such as
     * [0] for the first send and [1] for the reply.
     */
    private fun serverMessages(conversation: ConversationDto): List<MessageDto> =
        runBlocking { ServiceLocator.conversationsApi.messages(conversation.id).messages.sortedBy { it.createdAt } }

    /**
     * setContent can run only once per test, so each test opens a single screen; all callbacks are
     * no-ops here.
     */
    private fun open(conversation: ConversationDto) = rule.setContent {
        OrikoTheme { ChatScreen(conversation, meId, {}, {}, {}, {}, {}, {}, {}) }
    }

    /**
     * Substring match with a minimum count, so a label that also contains other text still counts.
     */
    private fun waitFor(text: String, count: Int = 1) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size >= count }

    /**
     * Exact-text match, unlike waitFor: it waits until no node reads exactly this text.
     */
    private fun waitGone(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun send(text: String) {
        // Lets earlier state settle so the message field exists before typing into it.
        rule.waitForIdle()
        // The message field is the only node with a set-text action on this screen.
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
    }

    private fun menu(text: String, action: String) {
        // Long-press on the first matching node opens the message menu; index 0 is used because
        // the same text can appear in more than one node, such as a reply preview.
        rule.onAllNodesWithText(text)[0].performTouchInput { longClick() }
        rule.onNodeWithText(action).performClick()
    }

    @After
    fun tearDown() = runBlocking {
        // Guarded because a test that fails before startChat never sets peerSocket.
        if (::peerSocket.isInitialized) peerSocket.close()
        ServiceLocator.socketClient.disconnect()
        signOutSettled()
    }

    @Test
    fun historyPresenceLiveAndEncryptedSend() {
        val conversation = startChat()
        peerSends(conversation, "Hello from the peer")
        open(conversation)
        waitFor("Hello from the peer")
        // The presence label can appear only because the peer's socket is still connected.
        waitFor("online")

        // Whitespace-only input: the following count of 1, which is just the peer's message, shows
        // it was never sent.
        send("   ")
        rule.waitForIdle()
        assertEquals(1, serverMessages(conversation).size)

        send("Secret *text*")
        // Waits until the user's message shows its delivered status before the peer replies, so
        // server order stays peer, user, peer.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Sent").fetchSemanticsNodes().isNotEmpty() }
        peerSends(conversation, "Live reply")
        waitFor("Live reply")

        // Index 1 is the user's message, sitting between the peer's first message at 0 and the
        // live reply at 2.
        val stored = serverMessages(conversation)[1]
        assertTrue(stored.encrypted)
        assertNotEquals("Secret *text*", stored.body)
        runBlocking {
            signOutSettled()
            // Decrypting as the peer, the recipient, must give back the exact plaintext, including
            // the asterisks.
            ServiceLocator.session.signIn(peer.email, peer.password)
            assertEquals("Secret *text*", ServiceLocator.messageCrypto.decrypt(stored, peerId).body)
        }
    }

    @Test
    fun replyEditReactAndCopy() {
        val conversation = startChat()
        open(conversation)
        send("First")
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Sent").fetchSemanticsNodes().isNotEmpty() }
        // Choosing Reply makes the next send carry a replyTo reference.
        menu("First", "Reply")
        send("Answer")
        // Polls the server, since the reply link is stored asynchronously after the UI send.
        rule.waitUntil(15_000) { serverMessages(conversation).lastOrNull()?.replyTo != null }
        assertEquals(serverMessages(conversation)[0].id, serverMessages(conversation)[1].replyTo?.id)

        // Edit loads the message into the field; pressing Send then updates that message instead
        // of adding a new one.
        menu("Answer", "Edit")
        rule.onNode(hasSetTextAction()).performTextReplacement("Answer, edited")
        rule.onNodeWithContentDescription("Send").performClick()
        waitFor("Answer, edited")
        // Waits for the edited marker; the substring match allows further text after it.
        waitFor("edited ")
        assertTrue(serverMessages(conversation)[1].editedAt != null)

        // The reaction picker opens from the message menu; the chip that appears shows the
        // reaction followed by its count.
        menu("First", "Choose a reaction")
        rule.onNodeWithText("\uD83D\uDC4D").performClick()
        waitFor("\uD83D\uDC4D 1")
        // Tapping the user's own reaction chip removes it, so the count-1 chip disappears and the
        // server stores no reactions.
        rule.onNodeWithText("\uD83D\uDC4D 1").performClick()
        waitGone("\uD83D\uDC4D 1")
        assertTrue(serverMessages(conversation)[0].reactions.isEmpty())

        menu("First", "Copy")
        // Copy writes the plain message text to the system clipboard, which Robolectric keeps in
        // memory.
        val clipboard = rule.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals("First", clipboard.primaryClip?.getItemAt(0)?.text.toString())
    }

    @Test
    fun deleteForMeForEveryoneAndSelected() {
        val conversation = startChat()
        open(conversation)
        // Each send waits for its own text, so the three messages reach the server in order.
        listOf("one", "two", "three").forEach { send(it); waitFor(it) }
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Sent").fetchSemanticsNodes().size == 3 }

        // Delete for me hides a message only for the user; Delete for everyone removes it for both
        // sides.
        menu("one", "Delete for me")
        waitGone("one")
        menu("two", "Delete for everyone")
        waitGone("two")
        // Select enters selection mode; the toolbar Delete button then asks which kind of delete
        // to apply to the selection.
        menu("three", "Select")
        rule.onNodeWithContentDescription("Delete").performClick()
        rule.onNodeWithText("Delete for me").performClick()
        waitGone("three")

        // All three are gone from the user's view on the server, whichever delete was used.
        assertTrue(serverMessages(conversation).isEmpty())
        runBlocking {
            signOutSettled()
            ServiceLocator.session.signIn(peer.email, peer.password)
        }
        val peerSees = runBlocking { ServiceLocator.messageCrypto.decrypt(serverMessages(conversation), peerId) }
        // The peer still sees the two messages the user deleted only for themself; only the
        // message deleted for everyone is gone.
        assertEquals(setOf("one", "three"), peerSees.map { it.body }.toSet())
    }

    @Test
    fun forwardToAnotherChat() {
        // The third account registers first, so startChat's later registrations leave the user
        // signed in to create the second chat.
        val third = TestAccount.next()
        val thirdId = runBlocking { third.register(); ServiceLocator.session.currentUser!!.id }
        val conversation = startChat()
        val other = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(thirdId)).conversation }
        // Swapping this state switches the content from the chat to the forward picker without any
        // navigation.
        var forwarding by mutableStateOf<List<MessageDto>?>(null)
        var done = false
        rule.setContent {
            OrikoTheme {
                val picked = forwarding
                if (picked == null) {
                    // The fifth callback receives the messages picked for forwarding.
                    ChatScreen(conversation, meId, {}, {}, { forwarding = it }, {}, {}, {}, {})
                } else {
                    ForwardScreen(picked, meId, onBack = {}, onDone = { done = true })
                }
            }
        }
        send("Pass it on")
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Sent").fetchSemanticsNodes().isNotEmpty() }
        menu("Pass it on", "Forward")
        // The target chat is listed by the third account's username, and the list loads
        // asynchronously.
        rule.waitUntil(15_000) { rule.onAllNodesWithText("User ${third.username}").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("User ${third.username}").performClick()
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(15_000) { done }

        // The last message in the other conversation is decrypted as the user, who is still signed
        // in.
        val forwarded = runBlocking { ServiceLocator.messageCrypto.decrypt(serverMessages(other).last(), meId) }
        assertEquals("Pass it on", forwarded.body)
        assertTrue(forwarded.forwardedFrom != null)
    }

    @Test
    fun attachmentsAndFailedSendRetry() {
        val conversation = startChat()
        open(conversation)
        // One file is reused for both picks; only the chosen menu item decides whether it is sent
        // as an image or a file.
        val file = File(rule.activity.cacheDir, "notes.txt").apply { writeText("attached notes") }
        for (item in listOf("Gallery", "File")) {
            rule.onNodeWithContentDescription("Attach").performClick()
            rule.onNodeWithText(item).performClick()
            val activity = shadowOf(rule.activity)
            // Robolectric records the picker launch instead of opening it; receiveResult feeds
            // back RESULT_OK with the file's URI as if the user had chosen it.
            val request = activity.nextStartedActivityForResult
            activity.receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
            // The Remove button appears once the picked attachment has loaded into the composer.
            rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Remove").fetchSemanticsNodes().isNotEmpty() }
            rule.onNodeWithContentDescription("Send").performClick()
            // The expected count grows by one per pass: 1 after Gallery, 2 after File.
            rule.waitUntil(15_000) { serverMessages(conversation).size == if (item == "Gallery") 1 else 2 }
        }
        // single() also checks that each message carries exactly one attachment.
        assertEquals(listOf(AttachmentType.IMAGE, AttachmentType.FILE), serverMessages(conversation).map { it.attachments.single().type })

        // Cutting the app socket makes the next send fail and leaves it marked Not sent.
        ServiceLocator.socketClient.disconnect()
        send("Offline text")
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Not sent").fetchSemanticsNodes().isNotEmpty() }
        // The payload kept for the retry, like the one sent, holds the text only as ciphertext.
        val kept = runBlocking { ServiceLocator.pendingMessageStore.pendingMessages(conversation.id) }.single().payload
        // The kept payload carries no plaintext notification body.
        assertEquals(null, kept.notificationBody)
        // Reconnecting before Retry lets the resend succeed; the marker clears and the server
        // holds a third message.
        ServiceLocator.socketClient.connect()
        menu("Offline text", "Retry")
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Not sent").fetchSemanticsNodes().isEmpty() }
        rule.waitUntil(15_000) { serverMessages(conversation).size == 3 }
    }

    @Test
    fun contactInfoMuteAndBlock() {
        val conversation = startChat()
        open(conversation)
        // Tapping the peer's name in the header opens the contact info screen.
        rule.onNodeWithText("User ${peer.username}").performClick()
        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Mute").performClick()
        rule.onNodeWithText("For 1 hour").performClick()
        // single() works because the user is in only this one conversation.
        rule.waitUntil(15_000) { runBlocking { ServiceLocator.conversationsApi.list() }.conversations.single().mutedUntil != null }

        rule.onNodeWithContentDescription("More options").performClick()
        rule.onNodeWithText("Block").performClick()
        // onNode needs exactly one clickable node reading Block each time; the block is confirmed
        // across two such presses before the server lists it.
        rule.onNode(hasText("Block") and hasClickAction()).performClick()
        rule.onNode(hasText("Block") and hasClickAction()).performClick()
        rule.waitUntil(15_000) { runBlocking { ServiceLocator.blockApi.blocked() }.blocks.any { it.userId == peerId } }
    }
}
