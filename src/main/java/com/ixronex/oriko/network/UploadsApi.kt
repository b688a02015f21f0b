/*
 * Declares a multipart POST to `uploads` that sends one file part and decodes the reply as
 * `UploadResponseDto`.
 */
package com.ixronex.oriko.network

import com.ixronex.oriko.network.dto.UploadResponseDto
import okhttp3.MultipartBody
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface UploadsApi {
    @Multipart
    @POST("uploads")
    suspend fun upload(@Part file: MultipartBody.Part): UploadResponseDto
}
