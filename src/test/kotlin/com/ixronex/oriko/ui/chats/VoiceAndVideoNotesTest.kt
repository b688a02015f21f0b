/*
 * Robolectric Compose tests for media inside ChatScreen. They cover holding the mic to send,
 * cancel or lock a voice note, and playing a voice note with a speed change and proximity-driven
 * earpiece routing. They also cover opening chat images full screen and from contact info, and
 * tapping the mic to switch to round video notes. Camera, recorder and player are replaced through
 * the shadows named in Config. Outcomes are read back from the messages the server stores, and
 * tearDown closes the socket before signing out.
 */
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
import android.media.AudioDeviceInfo
import android.media.AudioManager
import com.ixronex.oriko.stubs.media.ShadowExoPlayerBuilder
import com.ixronex.oriko.stubs.media.StandInExoPlayer
import com.ixronex.oriko.stubs.media.ShadowProcessCameraProvider
import com.ixronex.oriko.stubs.media.ShadowRecorder
import androidx.camera.core.CameraSelector
import androidx.compose.ui.test.onLast
import org.robolectric.annotation.Config
import org.robolectric.shadows.AudioDeviceInfoBuilder
import android.os.Looper
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.swipeRight
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.PowerManager
import androidx.compose.ui.test.onAllNodesWithContentDescription
import com.ixronex.oriko.audio.ProximityAudioRouter
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSensor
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
@Config(shadows = [ShadowExoPlayerBuilder::class, ShadowProcessCameraProvider::class, ShadowRecorder::class])
class VoiceAndVideoNotesTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    /**
     * The viewer's id passed to ChatScreen; every test assigns it, through openChat or directly,
     * before setContent.
     */
    private lateinit var meId: String

    @After
    fun tearDown() = runBlocking {
        ServiceLocator.socketClient.disconnect()
        signOutSettled()
    }

    /**
     * Permissions must be granted before ChatScreen composes. Called with none, as the
     * permission-request test does, it leaves camera and microphone ungranted.
     */
    private fun openChat(vararg permissions: String): ConversationDto {
        shadowOf(ApplicationProvider.getApplicationContext<Application>()).grantPermissions(*permissions)
        val peer = registerAccount().user
        meId = registerAccount().user.id
        // connect is started but not awaited here; tests wait on server state instead.
        ServiceLocator.socketClient.connect()
        val conversation = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)).conversation }
        rule.setContent { OrikoTheme { ChatScreen(conversation, meId, {}, {}, {}, {}, {}, {}, {}) } }
        return conversation
    }

    /**
     * Each call is a network request for the conversation's stored messages. Polling it inside
     * waitUntil is how tests confirm that a send reached the server.
     */
    private fun serverMessages(conversation: ConversationDto): List<MessageDto> =
        runBlocking { ServiceLocator.conversationsApi.messages(conversation.id).messages }

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    /**
     * Presses without releasing and waits for the slide-to-cancel hint, which shows recording has
     * begun. It then advances SystemClock by two seconds, so the clip has length without real
     * waiting.
     */
    private fun holdMic(description: String = "Voice message") {
        rule.onNodeWithContentDescription(description).performTouchInput { down(center) }
        waitFor("Slide to cancel")
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2))
    }

    @Test
    fun recordsAVoiceNoteCancelsBySlidingAndLocks() {
        val conversation = openChat(Manifest.permission.RECORD_AUDIO)
        holdMic()
        // A short 40 px upward drag and release sends the note; exactly one server message
        // confirms it.
        rule.onNodeWithContentDescription("Voice message").performTouchInput { moveBy(Offset(0f, -40f)); up() }
        rule.waitUntil(15_000) { serverMessages(conversation).size == 1 }

        holdMic()
        // A 200 px drag to the left cancels. Only the hint disappearing is checked here; the later
        // count of two confirms that nothing was sent.
        rule.onNodeWithContentDescription("Voice message").performTouchInput { moveBy(Offset(-200f, 0f)); up() }
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Slide to cancel").fetchSemanticsNodes().isEmpty() }

        holdMic()
        // A longer 150 px upward drag locks recording, so it continues after release, shows
        // Recording, and is sent with an explicit Send tap.
        rule.onNodeWithContentDescription("Voice message").performTouchInput { moveBy(Offset(0f, -150f)); up() }
        waitFor("Recording")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitUntil(15_000) { serverMessages(conversation).size == 2 }
        // Both messages must carry exactly one voice attachment each; single() fails on any other
        // count.
        assertEquals(listOf(AttachmentType.VOICE, AttachmentType.VOICE), serverMessages(conversation).map { it.attachments.single().type })
    }

    @Test
    fun playsAVoiceNoteChangesItsSpeedAndRoutesToTheEarpieceNearTheEar() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        // The sensor's maximum range is 5, the same value later sent to mean the phone has moved
        // away.
        val proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY).also { shadowOf(it).setMaximumRange(5f) }
        shadowOf(sensorManager).addSensor(proximity)
        // The earpiece is the only output device, so it is the one the player is expected to
        // prefer when the phone is near.
        val earpiece = AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build()
        shadowOf(app.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setOutputDevices(listOf(earpiece))
        // Declaring the proximity screen-off level supported lets a wake lock of that level be
        // created and then inspected through ShadowPowerManager.
        shadowOf(app.getSystemService(Context.POWER_SERVICE) as PowerManager).setIsWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, true)
        // The router is a process-wide singleton; a fresh one sees this test's sensor and power manager.
        ProximityAudioRouter::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        val peer = registerAccount().user
        meId = registerAccount().user.id
        val conversation = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)).conversation }
        // Sent before ChatScreen composes, so the note is already on the server when the screen
        // loads its messages.
        sendAttachments(conversation.id, AttachmentType.VOICE, listOf("hello.m4a" to byteArrayOf(1, 2, 3)))
        rule.setContent { OrikoTheme { ChatScreen(conversation, meId, {}, {}, {}, {}, {}, {}, {}) } }

        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Play").performClick()
        // The Pause description replacing Play is the sign that playback started.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Pause").fetchSemanticsNodes().isNotEmpty() }
        // Tapping the 1x label moves it to 1.5x; StandInExoPlayer.latest, the instance the
        // shadowed builder made last, must then report that speed.
        rule.onNodeWithText("1x").performClick()
        waitFor("1.5x")
        val player = StandInExoPlayer.latest!!
        assertEquals(1.5f, player.speed)

        // Delivers a proximity reading of cm to every listener registered with the shadow sensor
        // manager.
        fun distance(cm: Float) = shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, floatArrayOf(cm)).build())
        distance(0f)
        // Lets Compose and the main looper process the near reading before the wake lock and
        // routing are checked.
        rule.waitForIdle()
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(earpiece, player.preferredAudioDevice)
        distance(5f)
        // Moving away is expected to pause playback, which Play reappearing shows; only after that
        // are the released wake lock and cleared device checked.
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
        assertEquals(null, player.preferredAudioDevice)
    }

    @Test
    fun chatImageOpensFullScreenSwipesSavesAndContactInfoListsMedia() {
        val peer = registerAccount().user
        meId = registerAccount().user.id
        val conversation = runBlocking { ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(peer.id)).conversation }
        // Both images travel in one message, uploaded in list order, so hill.png is the second of
        // two in the viewer.
        sendAttachments(conversation.id, AttachmentType.IMAGE, listOf("sea.png" to byteArrayOf(1, 2, 3), "hill.png" to byteArrayOf(4, 5, 6)))
        rule.setContent { OrikoTheme { ChatScreen(conversation, meId, {}, {}, {}, {}, {}, {}, {}) } }

        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("hill.png").fetchSemanticsNodes().isNotEmpty() }
        // Opening the second image shows the counter 2 / 2; a right swipe then goes back to 1 / 2.
        rule.onNodeWithContentDescription("hill.png").performClick()
        waitFor("2 / 2")
        rule.onRoot().performTouchInput { swipeRight() }
        waitFor("1 / 2")
        rule.onNodeWithContentDescription("Save").performClick()
        // The main looper is idled on every poll so queued main-thread work, such as showing a
        // toast, runs before the latest toast text is read.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Saved to gallery" }
        rule.onNodeWithContentDescription("Close").performClick()

        // Tapping the peer's name opens contact info, whose media list holds sea.png. It may be
        // off screen, hence performScrollTo.
        rule.onNodeWithText(peer.displayName).performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription("sea.png").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("sea.png").performScrollTo().performClick()
        // Substring match: only that a counter out of two is showing is checked, not which index.
        rule.onNodeWithText(" / 2", substring = true).assertExists()
    }

    @Test
    fun tapSwitchesToRoundVideoWhichRecordsWithTheFrontCameraAndSends() {
        val conversation = openChat(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // A quick tap, with no hold, switches the button to video mode, after which it is
        // described as Video message.
        rule.onNodeWithContentDescription("Voice message").performTouchInput { down(center); up() }
        // Holding down starts the round video recording, which binds a camera.
        rule.onNodeWithContentDescription("Video message").performTouchInput { down(center) }
        // The camera's readiness and the recording's Finalize arrive through the main looper's executor.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowProcessCameraProvider.boundCamera == CameraSelector.DEFAULT_FRONT_CAMERA }
        // The recorder times its clip by the wall clock and drops one under a second.
        Thread.sleep(1_100)
        // More than one node may carry Video message while recording, so the last one is taken.
        // The short upward drag then releases to send.
        rule.onAllNodesWithContentDescription("Video message").onLast().performTouchInput { moveBy(Offset(0f, -40f)); up() }
        // Idling on each poll keeps delivering the queued recorder events until the message
        // reaches the server.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); serverMessages(conversation).size == 1 }
        assertEquals(AttachmentType.VIDEO_NOTE, serverMessages(conversation).single().attachments.single().type)
        // boundCamera returning to null shows the camera was unbound after sending.
        assertEquals(null, ShadowProcessCameraProvider.boundCamera)
    }

    @Test
    fun tapSwitchesToRoundVideoWhichAsksForCameraAndMicrophone() {
        // Nothing is granted, so starting a video note must ask for permissions.
        openChat()
        rule.onNodeWithContentDescription("Voice message").performTouchInput { down(center); up() }
        rule.onNodeWithContentDescription("Video message").performTouchInput { down(center); moveBy(Offset(0f, -40f)); up() }
        // Robolectric records the activity's most recent permission request; camera and microphone
        // must be asked for together, in this order.
        val asked = shadowOf(rule.activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
    }
}
