/*
 * Robolectric Compose tests that block a user and report a post through ServiceLocator's APIs.
 * Each test first registers the account to be acted on, then registers a second account that
 * becomes the signed-in actor. It then drives the screen through its semantics nodes and checks
 * the outcome through the screen's callback.
 */
package com.ixronex.oriko.ui.support

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.ReportTargetType
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.settings.registerAccount
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SupportScreensTest {
    /**
     * Order 0 registers ComponentActivity before the compose rule at order 1 launches it;
     * otherwise the shadow package manager would not know the activity.
     */
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun blockUserWithReason() {
        val target = registerAccount().user
        // This second registration replaces the signed-in user, so the block is made by an account
        // other than the target.
        registerAccount()
        var blocked = false
        rule.setContent {
            OrikoTheme { BlockUserScreen(target.id, target.displayName, onBack = {}, onBlocked = { blocked = true }) }
        }
        rule.onNode(hasSetTextAction()).performTextInput("Sends spam")
        rule.onNode(hasText("Block") and hasClickAction()).performClick()
        // Waits up to 15 s for onBlocked before the server's block list is read, so the assertion
        // does not run ahead of the request.
        rule.waitUntil(15_000) { blocked }
        val blocks = runBlocking { ServiceLocator.blockApi.blocked() }.blocks
        // Exactly one entry is expected because the blocker is a fresh account with no earlier
        // blocks.
        assertEquals(listOf(target.id), blocks.map { it.userId })
    }

    @Test
    fun reportPost() {
        val author = registerAccount().user
        val post = runBlocking {
            // The post is created while its author is still signed in, under a public profile made
            // for it, before another account takes over.
            val profile = ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto(author.displayName)).profile
            ServiceLocator.feedApi.createPost(CreatePostRequestDto(profileId = profile.id, body = "Buy now")).post
        }
        registerAccount()
        var closed = false
        rule.setContent {
            OrikoTheme { ReportContentScreen(ReportTargetType.POST, post.id, onBack = { closed = true }) }
        }
        rule.onNodeWithText("Spam").performClick()
        rule.onNodeWithText("Send report").performScrollTo().performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Report sent").fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText("Done").performClick()
        assertEquals(true, closed)
    }
}
