package com.ixronex.oriko.ui.feed

import androidx.compose.runtime.MutableState

import com.ixronex.oriko.network.dto.PublicProfileDto

public suspend fun createProfileSubmit(
    controller: CreatePostController,
    onCreated: (PublicProfileDto) -> Unit,
    isCreating: MutableState<Boolean>,
    errorMessage: MutableState<String?>,
    displayName: MutableState<String>,
    bio: MutableState<String>,
): Unit {
    isCreating.value = true
    // Clears any error left from an earlier attempt before the new request starts.
    errorMessage.value = null
    try {
        try {
            val profile = controller.createProfile(
                displayName.value,
                bio.value,
            )
            // onCreated sits inside the try, so an exception it throws is also shown as an error
            // message.
            onCreated(profile)
        } catch (e: Exception) {
            errorMessage.value = e.message
        }
    } finally {
        // The finally block resets the busy flag whether the request succeeds, fails or throws.
        isCreating.value = false
    }
}
