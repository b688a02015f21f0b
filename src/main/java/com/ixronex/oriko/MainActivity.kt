package com.ixronex.oriko

import android.Manifest
import android.os.Build
import android.os.Bundle
import android.content.Context
import android.content.Intent
import androidx.activity.ComponentActivity
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.deeplink.DeepLinkRouter
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.push.registerCurrentToken
import com.ixronex.oriko.ui.theme.LanguageMode
import com.ixronex.oriko.ui.theme.OrikoTheme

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
