/*
 * Hands the multipart part as given to the uploads API and returns its response.
 */
package com.ixronex.oriko.ui.chats

import com.ixronex.oriko.network.ServiceLocator
import com.ixronex.oriko.network.dto.UploadResponseDto

import okhttp3.MultipartBody

/**
 * Uploads the group image part.
 */
internal suspend fun uploadImage(part: MultipartBody.Part): UploadResponseDto {
    val api = ServiceLocator.uploadsApi
    return api.upload(part)
}
