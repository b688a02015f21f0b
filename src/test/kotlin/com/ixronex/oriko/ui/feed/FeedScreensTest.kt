/*
 * Robolectric Compose tests for the feed and its post screens. They cover the Following and
 * Recommended tabs, creating a post together with its profile, editing and deleting a post, and
 * comments with paging, replies, likes and reports. They also cover photos, sharing to chats and
 * outside the app, new-post notices and the unread bell. Each test seeds the backend through
 * ServiceLocator's APIs, shows one screen and checks results on the server. The account registered
 * last stays signed in, so the order of author and registerAccount calls decides who acts;
 * signInAs switches accounts when a test must read as someone else.
 */
package com.ixronex.oriko.ui.feed

import androidx.activity.ComponentActivity
import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.swipeDown
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.network.dto.CreateConversationRequestDto
import com.ixronex.oriko.network.dto.CreatePostMediaDto
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.delay
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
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

    /**
     * A getter, so every use reads the current ServiceLocator.feedApi instead of keeping one from
     * when the test class was built.
     */
    private val feed get() = ServiceLocator.feedApi

    @After
    fun tearDown() = runBlocking { signOutSettled() }

    /** Registers a user with a public profile (and a post if given); the session stays signed in as them. */
    private fun author(post: String? = null): Triple<TestAccount, PostDto?, String> = runBlocking {
        val account = registerAccount()
        // The profile is named after the account's display name; its id is returned so tests can
        // post more under it.
        val profile = ServiceLocator.profilesApi.create(CreatePublicProfileRequestDto(account.user.displayName)).profile
        // The middle element is null when no post text is given.
        Triple(account, post?.let { feed.createPost(CreatePostRequestDto(profile.id, it)).post }, profile.id)
    }

    /**
     * waitFor allows 30 seconds, twice the 15 that waitGone and the other waits use.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitGone(text: String) = rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty() }

    /**
     * Reads the post fresh from the server, so likes and body are checked as stored rather than as
     * shown.
     */
    private fun serverPost(id: String) = runBlocking { feed.post(id).post }

    @Test
    fun browseFollowingAndRecommendedAndLikeAPost() {
        // A's post is created first. me registers last, so me is the signed-in viewer, and me's
        // profile id is kept for the scope check below.
        val (_, post) = author("Hello from A")
        val (me, _, myProfileId) = author()
        rule.setContent { OrikoTheme { FeedScreen(me.user.username, me.user.id) } }
        // Following is empty because me follows no one; Recommended then lists A's post.
        waitFor("No posts yet")
        rule.onNodeWithText("Recommended").performClick()
        waitFor("Hello from A")
        // The first node showing 0 is taken as the like count of the only post. Tapping it likes
        // the post, and tapping the 1 it becomes unlikes it.
        rule.onAllNodesWithText("0")[0].performClick()
        rule.waitUntil(15_000) { serverPost(post!!.id).likedByViewer }
        rule.onAllNodesWithText("1")[0].performClick()
        rule.waitUntil(15_000) { !serverPost(post!!.id).likedByViewer }

        // The scope changes while the first load's caller is still inside load(): the new scope is fetched.
        runBlocking {
            // A post of me's own exists before the controller loads, so the first load is expected
            // to return something for the loop below to see.
            feed.createPost(CreatePostRequestDto(myProfileId, "Mine"))
            val controller = FeedController(feed)
            // UNDISPATCHED runs load on this thread up to its first suspension, so the controller
            // is already inside load when the loop starts.
            launch(start = CoroutineStart.UNDISPATCHED) { controller.load() }
            // Checks up to 1500 times, 10 ms apart, about 15 seconds, and goes on to setScope even
            // if nothing arrived.
            repeat(1500) { if (controller.posts.value.isEmpty()) Thread.sleep(10) }
            controller.setScope(FeedScope.RECOMMENDED)
            // me follows no one, so A's post can only come from the recommended scope; finding it
            // shows the second scope's results were applied.
            assertTrue(controller.posts.value.any { it.id == post!!.id })
        }
    }

    @Test
    fun createAPostCreatingThePublicProfileFirstAndAnEmptyPostIsRefused() {
        val me = registerAccount()
        var created: PostDto? = null
        rule.setContent { OrikoTheme { CreatePostScreen(me.user.username, onBack = {}, onCreated = { created = it }) } }
        // me has no public profile yet, so the screen asks for one before offering Publish.
        waitFor("Create profile")
        rule.onNode(hasSetTextAction() and hasText("Profile name")).performTextInput("My Page")
        rule.onNodeWithText("Create profile").performClick()
        rule.waitUntil(15_000) { rule.onAllNodes(hasContentDescription("Publish")).fetchSemanticsNodes().isNotEmpty() }
        // Publish is disabled while the body is empty, which is how an empty post is refused.
        rule.onNodeWithContentDescription("Publish").assertIsNotEnabled()
        rule.onNode(hasSetTextAction()).performTextInput("First post")
        rule.onNodeWithContentDescription("Publish").performClick()
        rule.waitUntil(15_000) { created != null }
        // Both values are compared as one pair, so a failure shows body and profile name together.
        assertEquals("First post" to "My Page", created!!.body to created!!.profile.displayName)
    }

    @Test
    fun editAndDeleteMyPostFromItsDetail() {
        val (me, post) = author("Draft text")
        var back = false
        rule.setContent { OrikoTheme { PostDetailScreen(post!!, me.user.id, onBack = { back = true }) } }
        waitFor("Draft text")
        // Edit and Delete are both reached through the More menu.
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Final text")
        rule.onNodeWithText("Save").performClick()
        // The server copy is checked first, then the screen, so both must show the new text.
        rule.waitUntil(15_000) { serverPost(post!!.id).body == "Final text" }
        waitFor("Final text")
        rule.onNodeWithContentDescription("More").performClick()
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(15_000) { back }
        // Expects zero matches for the deleted post in the recommended feed.
        assertEquals(0, runBlocking { feed.feed(scope = "recommended").posts.count { it.id == post!!.id } })
    }

    @Test
    fun commentReplyEditDeleteAndLoadMoreComments() {
        val post = author("Discuss").second!!
        // 31 comments by the author, named old 0 to old 30 in creation order.
        runBlocking { repeat(31) { feed.addComment(post.id, CreateCommentRequestDto("old $it")) } }
        // me registers after the comments exist, so me reads and comments as someone other than
        // the post's author.
        val (me, _) = author()
        rule.setContent { OrikoTheme { PostDetailScreen(post, me.user.id, onBack = {}) } }
        waitFor("old 0")
        // Sent before the last page has loaded: that page brings the server's copy again.
        rule.onNode(hasSetTextAction()).performTextInput("Early bird")
        rule.onNodeWithContentDescription("Send comment").performClick()
        rule.waitUntil(15_000) { comments(post.id).any { it.body == "Early bird" } }
        // Scrolls to old 29, then retries scrolling to old 30 until it succeeds.
        // performScrollToNode throws while no node matches, and runCatching turns that into
        // another poll.
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("old 29"))
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("old 30")) }.isSuccess }
        // The end of the list: the post, the divider, 31 older comments and the new one.
        rule.onNode(hasScrollAction()).performScrollToIndex(33)
        // Each text must appear exactly once; a count of 2 for Early bird would mean the locally
        // added copy and the server's copy both show.
        assertEquals(listOf(1, 1), listOf("old 30", "Early bird").map { rule.onAllNodesWithText(it).fetchSemanticsNodes().size })
        // The last Reply belongs to the last comment, Early bird, which me wrote; hence the banner
        // with me's name.
        rule.onAllNodesWithText("Reply").onLast().performClick()
        waitFor("Replying to ${me.user.displayName}")
        rule.onNode(hasSetTextAction()).performTextInput("Nice one")
        rule.onNodeWithContentDescription("Send comment").performClick()
        // The reply counts only once the server links it to Early bird through replyTo.
        rule.waitUntil(15_000) { comments(post.id).any { it.body == "Nice one" && it.replyTo?.body == "Early bird" } }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Nice one"))
        // A long press opens the comment's own menu with Edit and Delete.
        rule.onNodeWithText("Nice one").performTouchInput { longClick() }
        rule.onNodeWithText("Edit").performClick()
        rule.onNode(hasSetTextAction()).performTextReplacement("Nicer one")
        // Editing reuses the comment field and its Send comment button.
        rule.onNodeWithContentDescription("Send comment").performClick()
        rule.waitUntil(15_000) { comments(post.id).any { it.body == "Nicer one" } }
        rule.onNode(hasScrollAction()).performScrollToNode(hasText("Nicer one"))
        rule.onNodeWithText("Nicer one").performTouchInput { longClick() }
        rule.onNodeWithText("Delete").performClick()
        rule.waitUntil(15_000) { comments(post.id).none { it.body == "Nicer one" } }
    }

    /**
     * Signs out, signs in with the stored credentials, then joins every child job of the session's
     * background scope. That way the work sign-in started there has finished before the test reads
     * data. Jobs started after the children are listed are not awaited.
     */
    private fun signInAs(account: TestAccount) = runBlocking {
        signOutSettled()
        ServiceLocator.session.signIn(account.email, account.password)
        ServiceLocator.session.backgroundScope.coroutineContext.job.children.toList().joinAll()
    }

    /**
     * Messages without a shared post are skipped, so the result lists only shared post ids, oldest
     * first as the API returns them.
     */
    private fun sharedPostsIn(conversationId: String) = runBlocking {
        ServiceLocator.conversationsApi.messages(conversationId).messages.mapNotNull { it.sharedPost?.id }
    }

    @Test
    fun shareAPostToAChatToANewPersonAndOutsideTheApp() {
        val (_, post) = author("Worth sharing")
        val friend = registerAccount()
        val stranger = registerAccount()
        // me registers last and does the sharing. friend gets an existing chat with me below;
        // stranger has none.
        val me = registerAccount()
        val chatId = runBlocking {
            ServiceLocator.socketClient.connect()
            // Polls every 50 ms for up to 15 seconds until the socket reports connected, before
            // the chat is created and the screen shown.
            withTimeout(15_000) { while (!ServiceLocator.socketClient.isConnected()) delay(50) }
            ServiceLocator.conversationsApi.createOrGet(CreateConversationRequestDto(friend.user.id)).conversation.id
        }
        var shared = 0
        rule.setContent { OrikoTheme { SharePostScreen(post!!, me.user.id, onBack = {}, onShared = { shared++ }) } }
        // friend's name appearing shows the screen has loaded me's existing chats.
        waitFor(friend.user.displayName)
        rule.onNodeWithText("Share").performClick()
        // Robolectric records started activities instead of launching them; nextStartedActivity
        // takes the oldest recorded one.
        val chooser = shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
        // The chooser wraps the real ACTION_SEND intent in EXTRA_INTENT. This typed overload of
        // getParcelableExtra exists from API 33.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_CHOOSER, Intent.ACTION_SEND), listOf(chooser.action, send.action))
        // The shared text must end with the post's id.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(post!!.id))
        rule.onNodeWithText(friend.user.displayName).performClick()
        rule.waitUntil(15_000) { shared == 1 }
        // Searching people reaches stranger, whom me has no chat with, so this share starts a new
        // conversation.
        rule.onNodeWithText("Search people").performClick()
        rule.onNode(hasSetTextAction()).performTextInput(stranger.user.username!!)
        waitFor(stranger.user.displayName)
        rule.onNodeWithText(stranger.user.displayName).performClick()
        rule.waitUntil(15_000) { shared == 2 }
        // Reading as friend checks the post landed in the existing chat.
        signInAs(friend)
        assertEquals(listOf(post.id), sharedPostsIn(chatId))
        signInAs(stranger)
        // single() asserts stranger has exactly one conversation, the one the share created.
        assertEquals(listOf(post.id), sharedPostsIn(runBlocking { ServiceLocator.conversationsApi.list() }.conversations.single().id))
    }

    @Test
    fun pullToRefreshEndlessScrollAndTheNewPostsPill() {
        val (me, _, profileId) = author()
        // 21 posts, Post 0 the oldest and Post 20 the newest, so reaching Post 0 at the bottom
        // needs more than the first screen of the feed.
        runBlocking { repeat(21) { feed.createPost(CreatePostRequestDto(profileId, "Post $it")) } }
        rule.setContent { OrikoTheme { FeedScreen(me.user.username, me.user.id) } }
        waitFor("Post 20")
        runBlocking { feed.createPost(CreatePostRequestDto(profileId, "Fresh one")) }
        // Pausing and resuming the activity is what makes the screen look for newer posts here.
        // Fresh one then shows as a pill instead of in the list.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor("1 new post")
        rule.onNodeWithText("1 new post").performClick()
        waitFor("Fresh one")
        waitGone("1 new post")
        runBlocking { feed.createPost(CreatePostRequestDto(profileId, "Fresh two")) }
        // Starts one pixel below the top edge and drags to the bottom over half a second, a pull
        // to refresh that should bring in Fresh two directly.
        rule.onNode(hasScrollAction()).performTouchInput { swipeDown(startY = top + 1f, endY = bottom, durationMillis = 500) }
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Fresh two")) }.isSuccess }
        // Scrolling down to the oldest post exercises endless loading; the retry covers pages that
        // have not arrived yet.
        rule.waitUntil(15_000) { runCatching { rule.onNode(hasScrollAction()).performScrollToNode(hasText("Post 0")) }.isSuccess }
    }

    @Test
    fun theBellShowsTheUnreadCount() {
        val (me, post) = author("Mine")
        // A second author registers and is signed in, so the like below comes from someone other
        // than me.
        author()
        runBlocking { feed.like(post!!.id) }
        // me must sign back in explicitly, since the second author is still signed in.
        signInAs(me)
        rule.setContent { OrikoTheme { FeedScreen(me.user.username, me.user.id) } }
        // Matches only a node that carries both the Notifications description and the count 1.
        rule.waitUntil(30_000) { rule.onAllNodes(hasContentDescription("Notifications") and hasText("1")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun likeAComment() {
        val (_, post) = author("Comments here")
        val first = runBlocking {
            // The author likes their own first comment, so its count starts at 1 and reaches 2
            // after me's like.
            feed.addComment(post!!.id, CreateCommentRequestDto("Liked comment")).comment.also { feed.likeComment(post.id, it.id) }
        }
        runBlocking { feed.addComment(post!!.id, CreateCommentRequestDto("Other comment")) }
        val (me, _) = author()
        rule.setContent { OrikoTheme { PostDetailScreen(post!!, me.user.id, onBack = {}) } }
        waitFor("Liked comment")
        // The only 1 on screen is the liked comment's count.
        rule.onNodeWithText("1").performClick()
        rule.waitUntil(15_000) { comments(post!!.id).single { it.id == first.id }.let { it.likedByViewer && it.likeCount == 2 } }
        waitFor("2")
    }

    @Test
    fun viewAPostsPhotosFullScreen() {
        val (me, _, profileId) = author()
        val post = runBlocking {
            val media = (0..1).map { i ->
                val part = MultipartBody.Part.createFormData("file", "p$i.jpg", ByteArray(16) { it.toByte() }.toRequestBody("image/jpeg".toMediaType()))
                val up = ServiceLocator.uploadsApi.upload(part)
                CreatePostMediaDto(up.url, 100, 100, up.size, i)
            }
            feed.createPost(CreatePostRequestDto(profileId, "Two photos", media)).post
        }
        rule.setContent { OrikoTheme { PostDetailScreen(post, me.user.id, onBack = {}) } }
        waitFor("Two photos")
        // A photo tile is a node inside a scrollable that itself sits inside a scrollable, the
        // grid within the detail list. This tells it apart from other clickable nodes.
        val inGrid = hasAnyAncestor(hasScrollAction() and hasAnyAncestor(hasScrollAction()))
        rule.waitUntil(15_000) { rule.onAllNodes(hasClickAction() and inGrid).fetchSemanticsNodes().size == 2 }
        // Opening the second tile should show the viewer at 2 / 2.
        rule.onAllNodes(hasClickAction() and inGrid)[1].performClick()
        waitFor("2 / 2")
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("Two photos")
    }

    @Test
    fun likingWithoutAPublicProfileAsksForOne() {
        author("Public post")
        // me has an account but no public profile, unlike the author.
        val me = registerAccount()
        rule.setContent { OrikoTheme { FeedScreen(me.user.username, me.user.id) } }
        waitFor("No posts yet")
        rule.onNodeWithText("Recommended").performClick()
        waitFor("Public post")
        // Tapping the like count without a profile shows a dialog instead of liking.
        rule.onAllNodesWithText("0")[0].performClick()
        waitFor("Create a public profile to post and follow others.")
        rule.onNodeWithText("OK").performClick()
        waitGone("Create a public profile to post and follow others.")
    }

    @Test
    fun reportAPostAndAComment() {
        val (_, post) = author("Questionable")
        runBlocking { feed.addComment(post!!.id, CreateCommentRequestDto("Rude words")) }
        val (me, _) = author()
        rule.setContent { OrikoTheme { PostDetailScreen(post!!, me.user.id, onBack = {}) } }
        waitFor("Rude words")
        rule.onNodeWithContentDescription("More").performClick()
        // The post's More menu and the comment's long press lead into the same report flow.
        reportAsSpam()
        rule.onNodeWithText("Rude words").performTouchInput { longClick() }
        reportAsSpam()
    }

    /**
     * Send report may be below the fold, hence performScrollTo. The final wait for Rude words
     * confirms the detail screen is back before the next step.
     */
    private fun reportAsSpam() {
        rule.onNodeWithText("Report").performClick()
        rule.onNodeWithText("Spam").performClick()
        rule.onNodeWithText("Send report").performScrollTo().performClick()
        waitFor("Report sent")
        rule.onNodeWithText("Done").performClick()
        waitFor("Rude words")
    }

    /**
     * Reads the post's comments from the server; polled inside waitUntil, so every check is a
     * request.
     */
    private fun comments(postId: String) = runBlocking { feed.comments(postId, 100).comments }
}
