/*
 * Keeps a local copy of one group conversation in step with the server and runs the group's admin
 * actions. Each action goes through perform, which raises the busy flag and turns any thrown
 * exception into an error message and a null result. Server responses replace the stored
 * conversation, and socket events received after start patch it. Both paths report the result
 * through onConversationUpdated. Permission getters such as canManage and canRemove are recomputed
 * from the current participant list on every read, so they follow every update.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.crypto.ConversationKeyStore
import com.ixronex.oriko.network.ConversationsApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.AddParticipantsRequestDto
import com.ixronex.oriko.network.dto.ConversationDto
import com.ixronex.oriko.network.dto.ConversationParticipantDto
import com.ixronex.oriko.network.dto.DeleteConversationRequestDto
import com.ixronex.oriko.network.dto.SetAdminRequestDto
import com.ixronex.oriko.network.dto.TransferOwnershipRequestDto
import com.ixronex.oriko.network.dto.UpdateGroupInfoRequestDto
import com.ixronex.oriko.realtime.SocketClient
import com.ixronex.oriko.realtime.SocketEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * Powers the group settings sheet: exposes the live conversation, invite code,
 * busy flag and error message, and performs the group mutations.
 *
 * [applyConversation] stores the conversation the API just returned and
 * forwards it upward through [onConversationUpdated].
 */
class GroupSettingsController(
    private val conversationsApi: ConversationsApi,
    private val conversationKeyStore: ConversationKeyStore,
    private val socketClient: SocketClient,
    private val currentUserId: String,
    initialConversation: ConversationDto,
    private val onConversationUpdated: (ConversationDto) -> Unit,
) {
    /**
     * Only the socket listener runs here; the suspend actions run in the caller's coroutine. Once
     * stop cancels this scope, a later start launches nothing that runs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Socket patches and API responses both write here, and every permission getter reads from it.
     */
    private val _conversation = MutableStateFlow(initialConversation)
    val conversation: StateFlow<ConversationDto> = _conversation.asStateFlow()

    /**
     * A non-null value counts as cached, so loadInviteCode does not fetch again.
     */
    private val _inviteCode = MutableStateFlow<String?>(null)
    val inviteCode: StateFlow<String?> = _inviteCode.asStateFlow()

    private val _isBusy = MutableStateFlow(false)
    val isBusy: StateFlow<Boolean> = _isBusy.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Null when the current user is not in the participant list, which makes isOwner and canManage
     * both false.
     */
    private val me: ConversationParticipantDto?
        get() = _conversation.value.participants.firstOrNull { it.userId == currentUserId }

    val isOwner: Boolean get() = me?.isOwner == true
    val canManage: Boolean get() = isOwner || me?.isAdmin == true

    /**
     * Whether [participant] is a legal target for our "remove" action:
     *   - the owner is never removable;
     *   - leaving (removing self) is always allowed for non-owners;
     *   - managers can also kick regular members;
     *   - admins can kick regular members too but not other admins;
     *   - the owner has the right to kick anyone including admins.
     */
    fun canRemove(participant: ConversationParticipantDto): Boolean {
        if (participant.isOwner) return false
        if (participant.userId == currentUserId) return true
        if (!canManage) return false
        if (isOwner) return true
        // Example: an admin viewing another admin passes the owner and self checks, has canManage,
        // is not the owner, and so gets !isAdmin, which is false.
        return !participant.isAdmin
    }

    /**
     * Owners must hand ownership off before they can leave while other
     * members remain.
     */
    val mustTransferOwnershipBeforeLeaving: Boolean
        get() = isOwner && _conversation.value.participants.size > 1

    val inviteUrl: String?
        get() = _inviteCode.value?.let { "https://web.app.example/join/$it" }

    // ---------- Sync ----------

    fun start() {
        // The conversation id is read at each event rather than once, so the filter matches
        // whatever is stored at that moment.
        scope.launch {
            socketClient.events.collect { event ->
                when {
                    event is SocketEvent.ParticipantsUpdated &&
                        event.payload.conversationId == _conversation.value.id -> {
                        // The payload's list replaces the whole participant list, so members
                        // missing from it drop out and role flags are taken as sent.
                        applyConversationPatch { it.copy(participants = event.payload.participants) }
                    }
                    event is SocketEvent.ConversationInfoUpdated &&
                        event.payload.conversationId == _conversation.value.id -> {
                        // Only name, description and avatar are overwritten; participants and all
                        // other fields keep their current values.
                        applyConversationPatch {
                            it.copy(
                                name = event.payload.name,
                                description = event.payload.description,
                                avatarUrl = event.payload.avatarUrl,
                            )
                        }
                    }
                    else -> Unit
                }
            }
        }
    }

    fun stop() {
        scope.cancel()
    }

    private fun applyConversationPatch(transform: (ConversationDto) -> ConversationDto) {
        // update applies the transform atomically against the current value, so a patch is not
        // lost to a concurrent write.
        _conversation.update(transform)
        onConversationUpdated(_conversation.value)
    }

    /**
     * Replaces the conversation wholesale with the server's copy, overwriting any socket patch
     * applied in between.
     */
    private fun applyConversation(dto: ConversationDto) {
        _conversation.value = dto
        onConversationUpdated(dto)
    }

    // ---------- Invite ----------

    suspend fun loadInviteCode() {
        // Non-managers never fetch, and a cached code is reused; regenerateInviteCode skips both
        // checks and always overwrites.
        if (!canManage || _inviteCode.value != null) return
        perform {
            _inviteCode.value = apiCall {
                conversationsApi.inviteCode(_conversation.value.id)
            }.code
        }
    }

    suspend fun regenerateInviteCode() {
        perform {
            _inviteCode.value = apiCall {
                conversationsApi.regenerateInviteCode(_conversation.value.id)
            }.code
        }
    }

    // ---------- Mutations ----------

    suspend fun rename(name: String) {
        val trimmed = name.trim()
        // Blank or unchanged names send nothing. Example: with the current name "Team", the input
        // "  Team " trims to "Team" and returns early.
        if (trimmed.isEmpty() || trimmed == _conversation.value.name) return
        perform {
            val dto = apiCall {
                conversationsApi.updateGroupInfo(
                    _conversation.value.id,
                    UpdateGroupInfoRequestDto(name = trimmed),
                )
            }.conversation
            applyConversation(dto)
        }
    }

    suspend fun updateDescription(text: String) {
        val trimmed = text.trim()
        // A null description counts as empty, so a blank input on an unset description sends
        // nothing. Unlike rename, an empty result is still sent when a description exists, which
        // clears it.
        if (trimmed == (_conversation.value.description ?: "")) return
        perform {
            val dto = apiCall {
                conversationsApi.updateGroupInfo(
                    _conversation.value.id,
                    UpdateGroupInfoRequestDto(description = trimmed),
                )
            }.conversation
            applyConversation(dto)
        }
    }

    suspend fun updateAvatar(url: String) {
        perform {
            val dto = apiCall {
                conversationsApi.updateGroupInfo(
                    _conversation.value.id,
                    UpdateGroupInfoRequestDto(avatarUrl = url),
                )
            }.conversation
            applyConversation(dto)
        }
    }

    suspend fun addMembers(userIds: List<String>) {
        if (userIds.isEmpty()) return
        perform {
            val conversationId = _conversation.value.id
            val dto = apiCall {
                conversationsApi.addParticipants(
                    conversationId,
                    AddParticipantsRequestDto(userIds = userIds),
                )
            }.conversation
            applyConversation(dto)
            // Register every new member in the local conversation key store.
            for (newUserId in userIds) {
                // Runs only after the server accepted the add; if apiCall throws, nothing is
                // registered. If addMember throws partway, the new conversation is already
                // applied, the remaining ids are skipped, and the error goes to errorMessage.
                conversationKeyStore.addMember(
                    conversationId = conversationId,
                    userId = currentUserId,
                    newMemberUserId = newUserId,
                )
            }
        }
    }

    suspend fun remove(participant: ConversationParticipantDto) {
        perform {
            val dto = apiCall {
                conversationsApi.removeParticipant(_conversation.value.id, participant.userId)
            }.conversation
            // When the response carries no conversation, the stored copy is left unchanged.
            if (dto != null) applyConversation(dto)
        }
    }

    /** Leaves the conversation as the current user. */
    suspend fun leave(): Boolean {
        val result = perform {
            apiCall {
                conversationsApi.removeParticipant(_conversation.value.id, currentUserId)
            }
        }
        // Because T is non-null, perform returns null only on failure, so true means the call
        // returned without throwing. The stored conversation is not touched here or in
        // deleteForEveryone.
        return result != null
    }

    suspend fun setAdmin(participant: ConversationParticipantDto, isAdmin: Boolean) {
        perform {
            val dto = apiCall {
                conversationsApi.setAdmin(
                    _conversation.value.id,
                    SetAdminRequestDto(userId = participant.userId, isAdmin = isAdmin),
                )
            }.conversation
            applyConversation(dto)
        }
    }

    suspend fun transferOwnership(participant: ConversationParticipantDto) {
        perform {
            val dto = apiCall {
                conversationsApi.transferOwnership(
                    _conversation.value.id,
                    TransferOwnershipRequestDto(userId = participant.userId),
                )
            }.conversation
            applyConversation(dto)
        }
    }

    suspend fun deleteForEveryone(): Boolean {
        val result = perform {
            apiCall {
                conversationsApi.delete(
                    _conversation.value.id,
                    DeleteConversationRequestDto(forEveryone = true),
                )
            }
        }
        return result != null
    }

    // ---------- Internals ----------

    private suspend fun <T : Any> perform(block: suspend () -> T): T? {
        _isBusy.value = true
        // Clearing the old error first means errorMessage reflects only the latest action.
        _errorMessage.value = null
        return try {
            block()
        } catch (e: Exception) {
            // The exception's message may itself be null, so a failure can leave errorMessage null
            // even though the result is null.
            _errorMessage.value = e.message
            null
        } finally {
            // Runs on success and on failure, so an exception never leaves the busy flag set.
            _isBusy.value = false
        }
    }
}
