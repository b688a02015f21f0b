/*
 * Keeps the signed-in user's pending follow requests, with a loading flag and the last error
 * message, as read-only state flows. load looks up the profile id once and caches it, then fetches
 * the list. accept and reject call the API and remove the handled request from the local list.
 */
package com.ixronex.oriko.ui.requests

import com.ixronex.oriko.network.ProfilesApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.FollowRequestDto
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

class FollowRequestsController(
    private val profilesApi: ProfilesApi,
    private val currentUsername: String?,
) {
    private val _requests = MutableStateFlow<List<FollowRequestDto>>(emptyList())
    val requests: StateFlow<List<FollowRequestDto>> = _requests.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    /**
     * This is set after the first successful lookup. It stays null while currentUsername is null,
     * so load then fetches nothing.
     */
    private var profileId: String? = null

    suspend fun load() {
        // The loading flag is raised only when the list is empty, so a refresh keeps the current
        // list visible.
        if (_requests.value.isEmpty()) _isLoading.value = true
        _errorMessage.value = null
        try {
            if (profileId == null && currentUsername != null) {
                profileId = apiCall { profilesApi.profile(currentUsername) }.profile.id
            }
            profileId?.let { id ->
                val response = apiCall { profilesApi.followRequests(id) }
                _requests.value = response.requests
            }
        } catch (error: Exception) {
            // A failure keeps the previous list. If the profile lookup failed, the id stays null
            // and the next load retries it.
            _errorMessage.value = error.message
        } finally {
            _isLoading.value = false
        }
    }

    suspend fun accept(request: FollowRequestDto) {
        _errorMessage.value = null
        try {
            apiCall { profilesApi.acceptFollowRequest(request.id) }
            // The request is removed only after the call returns, so a failed accept keeps it
            // listed. update applies the filter to the latest list.
            _requests.update { current -> current.filter { it.id != request.id } }
        } catch (error: Exception) {
            _errorMessage.value = error.message
        }
    }

    suspend fun reject(request: FollowRequestDto) {
        _errorMessage.value = null
        try {
            apiCall { profilesApi.rejectFollowRequest(request.id) }
            _requests.update { current -> current.filter { it.id != request.id } }
        } catch (error: Exception) {
            _errorMessage.value = error.message
        }
    }
}
