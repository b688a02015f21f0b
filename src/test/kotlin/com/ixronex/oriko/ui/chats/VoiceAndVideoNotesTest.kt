package com.ixronex.oriko.ui.chats

import android.Manifest
import android.app.Application
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.MessageDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.settings.registerAccount
import com.ixronex.oriko.ui.theme.OrikoTheme
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class VoiceAndVideoNotesTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private lateinit var meId: String

    @After
    fun tearDown() = runBlocking {
        ServiceLocator.socketClient.disconnect()
        signOutSettled()
    }

    private fun openChat(vararg permissions: String): ConversationDto {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)
        val peer = registerAccount().user
        meId = registerAccount().user.id
        ServiceLocator.socketClient.connect()
        val conversation = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)).conversation }
        rule.setContent { OrikoTheme { ChatScreen(conversation, meId, {}, {}, {}, {}, {}, {}, {}) } }
        return conversation
    }

    private fun serverMessages(conversation: ConversationDto): List<MessageDto> =
        runBlocking { ServiceLocator.conversationsApi.messages(conversation.id).messages }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun holdMic(description: String = "Voice message") {
        rule.onNodeWithContentDescription(description).performTouchInput { down(center) }
        waitFor("Slide to cancel")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    }

    @Test
    fun recordsAVoiceNoteCancelsBySlidingAndLocks() {
        val conversation = openChat(Manifest.permission.RECORD_AUDIO)
        holdMic()
        rule.onNodeWithContentDescription("Voice message").performTouchInput { moveBy(Offset(0f, -40f)); up() }
        rule.waitUntil(15_000) { serverMessages(conversation).size == 1 }

        holdMic()
        rule.onNodeWithContentDescription("Voice message").performTouchInput { moveBy(Offset(-200f, 0f)); up() }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Slide to cancel").fetchSemanticsNodes().isEmpty() }

        holdMic()
        rule.onNodeWithContentDescription("Voice message").performTouchInput { moveBy(Offset(0f, -150f)); up() }
        waitFor("Recording")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(15_000) { serverMessages(conversation).size == 2 }
        assertEquals(listOf(AttachmentType.VOICE, AttachmentType.VOICE), serverMessages(conversation).map { it.attachments.single().type })
    }
}
