package com.ixronex.oriko

import android.Manifest
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ixronex.oriko.auth.ForceLogoutBus
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.deeplink.DeepLink
import com.ixronex.oriko.deeplink.DeepLinkRouter
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.push.EXTRA_CHAT_CONVERSATION_ID
import com.ixronex.oriko.push.EXTRA_PROFILE_USERNAME
import com.ixronex.oriko.push.registerCurrentToken
import com.ixronex.oriko.ui.auth.AuthNavHost
import com.ixronex.oriko.ui.auth.RecoveryCodeRestoreScreen
import com.ixronex.oriko.ui.auth.RecoveryCodeRevealScreen
import com.ixronex.oriko.ui.shell.MainShell
import com.ixronex.oriko.ui.theme.LanguageMode
import com.ixronex.oriko.ui.theme.OrikoTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    /**
     * Registered as a property so it exists before the activity is started, which
     * registerForActivityResult requires. The token is registered only once permission is granted.
     */
    private val requestNotificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) registerCurrentToken(this)
    }

    override fun attachBaseContext(newBase: Context) {
        val mode = LanguageMode.current(newBase)
        // The language is applied here, before onCreate, so resources and strings resolve in the
        // chosen locale.
        super.attachBaseContext(LanguageMode.wrap(newBase, mode))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The splash screen must be installed before super.onCreate.
        val splash = installSplashScreen()
        super.onCreate(savedInstanceState)
        // The splash screen stays up while the session is still Loading. The condition is
        // re-checked on each frame.
        splash.setKeepOnScreenCondition {
            ServiceLocator.session.state.value is Session.State.Loading
        }
        enableEdgeToEdge()
        // Keep the system navigation bar free of a contrast scrim in edge-to-edge mode.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }
        // Pick up a deep link that cold-started the activity.
        deepLinkFromIntent(intent)?.let { DeepLinkRouter.route(it) }
        setContent {
            OrikoTheme {
                OrikoApp(
                    session = ServiceLocator.session,
                    onRequestPushPermission = ::requestPushPermissionIfNeeded,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // App already running: keep the new intent and route its link.
        setIntent(intent)
        deepLinkFromIntent(intent)?.let { DeepLinkRouter.route(it) }
    }

    private fun requestPushPermissionIfNeeded() {
        // Below API 33 notifications need no runtime permission, so the token is registered
        // straight away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            registerCurrentToken(this)
        } else {
            requestNotificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}

/**
 * Pull a [DeepLink] for the activity from a fresh [Intent]. Two sources
 * land here:
 *  1. `intent.data`, parsed by [DeepLink.parse].
 *  2. Notification taps — the chat id or profile username arrive under the
 *     `push_chat_conversation_id` / `push_profile_username` extras.
 */
internal fun deepLinkFromIntent(intent: Intent?): DeepLink? {
    val data = intent?.data
    if (data != null) {
        // A link that DeepLink.parse rejects falls through to the push extras instead of ending
        // the lookup, so intent data wins only when it parses.
        DeepLink.parse(data)?.let { return it }
    }
    // The chat extra is checked before the profile extra, so an intent carrying both opens the
    // chat.
    intent?.getStringExtra(EXTRA_CHAT_CONVERSATION_ID)?.let { return DeepLink.Chat(it) }
    intent?.getStringExtra(EXTRA_PROFILE_USERNAME)?.let { return DeepLink.Profile(it) }
    return null
}

@Composable
fun OrikoApp(
    session: Session,
    onRequestPushPermission: () -> Unit = {},
) {
    val state by session.state.collectAsState()
    val pendingPrompt by session.pendingPrompt.collectAsState()
    val deepLink by DeepLinkRouter.pending.collectAsState()
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    val signOut: () -> Unit = {
        // Disconnect the socket before signing out.
        scope.launch {
            // The scope belongs to OrikoApp rather than MainShell, so this
            // coroutine keeps running after signOut swaps the shell out
            // for the auth screens.
            ServiceLocator.socketClient.disconnect()
            // This runs only after disconnect returns, so the socket is
            // closed before the session reports SignedOut.
            session.signOut()
        }
    }
    // The socket reports an expired session: sign out and show its message.
    LaunchedEffect(Unit) {
        ForceLogoutBus.events.collect { event ->
            signOut()
            withContext(Dispatchers.Main) { Toast.makeText(context, event.message, Toast.LENGTH_LONG).show() }
        }
    }

    // Keyed on Unit, bootstrap runs once when OrikoApp enters composition, not on every
    // recomposition or state change.
    LaunchedEffect(Unit) { session.bootstrap() }

    val focusManager = LocalFocusManager.current
    val keyboardController = LocalSoftwareKeyboardController.current

    Surface(
        modifier = Modifier
            .fillMaxSize()
            // Global “tap outside dismisses keyboard”: taps that reach this
            // listener clear focus and hide the keyboard.
            .pointerInput(Unit) {
                detectTapGestures(
                    onTap = {
                        focusManager.clearFocus()
                        keyboardController?.hide()
                    },
                )
            },
        color = MaterialTheme.colorScheme.background,
    ) {
        when (val current = state) {
            is Session.State.Loading -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is Session.State.SignedOut -> {
                // Reset-password deep links arrive while the user is signed
                // out; pass the token through to the AuthNavHost.
                val resetToken = (deepLink as? DeepLink.ResetPassword)?.token
                // resetToken is null when no link is pending or the pending link is of another
                // kind.
                AuthNavHost(session, initialResetToken = resetToken)
            }
            is Session.State.SignedIn -> {
                // Recovery-code prompts take over the whole screen, so the
                // shell and its deep-link routing only show once they're done.
                when (val prompt = pendingPrompt) {
                    is Session.PendingPrompt.RevealRecoveryCode -> {
                        RecoveryCodeRevealScreen(
                            code = prompt.code,
                            onContinue = session::clearPendingPrompt,
                        )
                    }
                    is Session.PendingPrompt.RestoreRecoveryCode -> {
                        RecoveryCodeRestoreScreen(
                            session = session,
                            newPassword = prompt.newPassword,
                        )
                    }
                    null -> {
                        // Open the realtime socket while the user is signed in.
                        val userId = current.user.id
                        // Keyed on userId, so signing in as a different user reconnects and asks
                        // again. This effect also leaves composition whenever a recovery prompt
                        // replaces this branch, and runs again, calling connect and the permission
                        // ask once more, when the prompt clears.
                        LaunchedEffect(userId) {
                            ServiceLocator.socketClient.connect()

                            // Defer the OS notification-permission ask until
                            // the user has signed in.
                            onRequestPushPermission()
                        }
                        MainShell(
                            session = session,
                            currentUserId = userId,
                            // Reset-password links only apply while signed
                            // out, so they aren't passed to the shell.
                            pendingDeepLink = if (deepLink is DeepLink.ResetPassword) null else deepLink,
                            onDeepLinkHandled = DeepLinkRouter::consume,
                            onSignOut = signOut,
                        )
                    }
                }
            }
        }
    }
}
