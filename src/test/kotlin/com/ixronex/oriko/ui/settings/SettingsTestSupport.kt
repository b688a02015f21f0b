/*
 * Support shared by the Robolectric UI tests. A JUnit rule makes an activity class known to the
 * shadow package manager before a compose rule launches it, and a helper signs up a uniquely named
 * account on the shared ServiceLocator session and leaves it signed in.
 */
package com.ixronex.oriko.ui.settings

import android.app.Activity
import android.app.Application
import android.content.pm.ActivityInfo
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.ui.legal.TermsOfUseContent
import java.util.UUID
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Registers [activity] with the package manager, so a compose rule can launch it. */
class RegisterActivityRule(private val activity: Class<out Activity> = ComponentActivity::class.java) : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        shadowOf(app.packageManager).addOrUpdateActivity(
            ActivityInfo().apply {
                name = activity.name
                packageName = app.packageName
            },
        )
    }
}

class TestAccount(val email: String, val password: String, val user: UserDto)

/**
 * Registers a fresh account through the session and waits for its identity key, so the
 * background bootstrap no longer rewrites the signed-in user.
 */
fun registerAccount(password: String = "password-1"): TestAccount = runBlocking {
    /**
     * Ten hex characters from a random UUID make the email, username and display name unique per
     * call, so repeated registrations never collide.
     */
    val tag = UUID.randomUUID().toString().replace("-", "").take(10)
    val session = ServiceLocator.session
    val email = "u$tag@example.test"
    session.register(email, password, "User $tag", "u$tag", "", TermsOfUseContent.VERSION)
    val registered = session.currentUser
    /**
     * Fails at once with the session's error text when the current user is not the account just
     * made, for example after a rejected sign-up.
     */
    check(registered?.email == email) { "registration failed: ${session.errorMessage.value}" }
    withTimeout(15_000) {
        // Polls every 50 ms, and withTimeout throws TimeoutCancellationException if no public key
        // appears within 15 s.
        while (session.currentUser?.publicKey == null) delay(50)
    }
    TestAccount(email, password, session.currentUser!!)
}

val session: Session get() = ServiceLocator.session
