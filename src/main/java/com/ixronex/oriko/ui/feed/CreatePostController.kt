package com.ixronex.oriko.ui.feed

import com.ixronex.oriko.network.FeedApi
import com.ixronex.oriko.network.ProfilesApi
import com.ixronex.oriko.network.UploadsApi
import com.ixronex.oriko.network.apiCall
import com.ixronex.oriko.network.dto.CreatePostMediaDto
import com.ixronex.oriko.network.dto.CreatePostRequestDto
import com.ixronex.oriko.network.dto.CreatePublicProfileRequestDto
import com.ixronex.oriko.network.dto.PostDto
import com.ixronex.oriko.network.dto.PublicProfileDto
import com.ixronex.oriko.ui.chats.AttachmentDraft
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Публикация поста в ленту Oriko:
 *  - поиск и создание собственного профиля;
 *  - загрузка медиа, затем создание поста.
 */
class CreatePostController(
    val feedApi: FeedApi,
    private val profilesApi: ProfilesApi,
    val uploadsApi: UploadsApi,
) {
    /** Свой профиль по username или null, если его нет или запрос не удался. */
    suspend fun resolveOwnProfile(username: String?): PublicProfileDto? {
        // Null or blank username returns null without a request.
        if (username.isNullOrBlank()) return null
        return try {
            apiCall { profilesApi.profile(username) }.profile
        } catch (_: Exception) {
            null
        }
    }

    /** Создаёт профиль Oriko; пустое описание не передаётся. */
    suspend fun createProfile(displayName: String, bio: String?): PublicProfileDto =
        apiCall {
            profilesApi.create(
                CreatePublicProfileRequestDto(displayName, bio?.trim()?.takeIf { it.isNotEmpty() }),
            )
        }.profile

    /**
     * Загружает вложения по одному и публикует пост.
     * Пустой текст и пустой список медиа передаются как null.
     */
    suspend fun publish(
        profileId: String,
        body: String?,
        media: List<AttachmentDraft>,
    ): PostDto {
        // Uploads run one after another in list order, before the post exists, and each index
        // records the item's position in the post.
        val uploaded = media.mapIndexed { index, draft ->
            val part = MultipartBody.Part.createFormData(
                name = "file",
                filename = draft.fileName,
                body = draft.bytes.toRequestBody(draft.mimeType.toMediaTypeOrNull()),
            )
            val response = apiCall { uploadsApi.upload(part) }
            // A draft without known dimensions is sent with width or height 0.
            CreatePostMediaDto(
                response.url,
                draft.width ?: 0,
                draft.height ?: 0,
                response.size,
                index,
            )
        }
        // Trimming first means whitespace-only text is sent as null, like empty text.
        val trimmed = body?.trim()
        return apiCall {
            feedApi.createPost(
                CreatePostRequestDto(
                    profileId,
                    trimmed?.takeIf { it.isNotEmpty() },
                    uploaded.takeIf { it.isNotEmpty() },
                ),
            )
        }.post
    }
}
