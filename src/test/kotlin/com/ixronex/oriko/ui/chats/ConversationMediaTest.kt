/*
 * Checks the conversation's media and files section against a live server. Each test sets up a
 * direct conversation with a new peer, uploads attachments into it, then composes showSection.
 * showSection switches between the section and a full-screen viewer through one remembered state:
 * opening an item stores the list and index, and dismissing clears them. The files test checks
 * paging and that opening a file starts a view intent with readable contents. The media test opens
 * an image, reads the pager label, and checks that saving inserts into MediaStore and shows a
 * toast. Every test signs out afterwards.
 */
package com.ixronex.oriko.ui.chats

import android.app.Application
import android.content.Intent
import android.os.Looper
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.network.dto.AttachmentType
import com.ixronex.oriko.network.dto.ConversationMediaItemDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ConversationMediaTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @After
    fun signOut() = runBlocking { signOutSettled() }

    private fun showSection(conversationId: String) = rule.setContent {
        OrikoTheme {
            // Holds the items and the index the viewer starts at; null means the section is shown.
            var viewing by remember { mutableStateOf<Pair<List<ConversationMediaItemDto>, Int>?>(null) }
            // The viewer replaces the section while viewing is set; onDismiss clears it, which
            // brings the section back.
            viewing?.let { (items, index) -> ContactMediaViewer(items, index, onDismiss = { viewing = null }) }
                ?: ConversationMediaFilesSection(conversationId, onOpenMediaViewer = { items, index -> viewing = items to index })
        }
    }

    @Test
    fun filesTabPagesAndOpensAFile() {
        val conversationId = directConversationWithNewPeer()
        // 0..50 is inclusive, giving 51 files named notes-0.txt to notes-50.txt with contents such
        // as "file 50".
        sendAttachments(conversationId, AttachmentType.FILE, (0..50).map { "notes-$it.txt" to "file $it".toByteArray() })
        showSection(conversationId)
        rule.onNodeWithText("Files").performClick()
        // The server pages by 50, so the 51st file arrives with the second page.
        rule.waitUntil(15_000) { listOf("notes-0.txt", "notes-50.txt").all { rule.onAllNodes(hasText(it)).fetchSemanticsNodes().isNotEmpty() } }
        rule.onNodeWithText("notes-50.txt").performClick()
        val app = ApplicationProvider.getApplicationContext<Application>()
        // Opening a file happens asynchronously, so the test polls until the application records a
        // started activity.
        rule.waitUntil(15_000) { shadowOf(app).peekNextStartedActivity() != null }
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        // Resolves the intent's URI through the content resolver and checks it yields the 51st
        // file's bytes.
        assertEquals("file 50", app.contentResolver.openInputStream(opened.data!!)!!.use { it.readBytes().decodeToString() })
    }

    @Test
    fun mediaTabOpensAnImageFullScreenAndSavesIt() {
        val conversationId = directConversationWithNewPeer()
        // Two tiny byte arrays stand in for images; only their names and count are checked.
        sendAttachments(conversationId, AttachmentType.IMAGE, listOf("sea.png" to byteArrayOf(1, 2, 3), "hill.png" to byteArrayOf(4, 5, 6)))
        showSection(conversationId)
        // Exact content-description match, so only the tile for that image counts.
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescriptionExactly("hill.png")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("hill.png").performClick()
        // The viewer's position label ends with the total count of 2.
        rule.onNodeWithText(" / 2", substring = true).assertExists()
        rule.onNodeWithContentDescription("Save").performClick()
        // Idling the main looper on each poll lets the posted toast show before its text is read.
        rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == "Saved to gallery" }
        val app = ApplicationProvider.getApplicationContext<Application>()
        // single() checks that saving made exactly one insert.
        val insert = shadowOf(app.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertTrue(insert.contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME).endsWith(".png"))
    }
}
