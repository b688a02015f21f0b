package com.ixronex.oriko.ui.auth

/** Internal routes of the pre-auth sub-flow. */
internal object AuthRoute {
    /**
     * Route strings must be distinct; each names one NavHost destination.
     */
    const val LOGIN = "login"
    const val REGISTER = "register"
    const val FORGOT_PASSWORD = "forgot_password"
    const val RESET_PASSWORD = "reset_password"
}
