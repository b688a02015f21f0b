package com.ixronex.oriko.push

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import com.ixronex.oriko.R
import com.ixronex.oriko.network.ClearPushTokenRequestDto
import com.ixronex.oriko.network.RegisterPushTokenRequestDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

const val PUSH_CHANNEL_ID = "messages"

const val EXTRA_CHAT_CONVERSATION_ID = "push_chat_conversation_id"

const val EXTRA_PROFILE_USERNAME = "push_profile_username"

internal fun ensureChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // An existing channel is left as is; Android keeps its importance under user control.
    if (manager.getNotificationChannel(PUSH_CHANNEL_ID) != null) return
    manager.createNotificationChannel(
        NotificationChannel(
            PUSH_CHANNEL_ID,
            context.getString(R.string.push_channel_messages),
            NotificationManager.IMPORTANCE_HIGH,
        )
    )
}

/**
 * Gets the current FCM registration token and registers it with the backend. No-op when the user
 * isn't signed in.
 */
fun registerCurrentToken(context: Context) {
    // Token failures are ignored, so nothing gets registered.
    FirebaseMessaging.getInstance().token.addOnSuccessListener { registerToken(context, it) }
}

internal fun registerToken(context: Context, token: String) {
    if (ServiceLocator.authTokenStore.user == null) return
    // A fresh scope per call lets the request outlive the caller; runCatching drops any error.
    kotlinx.coroutines.CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        runCatching {
            apiCall { ServiceLocator.devicesApi.registerPushToken(RegisterPushTokenRequestDto(token, "android")) }
        }
    }
}

/** Unregisters the current device token from the backend. */
suspend fun clearCurrentToken() {
    // With no token there is nothing to unregister, so a lookup failure returns quietly.
    val token = runCatching { awaitFcmToken() }.getOrNull() ?: return
    runCatching {
        apiCall { ServiceLocator.devicesApi.clearPushToken(ClearPushTokenRequestDto(token)) }
    }
}

/**
 * Bridges the Firebase task into a suspend call; failure resumes with the exception. Cancelling
 * the caller doesn't cancel the task.
 */
private suspend fun awaitFcmToken(): String = suspendCancellableCoroutine { cont ->
    FirebaseMessaging.getInstance().token.addOnSuccessListener { cont.resume(it) }
        .addOnFailureListener { cont.resumeWithException(it) }
}
