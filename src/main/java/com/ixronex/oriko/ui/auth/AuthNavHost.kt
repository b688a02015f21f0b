package com.ixronex.oriko.ui.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.deeplink.DeepLinkRouter

/**
 * Auth subgraph. When [initialResetToken] is non-null, the graph navigates straight to the
 * Reset screen with the token pre-filled: start login → navigate reset.
 */
@Composable
fun AuthNavHost(
    session: Session,
    initialResetToken: String? = null,
    navController: NavHostController = rememberNavController(),
) {
    // Keyed on the token, so each distinct non-null token triggers one navigation; a null token
    // leaves the graph at login.
    // The link is consumed once acted on, so its token is kept here for the reset screen.
    var linkedResetToken by rememberSaveable { mutableStateOf("") }
    LaunchedEffect(initialResetToken) {
        if (initialResetToken != null) {
            linkedResetToken = initialResetToken
            // Reset is pushed above login, so Back from reset returns to login.
            navController.navigate(AuthRoute.RESET_PASSWORD)
            DeepLinkRouter.consume()
        }
    }
    NavHost(navController = navController, startDestination = AuthRoute.LOGIN) {
        composable(AuthRoute.LOGIN) {
            LoginScreen(
                session = session,
                onGoRegister = { navController.navigate(AuthRoute.REGISTER) },
                onGoForgot = { navController.navigate(AuthRoute.FORGOT_PASSWORD) },
            )
        }
        composable(AuthRoute.REGISTER) {
            RegisterScreen(
                session = session,
                onRegistered = { navController.popBackStack(AuthRoute.LOGIN, inclusive = false) },
                onBack = { navController.popBackStack() },
            )
        }
        composable(AuthRoute.FORGOT_PASSWORD) {
            ForgotPasswordScreen(
                session = session,
                onGoReset = { navController.navigate(AuthRoute.RESET_PASSWORD) },
                onBack = { navController.popBackStack() },
            )
        }
        composable(AuthRoute.RESET_PASSWORD) {
            ResetPasswordScreen(
                session = session,
                initialToken = linkedResetToken,
                onDone = { },
                onBack = { navController.popBackStack() },
            )
        }
    }
}
