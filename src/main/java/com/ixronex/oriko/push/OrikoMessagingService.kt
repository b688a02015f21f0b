/*
 * Turns Firebase Cloud Messaging traffic into local notifications and keeps the backend's record
 * of this device's push token in sync. Token registration runs from registerCurrentToken and
 * onNewToken through registerToken, while clearCurrentToken suspends for the token and asks the
 * backend to drop it. Incoming messages are routed by their "type" field. Chat messages get their
 * body from resolveChatBody, and four other types take title and body from the payload. Both paths
 * build a PendingIntent to MainActivity and post through postNotification.
 */
package com.ixronex.oriko.push

import android.Manifest
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import com.ixronex.oriko.MainActivity
import com.ixronex.oriko.R
import com.ixronex.oriko.crypto.NaCl
import com.ixronex.oriko.network.ClearPushTokenRequestDto
import com.ixronex.oriko.network.RegisterPushTokenRequestDto
import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.apiCall
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.nio.charset.StandardCharsets
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Shared by ensureChannel and the builder in postNotification, so notifications land in the
 * channel this file creates.
 */
const val PUSH_CHANNEL_ID = "messages"

const val EXTRA_CHAT_CONVERSATION_ID = "push_chat_conversation_id"

const val EXTRA_PROFILE_USERNAME = "push_profile_username"

internal fun ensureChannel(context: Context) {
    val manager = context.getSystemService(NotificationManager::class.java)
    // Returns early when the channel exists, because onMessageReceived calls this before every
    // notification.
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
    // Only success is handled; if fetching the token fails, nothing is registered and no error
    // surfaces.
    FirebaseMessaging.getInstance().token.addOnSuccessListener { registerToken(context, it) }
}

internal fun registerToken(context: Context, token: String) {
    // Sign-in is checked before launching, so a token arriving while signed out is dropped until a
    // later registerCurrentToken call sends it again.
    if (ServiceLocator.authTokenStore.user == null) return
    // Each call makes its own scope, not tied to any lifecycle, and runCatching swallows any
    // failure from apiCall.
    CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
        runCatching {
            apiCall { ServiceLocator.devicesApi.registerPushToken(RegisterPushTokenRequestDto(token, "android")) }
        }
    }
}

/** Unregisters the current device token from the backend. */
suspend fun clearCurrentToken() {
    // Without a token the backend is never contacted, and a failed clear request is ignored the
    // same way.
    val token = runCatching { awaitFcmToken() }.getOrNull() ?: return
    runCatching {
        apiCall { ServiceLocator.devicesApi.clearPushToken(ClearPushTokenRequestDto(token)) }
    }
}

/**
 * Bridges the Task callbacks into a suspend call: the success callback resumes with the token, the
 * failure callback rethrows its exception.
 */
private suspend fun awaitFcmToken(): String = suspendCancellableCoroutine { cont ->
    FirebaseMessaging.getInstance().token.addOnSuccessListener { cont.resume(it) }
        .addOnFailureListener { cont.resumeWithException(it) }
}

class OrikoMessagingService : FirebaseMessagingService() {

    /**
     * Lets key loading and decryption run off the thread calling onMessageReceived; SupervisorJob
     * keeps one failed child from cancelling the rest.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    override fun onNewToken(token: String) {
        registerToken(this, token)
    }

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Payloads without "type" are dropped; unknown types reach the else branch and post
        // nothing.
        val type = data["type"] ?: return
        ensureChannel(this)
        scope.launch {
            when (type) {
                "encrypted_chat_message" -> showChatMessage(this@OrikoMessagingService, data)
                "message_request_accepted", "new_follower", "message_request", "profile_invitation" ->
                    showGeneric(this@OrikoMessagingService, type, data)
                else -> Unit
            }
        }
    }

    private suspend fun showChatMessage(context: Context, data: Map<String, String>) {
        // Missing conversationId or senderDisplayName drops the notification.
        val conversationId = data["conversationId"] ?: return
        val senderDisplayName = data["senderDisplayName"] ?: return
        val plaintext = resolveChatBody(data)
        val pending = pendingIntentFor(context, conversationId = conversationId)
        // Keying the id on the conversation means a newer message replaces that conversation's
        // earlier notification.
        postNotification(
            context = context,
            id = conversationId.hashCode(),
            title = senderDisplayName,
            body = plaintext,
            pendingIntent = pending
        )
    }

    private suspend fun resolveChatBody(data: Map<String, String>): String {
        val plaintext = data["plaintextBody"]
        // A non-blank plaintextBody wins outright and skips key lookup and decryption.
        if (!plaintext.isNullOrBlank()) return plaintext

        val cipherB64 = data["cipherBody"]
        val nonceB64 = data["nonce"]
        val conversationId = data["conversationId"]
        val userId = ServiceLocator.authTokenStore.user?.id
        // Decryption is tried only when flagged "true" and the cipher, nonce, conversation id and
        // signed-in user are all present.
        if (data["encrypted"] == "true" &&
            cipherB64 != null &&
            nonceB64 != null &&
            conversationId != null &&
            userId != null
        ) {
            val key = runCatching {
                ServiceLocator.conversationKeyStore.ensureKeyLoaded(conversationId, userId)
            }.getOrNull()
            // A failed key load becomes null and falls through to the placeholder text below.
            if (key != null) {
                // Any exception from Base64 decoding, NaCl.secretBoxOpen or string conversion
                // yields null and the fallback below.
                runCatching {
                    val cipher = Base64.decode(cipherB64, Base64.NO_WRAP)
                    val nonce = Base64.decode(nonceB64, Base64.NO_WRAP)
                    val decrypted = NaCl.secretBoxOpen(cipher, nonce, key)
                    String(decrypted, StandardCharsets.UTF_8)
                }.getOrNull()?.let { return it }
            }
        }

        // Fallback: "3" gives the photo label with "(3)". A missing or non-numeric count counts as
        // 0, so an encrypted message shows the lock text and an unencrypted one an empty body.
        val attachmentCount = data["attachmentCount"]?.toIntOrNull() ?: 0
        return when {
            attachmentCount > 1 -> "📷 Фото ($attachmentCount)"
            attachmentCount == 1 -> "📷 Фото"
            data["encrypted"] == "true" -> "🔒 Новое сообщение"
            else -> ""
        }
    }

    private fun showGeneric(context: Context, type: String, data: Map<String, String>) {
        val title = data["title"] ?: return
        val body = data["body"] ?: ""
        // Only these two types deep-link, and only when their field is present; everything else
        // opens the app plainly.
        val pending = when (type) {
            "message_request_accepted" -> data["conversationId"]?.let { pendingIntentFor(context, conversationId = it) }
            "new_follower" -> data["followerUsername"]?.let { pendingIntentFor(context, profileUsername = it) }
            else -> null
        } ?: pendingIntentFor(context)

        // For example "new_follower:alice". The same type and subject replace each other. Types
        // carrying neither field share one slot per type, such as "profile_invitation:".
        val key = "$type:${data["conversationId"] ?: data["followerUsername"] ?: ""}"
        postNotification(
            context = context,
            id = key.hashCode(),
            title = title,
            body = body,
            pendingIntent = pending
        )
    }

    private fun pendingIntentFor(
        context: Context,
        conversationId: String? = null,
        profileUsername: String? = null
    ): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).apply {
            action = Intent.ACTION_VIEW
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            conversationId?.let { putExtra(EXTRA_CHAT_CONVERSATION_ID, it) }
            profileUsername?.let { putExtra(EXTRA_PROFILE_USERNAME, it) }
        }
        // Extras are ignored when PendingIntents are matched, so distinct request codes keep each
        // conversation or profile separate. FLAG_UPDATE_CURRENT refreshes the extras when a code
        // repeats.
        val requestCode = (conversationId ?: profileUsername ?: "open").hashCode()
        return PendingIntent.getActivity(
            context,
            requestCode,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }

    private fun postNotification(
        context: Context,
        id: Int,
        title: String,
        body: String,
        pendingIntent: PendingIntent
    ) {
        // The POST_NOTIFICATIONS runtime permission exists only from API 33. Without it the
        // notification is skipped silently.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                return
            }
        }
        val notification = NotificationCompat.Builder(context, PUSH_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(title)
            .setContentText(body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .build()
        // A notify failure is logged, not thrown, because it would otherwise escape into the
        // service's coroutine.
        runCatching {
            NotificationManagerCompat.from(context).notify(id, notification)
        }.onFailure { Log.w("OrikoMessagingService", "notify failed", it) }
    }
}
