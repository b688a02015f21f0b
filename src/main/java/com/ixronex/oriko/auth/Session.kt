package com.ixronex.oriko.auth

import com.ixronex.oriko.crypto.IdentityBootstrap
import com.ixronex.oriko.crypto.IdentityKeyStore
import com.ixronex.oriko.network.AuthApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.ChangePasswordRequestDto
import com.ixronex.oriko.network.dto.UserDto
import com.ixronex.oriko.storage.cache.ChatCacheStore
import com.ixronex.oriko.storage.cache.PendingMessageStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class Session(
    internal val authApi: AuthApi,
    private val tokenStore: AuthTokenStore,
    internal val identityBootstrap: IdentityBootstrap,
    internal val identityKeyStore: IdentityKeyStore,
    private val chatCacheStore: ChatCacheStore,
    private val pendingMessageStore: PendingMessageStore,
) {
    sealed class State {
        object Loading : State()
        object SignedOut : State()
        data class SignedIn(val user: UserDto) : State()
    }

    /** Identity-related prompts surfaced to the UI after authentication. */
    sealed class PendingPrompt {
        /** Ask to restore the identity from a recovery code. */
        data class RestoreRecoveryCode(val newPassword: String) : PendingPrompt()

        /** Freshly generated code to reveal. Backup is already uploaded. */
        data class RevealRecoveryCode(val code: String) : PendingPrompt()
    }

    /**
     * Stays Loading until bootstrap() runs.
     */
    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    internal val _pendingPrompt = MutableStateFlow<PendingPrompt?>(null)
    val pendingPrompt: StateFlow<PendingPrompt?> = _pendingPrompt.asStateFlow()

    val currentUser: UserDto?
        get() = (state.value as? State.SignedIn)?.user

    fun clearError() { _errorMessage.value = null }

    fun clearPendingPrompt() { _pendingPrompt.value = null }

    /** Rehydrates a persisted session on launch. */
    fun bootstrap() {
        tokenStore.loadPersistedSession()
        val user = tokenStore.user
        // A missing persisted user means SignedOut.
        _state.value = if (user != null) State.SignedIn(user) else State.SignedOut
    }

    suspend fun signIn(email: String, password: String) =
        perform {
            val response = apiCall { fetchSignInResponse(email, password) }
            tokenStore.store(response)
            _state.value = State.SignedIn(response.user)
            // Runs off the caller's coroutine, so signing in does not wait for key setup. If
            // bootstrapIdentity throws, the recovery code step is skipped. SupervisorJob keeps
            // other background jobs running.
            backgroundScope.launch {
                bootstrapIdentity(response.user, password)
                // A prompt is set only when a new code was minted and uploaded.
                createRecoveryCodeIfNeeded(response.user.id)?.let {
                    _pendingPrompt.value = PendingPrompt.RevealRecoveryCode(it)
                }
            }
        }

    suspend fun register(
        email: String,
        password: String,
        displayName: String,
        username: String,
        phone: String,
        termsVersion: String,
    ) = perform {
        val response = apiCall {
            registerRequest(email, password, displayName, username, phone, termsVersion)
        }
        tokenStore.store(response)
        _state.value = State.SignedIn(response.user)
        backgroundScope.launch {
            bootstrapIdentity(response.user, password)
            createRecoveryCodeIfNeeded(response.user.id)?.let {
                _pendingPrompt.value = PendingPrompt.RevealRecoveryCode(it)
            }
        }
    }

    /** Asks the server to send a password reset for the account addressed by [identifier]. */
    suspend fun requestPasswordReset(identifier: String) = perform {
        apiCall { sendPasswordResetRequest(identifier) }
    }

    /** Redeems a reset token with [newPassword] and signs in with the returned session.
     *  Returns `true` when the reset worked and the account is now signed in. */
    suspend fun confirmPasswordReset(token: String, newPassword: String): Boolean {
        // perform swallows failures, so this flag is the only success signal. It is set only after
        // the tokens are stored and the state is SignedIn.
        var succeeded = false
        perform {
            val response = apiCall { confirmPasswordResetRequest(token, newPassword) }
            tokenStore.store(response)
            _state.value = State.SignedIn(response.user)
            succeeded = true
            // Unlike sign-in and register, no recovery code is created here: the backup is re-bound
            // under the new password, or the recovery code is asked for when no local key is left.
            backgroundScope.launch { confirmPasswordResetBackup(this@Session, newPassword, response) }
        }
        return succeeded
    }

    /** Changes the signed-in account's password server-side. Returns `true` when the
     *  password changed. */
    suspend fun changePassword(currentPassword: String, newPassword: String): Boolean {
        // Set right after the server accepts the change, so a later backup failure cannot turn the
        // result into false.
        var changed = false
        perform {
            apiCall { authApi.changePassword(ChangePasswordRequestDto(currentPassword, newPassword)) }
            changed = true
            // Re-wrap the identity backup under the new password in the background.
            val user = currentUser
            if (user != null) {
                backgroundScope.launch {
                    // Backup errors are ignored. Without a signed-in user or a local keypair, no
                    // backup is made.
                    runCatching {
                        identityKeyStore.existingKeyPair(user.id)?.let {
                            identityBootstrap.createBackup(newPassword, it.secretKey)
                        }
                    }
                }
            }
        }
        return changed
    }

    /**
     * SupervisorJob stops one failed background job from cancelling the others.
     */
    internal val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /** Generates and uploads a recovery code unless the account already has a recovery backup.
     *  Returns the code if one was minted, or null. */
    internal suspend fun createRecoveryCodeIfNeeded(uid: String): String? {
        // A failed lookup counts as "no backup yet".
        if (runCatching { identityBootstrap.hasRecoveryBackup() }.getOrDefault(false)) return null
        return generateAndUploadRecoveryCode(uid)
    }

    /** Generates a new recovery code on demand for the signed-in user. Returns the code to
     *  reveal, or null on failure / without a signed-in user. */
    suspend fun regenerateRecoveryCode(): String? {
        val uid = currentUser?.id ?: return null
        return generateAndUploadRecoveryCode(uid)
    }

    /** Generates a fresh recovery code and uploads a backup of the local identity key wrapped
     *  under it. Returns the code, or null when there's no local identity or the upload failed. */
    private suspend fun generateAndUploadRecoveryCode(uid: String): String? {
        val pair = runCatching { identityKeyStore.existingKeyPair(uid) }.getOrNull() ?: return null
        val code = IdentityBootstrap.generateRecoveryCode()
        // The code is returned only after the upload succeeds, so the UI never reveals a code that
        // has no backup.
        return runCatching { identityBootstrap.createRecoveryBackup(code, pair.secretKey); code }.getOrNull()
    }

    /** Restores the identity from [recoveryCode], backs it up under [newPassword] and
     *  re-registers its public key. Returns `true` when the key was restored. */
    suspend fun restoreIdentityWithRecoveryCode(recoveryCode: String, newPassword: String): Boolean {
        val user = currentUser ?: return false
        val restored = runCatching {
            identityBootstrap.restoreFromRecoveryCode(user.id, recoveryCode)
        }.getOrNull()
        // Any result other than RESTORED, including a thrown error, returns false and leaves the
        // prompt in place.
        if (restored != IdentityBootstrap.RestoreResult.RESTORED) return false

        // Wrap the restored key under the user's new password.
        val pair = runCatching { identityKeyStore.existingKeyPair(user.id) }.getOrNull() ?: return false
        // Backup and public-key upload failures are ignored. True means only that the key was
        // restored locally.
        runCatching { identityBootstrap.createBackup(newPassword, pair.secretKey) }
        runCatching { identityKeyStore.uploadRestoredPublicKey(user.id) }
        _pendingPrompt.value = null
        return true
    }

    /** Continues with a new identity instead of restoring the old one: gets or creates the local
     *  keypair, registers its public key and backs it up under [newPassword]. Clears the pending
     *  prompt in every case. */
    suspend fun startFreshIdentity(newPassword: String) {
        val user = currentUser ?: run { _pendingPrompt.value = null; return }
        // If the keypair cannot be obtained, nothing is uploaded or backed up, but the prompt is
        // still cleared.
        val pair = runCatching { identityKeyStore.getOrCreateKeyPair(user.id) }.getOrNull()
        if (pair == null) { _pendingPrompt.value = null; return }
        runCatching { identityKeyStore.uploadRestoredPublicKey(user.id) }
        runCatching { identityBootstrap.createBackup(newPassword, pair.secretKey) }
        _pendingPrompt.value = null
    }

    /**
     * Bootstraps this user's identity key with [password], then syncs the signed-in user with
     * the local public key when it differs from the one on record.
     */
    internal suspend fun bootstrapIdentity(user: UserDto, password: String) {
        identityBootstrap.bootstrap(user.id, user.publicKey, password)
        val current = runCatching { identityKeyStore.publicKeyBase64(user.id) }.getOrNull()
        // State and stored user change only when a local key exists and differs from the server's.
        // A null lookup leaves both untouched.
        if (current != null && current != user.publicKey) {
            val updated = user.copy(publicKey = current)
            tokenStore.update(updated)
            _state.value = State.SignedIn(updated)
        }
    }

    /** Reflects a profile edit in the signed-in state. */
    fun applyUpdatedUser(user: UserDto) {
        // Ignored unless signed in, so an edit cannot create a signed-in state.
        if (state.value is State.SignedIn) {
            tokenStore.update(user)
            _state.value = State.SignedIn(user)
        }
    }

    suspend fun signOut() {
        backgroundScope.launch { signOutPushToken() }
        // A failed logout call is ignored, so local sign-out always goes ahead.
        runCatching { apiCall { authApi.logout() } }
        tokenStore.signOut()
        // Clear every account-scoped cache so nothing from this account survives into the next one.
        chatCacheStore.clearAll()
        pendingMessageStore.clearAll()
        _state.value = State.SignedOut
    }

    /**
     * Runs one user action: clears the previous error, marks the session busy, and turns any
     * thrown exception into errorMessage instead of rethrowing. isBusy is reset in finally, so it
     * never stays true after a failure.
     */
    private suspend fun perform(work: suspend () -> Unit) {
        _isBusy.value = true
        _errorMessage.value = null
        try {
            work()
        } catch (e: Exception) {
            _errorMessage.value = e.message ?: "Unknown error"
        } finally {
            _isBusy.value = false
        }
    }
}
