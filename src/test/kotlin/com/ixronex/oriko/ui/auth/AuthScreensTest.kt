/*
 * Drives the auth screens with Compose UI tests on a bare ComponentActivity, against the live
 * Session from ServiceLocator. The tests cover sign-in, registration, error display, a
 * forgotten-password reset using the logged token, the recovery-code reveal after registration,
 * and restoring the identity key with the recovery code after a reset. show mounts a root that
 * picks its screen from Session's pending prompt, so tests steer the UI by changing Session state.
 * settle joins Session's background jobs; it runs before assertions that depend on them and around
 * sign-out in teardown.
 */
package com.ixronex.oriko.ui.auth

import android.app.Application
import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.R
import com.ixronex.oriko.printedResetToken
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.storage.SecureStore
import com.ixronex.oriko.ui.legal.TermsOfUseContent
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AuthScreensTest {
    /**
     * An empty compose rule launches no activity of its own; show starts one through
     * ActivityScenario.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val session get() = ServiceLocator.session
    /**
     * nanoTime in base 36 gives each test instance its own username and e-mail on the shared
     * server.
     */
    private val name = "u" + System.nanoTime().toString(36)
    private val email = "$name@test.example"
    private val password = "first-pass-1"

    @Before
    fun setUp() {
        // ActivityScenario can only launch activities known to the package manager, so
        // ComponentActivity is registered with Robolectric's shadow first.
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
        session.bootstrap()
    }

    @After
    fun tearDown() {
        // Settling first lets in-flight key work finish under this account. Sign-out runs only if
        // still signed in, a second settle waits for jobs started meanwhile, and clearing the
        // prompt keeps it from carrying into the next test.
        settle()
        if (session.state.value is Session.State.SignedIn) runBlocking { session.signOut() }
        settle()
        session.clearPendingPrompt()
    }

    @Test
    fun signIn() {
        createAccount()
        show()
        // The username, not the e-mail, serves as the identifier here.
        field(R.string.auth_identifier_label).performTextInput(name)
        field(R.string.auth_password_label).performTextInput(password)
        button(R.string.auth_login_button).performClick()
        // Sign-in completes after the click returns, so the test polls for up to 10 seconds.
        compose.waitUntil(10_000) { session.state.value is Session.State.SignedIn }
        assertEquals(name, session.currentUser?.username)
    }

    @Test
    fun register() {
        show()
        fillRegistration()
        compose.waitUntil(10_000) { session.state.value is Session.State.SignedIn }
        assertEquals(email, session.currentUser?.email)
    }

    @Test
    fun emptyFieldOrWrongPasswordShowsError() {
        createAccount()
        show()
        // Pressing login with both fields empty must produce an error, and that exact text must be
        // on screen.
        button(R.string.auth_login_button).performClick()
        compose.waitUntil(10_000) { session.errorMessage.value != null }
        compose.onNode(hasText(session.errorMessage.value!!)).assertExists()
        field(R.string.auth_identifier_label).performTextInput(name)
        field(R.string.auth_password_label).performTextInput("wrong-pass-1")
        button(R.string.auth_login_button).performClick()
        // Waiting for isBusy to drop ensures the wrong-password request has finished, rather than
        // matching the empty-field error still set from before.
        compose.waitUntil(10_000) { !session.isBusy.value && session.errorMessage.value != null }
        compose.onNode(hasText(session.errorMessage.value!!)).assertExists()
        assertEquals(Session.State.SignedOut, session.state.value)
    }

    @Test
    fun forgotThenResetWithPrintedToken() {
        createAccount()
        show()
        button(R.string.auth_forgot_password).performClick()
        field(R.string.auth_identifier_label).performTextInput(name)
        // The reset is requested with the username, so the logged token is looked up under the
        // username as well.
        button(R.string.auth_send_button).performClick()
        compose.waitUntil(10_000) { !session.isBusy.value }
        compose.onNode(hasText(text(R.string.auth_forgot_sent_message))).assertExists()
        button(R.string.auth_have_code_button).performClick()
        field(R.string.auth_reset_code_label).performTextInput(printedResetToken(name))
        field(R.string.auth_new_password_with_length_label).performTextInput("second-pass-2")
        field(R.string.auth_new_password_confirm_label).performTextInput("second-pass-2")
        // Saving the new password must leave the session signed in as the same user.
        button(R.string.auth_save_password_button).performClick()
        compose.waitUntil(10_000) { session.state.value is Session.State.SignedIn }
        assertEquals(name, session.currentUser?.username)
    }

    @Test
    fun recoveryCodeShownAfterRegistrationAndDismissed() {
        show()
        fillRegistration()
        // Key set-up runs in the background after registration, so this wait is longer than the
        // sign-in waits.
        compose.waitUntil(20_000) { session.pendingPrompt.value is Session.PendingPrompt.RevealRecoveryCode }
        val code = (session.pendingPrompt.value as Session.PendingPrompt.RevealRecoveryCode).code
        // The code must actually appear on screen, not just be present in Session.
        compose.waitUntil(5_000) { exists(hasText(code)) }
        button(R.string.recovery_saved_button).performClick()
        // Continuing clears the prompt, which switches the root back to AuthNavHost.
        assertNull(session.pendingPrompt.value)
    }

    @Test
    fun restoreWithRecoveryCodeAfterReset() {
        // Stays signed in so the user id and the current public key can be read before the
        // device's key is removed.
        val code = createAccount(signOut = false)
        val uid = session.currentUser!!.id
        val publicKey = runBlocking { session.identityKeyStore.publicKeyBase64(uid) }
        runBlocking { session.signOut() }
        // Deleting the stored secret and forgetting the cache leave no identity key for this user
        // on the device.
        SecureStore.remove(SecureStore.Key.identitySecret(uid))
        session.identityKeyStore.forgetCache()
        runBlocking { session.requestPasswordReset(name) }
        runBlocking { session.confirmPasswordReset(printedResetToken(name), "second-pass-2") }
        // settle lets the background work after the reset set the prompt before it is checked.
        settle()
        assertTrue(session.pendingPrompt.value is Session.PendingPrompt.RestoreRecoveryCode)
        // The UI is mounted only after the prompt is set, so the root opens on
        // RecoveryCodeRestoreScreen.
        show()
        field(R.string.recovery_code_label).performTextInput(code)
        button(R.string.recovery_restore_button).performClick()
        compose.waitUntil(20_000) { session.pendingPrompt.value == null }
        // The restored key must have the same public key as before the reset.
        assertEquals(publicKey, runBlocking { session.identityKeyStore.publicKeyBase64(uid) })
    }

    private fun show() {
        // Each call launches a new activity; every test calls show at most once.
        ActivityScenario.launch(ComponentActivity::class.java).onActivity {
            it.setContent {
                OrikoTheme {
                    val prompt by session.pendingPrompt.collectAsState()
                    // A null prompt shows the normal auth flow; each prompt type replaces it with
                    // its own screen.
                    when (val p = prompt) {
                        is Session.PendingPrompt.RevealRecoveryCode ->
                            RecoveryCodeRevealScreen(code = p.code, onContinue = session::clearPendingPrompt)
                        is Session.PendingPrompt.RestoreRecoveryCode ->
                            RecoveryCodeRestoreScreen(session = session, newPassword = p.newPassword)
                        null -> AuthNavHost(session)
                    }
                }
            }
        }
    }

    /** Registers [name] through Session and returns the recovery code it reveals. */
    private fun createAccount(signOut: Boolean = true): String {
        // Registers with an empty phone and the current TermsOfUseContent.VERSION as the accepted
        // terms.
        runBlocking { session.register(email, password, "Test $name", name, "", TermsOfUseContent.VERSION) }
        settle()
        // After settle, registration's background set-up must have revealed a code; the cast
        // throws otherwise.
        val code = (session.pendingPrompt.value as Session.PendingPrompt.RevealRecoveryCode).code
        // Clearing the prompt lets a later show start on AuthNavHost instead of the reveal screen.
        session.clearPendingPrompt()
        if (signOut) runBlocking { session.signOut() }
        return code
    }

    private fun fillRegistration() {
        button(R.string.auth_register_link).performClick()
        field(R.string.auth_email_label).performTextInput(email)
        field(R.string.auth_password_with_length_label).performTextInput(password)
        field(R.string.auth_name_label).performTextInput("Test $name")
        field(R.string.auth_username_label).performTextInput(name)
        // useUnmergedTree finds the terms text node itself, which is scrolled into view before it
        // is clicked.
        compose.onNode(hasText(text(R.string.auth_accept_terms)), useUnmergedTree = true).performScrollTo().performClick()
        button(R.string.auth_create_account_button).performClick()
    }

    /**
     * Blocks until every background child job running at call time has finished.
     */
    private fun settle() = runBlocking { session.backgroundScope.coroutineContext.job.children.toList().joinAll() }

    private fun text(id: Int) = app.getString(id)

    private fun exists(m: SemanticsMatcher) = compose.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()

    /**
     * Requiring both the label text and a set-text action picks the input field over other nodes
     * with the same text. performScrollTo brings it into view on a scrolling form.
     */
    private fun field(id: Int) = compose.onNode(hasText(text(id)) and hasSetTextAction()).performScrollTo()

    /**
     * Like field, but matches a clickable node with the label text.
     */
    private fun button(id: Int) = compose.onNode(hasText(text(id)) and hasClickAction()).performScrollTo()
}
