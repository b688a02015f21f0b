package com.ixronex.oriko.ui.feed

import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.CreateCommentRequestDto
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.ui.settings.RegisterActivityRule
import com.ixronex.oriko.ui.settings.TestAccount
import com.ixronex.oriko.ui.settings.registerAccount
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class FeedScreensTest {
    @get:Rule(order = 0)
    val registerActivity = RegisterActivityRule()

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<ComponentActivity>()

    private val feed get() = ServiceLocator.feedApi

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /** Registers a user with a public profile (and a post if given); the session stays signed in as them. */
    private fun author(post: String? = null): Pair<TestAccount, PostDto?> = runBlocking {
        val account = registerAccount()
        val profile = ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto(account.user.displayName)).profile
        account to post?.let { feed.createPost(CreatePostRequestDto(profile.id, it)).post }
    }

    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    private fun serverPost(id: String) = runBlocking { feed.post(id).post }

    @Test
    fun browseFollowingAndRecommendedAndLikeAPost() {
        val (_, post) = author("Hello from A")
        val (me, _) = author()
        rule.setContent { OrikoTheme { FeedScreen(me.user.username, me.user.id) } }
        waitFor("No posts yet")
        rule.onNodeWithText("Recommended").performClick()
        waitFor("Hello from A")
        rule.onAllNodesWithText("0")[0].performClick()
        rule.waitUntil(15_000) { serverPost(post!!.id).likedByViewer }
        rule.onAllNodesWithText("1")[0].performClick()
        rule.waitUntil(15_000) { !serverPost(post!!.id).likedByViewer }
    }

    @Test
    fun createAPostCreatingThePublicProfileFirstAndAnEmptyPostIsRefused() {
        val me = registerAccount()
        var created: PostDto? = null
        rule.setContent { OrikoTheme { CreatePostScreen(me.user.username, onBack = {}, onCreated = { created = it }) } }
        waitFor("Create profile")
        rule.onNode(hasSetTextAction() and hasText("Profile name")).performTextInput("My Page")
        rule.onNodeWithText("Create profile").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Publish")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Publish").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("First post")
        rule.onNodeWithContentDescription("Publish").performClick()
        rule.waitUntil(15_000) { created != null }
        assertEquals("First post" to "My Page", created!!.body to created!!.profile.displayName)
    }

    @Test
    fun editAndDeleteMyPostFromItsDetail() {
        val (me, post) = author("Draft text")
        var back = false
        rule.setContent { OrikoTheme { PostDetailScreen(post!!, me.user.id, onBack = { back = true }) } }
        waitFor("Draft text")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Final text")
        rule.onNodeWithText("Save").performClick()
        rule.waitUntil(15_000) { serverPost(post!!.id).body == "Final text" }
        waitFor("Final text")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(15_000) { back }
        assertEquals(0, runBlocking { feed.feed(scope = "recommended").posts.count { it.id == post!!.id } })
    }

    @Test
    fun commentReplyEditDeleteAndLoadMoreComments() {
        val (_, post) = author("Discuss")
        runBlocking { repeat(31) { feed.addComment(post!!.id, CreateCommentRequestDto("old $it")) } }
        val (me, _) = author()
        rule.setContent { OrikoTheme { PostDetailScreen(post!!, me.user.id, onBack = {}) } }
        waitFor("old 0")
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("old 29"))
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("old 30")) }.isSuccess }
        rule.onAllNodesWithText("Reply").onLast().performClick()
        waitFor("Replying to ${post!!.profile.displayName}")
        rule.onNode(hasSetTextAction()).performTextInput("Nice one")
        rule.onNodeWithContentDescription("Send comment").performClick()
        rule.waitUntil(15_000) { comments(post.id).any { it.body == "Nice one" && it.replyTo?.body == "old 30" } }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Nice one"))
        rule.onNodeWithText("Nice one").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Nicer one")
        rule.onNodeWithContentDescription("Send comment").performClick()
        rule.waitUntil(15_000) { comments(post.id).any { it.body == "Nicer one" } }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Nicer one"))
        rule.onNodeWithText("Nicer one").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(15_000) { comments(post.id).none { it.body == "Nicer one" } }
    }

    private fun comments(postId: String) = runBlocking { feed.comments(postId, 100).comments }
}
