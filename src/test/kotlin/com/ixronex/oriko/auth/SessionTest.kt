/*
 * Exercises Session end to end through ServiceLocator. It covers registration, signing out and
 * back in, the server's wrong-password message, the identity-key upload that follows registration,
 * and a password reset on a device that lacks the identity key. Each test registers a fresh
 * TestAccount. The @After hook waits for background key work before signing out, so none of it
 * spills into the next test.
 */
package com.ixronex.oriko.auth

import com.ixronex.oriko.TestAccount
import com.ixronex.oriko.signOutSettled
import com.ixronex.oriko.eventually
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.printedResetToken
import com.ixronex.oriko.storage.SecureStore
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Session against stubs/server. */
@RunWith(RobolectricTestRunner::class)
class SessionTest {
    /**
     * A getter rather than a stored value, so each access reads whatever session ServiceLocator
     * holds at that moment.
     */
    private val session get() = ServiceLocator.session

    @After fun signOut() = runBlocking { signOutSettled() }

    @Test
    fun registerThenSignInThenSignOut() = runBlocking {
        val account = TestAccount.next()
        account.register()
        // The cast throws ClassCastException if register left the state as anything other than
        // SignedIn.
        val registered = (session.state.value as Session.State.SignedIn).user
        assertEquals(account.email, registered.email)

        session.signOut()
        assertEquals(Session.State.SignedOut, session.state.value)
        // Signing out must clear the token store as well as the Session state.
        assertFalse(ServiceLocator.authTokenStore.isAuthenticated)

        session.signIn(account.email, account.password)
        // Signing in again must give back the same user id the server assigned at registration.
        assertEquals(registered.id, session.currentUser?.id)
        assertTrue(ServiceLocator.authTokenStore.isAuthenticated)
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() = runBlocking {
        val account = TestAccount.next()
        account.register()
        session.signOut()
        session.signIn(account.email, "not-the-password")
        // The server's message must reach errorMessage unchanged, and the failed sign-in must
        // leave the state SignedOut.
        assertEquals("Wrong e-mail or password", session.errorMessage.value)
        assertEquals(Session.State.SignedOut, session.state.value)
    }

    @Test
    fun identityBootstrapUploadsThePublicKeyAndBackups() = runBlocking {
        TestAccount.next().register()
        val uid = session.currentUser!!.id
        val local = session.identityKeyStore.publicKeyBase64(uid)
        assertNotNull(local)
        // The server must list exactly one public key for the user, and it must equal the local
        // key in its base64 form.
        assertEquals(local, apiCall { ServiceLocator.usersApi.publicKeys(uid) }.publicKeys.single().publicKey)
        val backup = apiCall { ServiceLocator.cryptoApi.keyBackup() }.backup!!
        assertNotNull(backup.encryptedSecretKey)
        assertNotNull(backup.recoveryEncryptedSecretKey)
    }

    @Test
    fun passwordResetOnANewDeviceSignsInAndAsksForTheRecoveryCode() = runBlocking {
        val account = TestAccount.next()
        account.register()
        // A new device: no local identity key.
        SecureStore.remove(SecureStore.Key.identitySecret(session.currentUser!!.id))
        session.identityKeyStore.forgetCache()
        // Clears the reveal prompt from registration, so it cannot be mistaken for the prompt
        // awaited at the end.
        session.clearPendingPrompt()
        session.signOut()

        session.requestPasswordReset(account.email)
        assertTrue(session.confirmPasswordReset(printedResetToken(account.email), "new-password-1"))
        assertEquals(account.email, session.currentUser?.email)
        // The prompt must be RestoreRecoveryCode carrying the new password that the reset just
        // set.
        eventually { session.pendingPrompt.value == Session.PendingPrompt.RestoreRecoveryCode("new-password-1") }
    }
}
