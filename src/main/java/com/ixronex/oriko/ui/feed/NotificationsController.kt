/*
 * Holds a notifications list, pending invitations, a loading flag and an error message as state
 * flows a UI can observe, filled by suspend calls to the two APIs. load replaces the list with the
 * first page and stores the paging cursor that loadMore then uses to append older pages. load must
 * run before loadMore, since the cursor starts null. respond removes an answered invitation
 * locally, and failures caught as exceptions set errorMessage.
 */
package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.InvitationsApi
import com.ixronex.oriko.network.NotificationsApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.NotificationDto
import com.ixronex.oriko.network.dto.ProfileInvitationDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Loads the recent activity feed plus pending profile invitations.
 * Loading also marks all notifications as read.
 */
class NotificationsController(
    private val notificationsApi: NotificationsApi,
    private val invitationsApi: InvitationsApi,
) {
    private val _notifications = MutableStateFlow<List<NotificationDto>>(emptyList())
    val notifications: StateFlow<List<NotificationDto>> = _notifications.asStateFlow()

    private val _invitations = MutableStateFlow<List<ProfileInvitationDto>>(emptyList())
    val invitations: StateFlow<List<ProfileInvitationDto>> = _invitations.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * Null before the first load and again once the server returns no further cursor, so loadMore
     * then does nothing.
     */
    private var nextCursor: String? = null

    suspend fun load() {
        // The spinner shows only when the list is empty, so a refresh over existing items stays
        // silent; the finally block always clears it.
        _isLoading.value = _notifications.value.isEmpty()
        _errorMessage.value = null
        try {
            val resp = apiCall { notificationsApi.list(limit = 30) }
            _notifications.value = resp.notifications
            nextCursor = resp.nextCursor
            // Also pull pending invitations so they show in the same screen.
            _invitations.value = try {
                // An invitations failure gives an empty list without setting errorMessage or
                // undoing the notifications already stored.
                apiCall { invitationsApi.list() }.invitations
            } catch (_: Exception) { emptyList() }
            // Mark all read on view.
            try { apiCall { notificationsApi.markAllRead() } } catch (_: Exception) { /* ignore */ }
        } catch (e: Exception) {
            _errorMessage.value = e.message
        } finally {
            _isLoading.value = false
        }
    }

    suspend fun loadMore() {
        val cursor = nextCursor ?: return
        try {
            val resp = apiCall { notificationsApi.list(limit = 30, before = cursor) }
            // Appends the older page after the current items; loadMore neither sets isLoading nor
            // clears a previous errorMessage.
            _notifications.update { it + resp.notifications }
            nextCursor = resp.nextCursor
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }

    suspend fun respond(invitation: ProfileInvitationDto, accept: Boolean) {
        try {
            apiCall { if (accept) invitationsApi.accept(invitation.id) else invitationsApi.decline(invitation.id) }
            // Removal by id happens only after the accept or decline call succeeds, so a failed
            // call leaves the invitation listed.
            _invitations.update { it.filter { inv -> inv.id != invitation.id } }
        } catch (e: Exception) {
            _errorMessage.value = e.message
        }
    }
}
