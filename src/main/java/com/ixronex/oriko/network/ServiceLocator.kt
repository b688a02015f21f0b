/*
 * Builds the app's shared network, storage, auth and crypto objects once and exposes them as
 * read-only properties. `init` must run before any property is read, and its steps follow the
 * dependency order. The cache database feeds the chat and pending-message stores. A bare refresh
 * client feeds `AuthTokenStore`. That store then backs the authenticated HTTP client behind every
 * API interface, and the APIs in turn feed the key stores, `Session`, `SocketClient` and
 * `MessageCrypto`.
 */
package com.ixronex.oriko.network

import android.content.Context
import androidx.room.Room
import com.ixronex.oriko.auth.AuthTokenStore
import com.ixronex.oriko.auth.Session
import com.ixronex.oriko.crypto.ConversationKeyStore
import com.ixronex.oriko.crypto.IdentityBootstrap
import com.ixronex.oriko.crypto.IdentityKeyStore
import com.ixronex.oriko.crypto.MessageCrypto
import com.ixronex.oriko.realtime.SocketClient
import com.ixronex.oriko.storage.SecureStore
import com.ixronex.oriko.storage.cache.ChatCacheStore
import com.ixronex.oriko.storage.cache.OrikoDatabase
import com.ixronex.oriko.storage.cache.PendingMessageStore
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ServiceLocator {
    /**
     * Guards `init` so that later calls return at once and keep the objects built from the first
     * `Context`.
     */
    private var initialized = false

    /**
     * Every `lateinit` property here can be read anywhere but is assigned only inside `init`.
     * Reading one before `init` throws `UninitializedPropertyAccessException`.
     */
    lateinit var authTokenStore: AuthTokenStore
        private set
    lateinit var authApi: AuthApi
        private set
    lateinit var usersApi: UsersApi
        private set
    lateinit var cryptoApi: CryptoApi
        private set
    lateinit var conversationsApi: ConversationsApi
        private set
    lateinit var requestsApi: RequestsApi
        private set
    lateinit var uploadsApi: UploadsApi
        private set
    lateinit var feedApi: FeedApi
        private set
    lateinit var profilesApi: ProfilesApi
        private set
    lateinit var notificationsApi: NotificationsApi
        private set
    lateinit var invitationsApi: InvitationsApi
        private set
    lateinit var devicesApi: DevicesApi
        private set
    lateinit var blockApi: BlockApi
        private set
    lateinit var reportApi: ReportApi
        private set
    lateinit var conversationKeyStore: ConversationKeyStore
        private set
    lateinit var session: Session
        private set
    lateinit var socketClient: SocketClient
        private set
    lateinit var chatCacheStore: ChatCacheStore
        private set
    lateinit var pendingMessageStore: PendingMessageStore
        private set
    lateinit var messageCrypto: MessageCrypto
        private set

    fun init(context: Context) {
        if (initialized) return
        // The flag is set before any object is built, so a call that fails partway is not repeated
        // by a later call.
        initialized = true

        SecureStore.init(context)

        // Persistent caches backed by a Room database; the schema is
        // dropped and recreated when a migration is missing.
        val db = Room.databaseBuilder(
            context.applicationContext, OrikoDatabase::class.java, "oriko_cache.db"
        ).fallbackToDestructiveMigration().build()
        // Both stores take their DAOs from the same database instance.
        chatCacheStore = ChatCacheStore(db.chatCacheDao())
        pendingMessageStore = PendingMessageStore(db.pendingMessageDao())

        // Retrofit needs a base URL ending in a slash so relative paths resolve under it. For
        // example, base `B` and prefix `/p` give `B/p/`, and the path `uploads` becomes
        // `B/p/uploads`.
        val baseUrl = "${AppConfig.apiBaseUrl}${AppConfig.apiPrefix}/"
        val contentType = "application/json".toMediaType()

        // The refresh calls use a plain client with no interceptor or authenticator. A rejected
        // refresh is therefore never itself refreshed or retried.
        val refreshApi = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(OkHttpClient.Builder().build())
            .addConverterFactory(JsonConfig.json.asConverterFactory(contentType))
            .build()
            .create(RefreshApi::class.java)

        // The token store must exist before the authenticated client, because both the interceptor
        // and the authenticator below read it.
        authTokenStore = AuthTokenStore(refreshApi)

        // Each request passes through `AuthInterceptor`. When a response comes back 401, OkHttp
        // asks `TokenAuthenticator` for a retried request.
        val okHttp = OkHttpClient.Builder()
            .addInterceptor(AuthInterceptor(authTokenStore))
            .authenticator(TokenAuthenticator(authTokenStore))
            .build()

        // A single Retrofit instance, and so one client and one JSON converter, serves all the API
        // interfaces created below.
        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(okHttp)
            .addConverterFactory(JsonConfig.json.asConverterFactory(contentType))
            .build()

        authApi = retrofit.create(AuthApi::class.java)
        usersApi = retrofit.create(UsersApi::class.java)
        cryptoApi = retrofit.create(CryptoApi::class.java)
        conversationsApi = retrofit.create(ConversationsApi::class.java)
        requestsApi = retrofit.create(RequestsApi::class.java)
        uploadsApi = retrofit.create(UploadsApi::class.java)
        feedApi = retrofit.create(FeedApi::class.java)
        profilesApi = retrofit.create(ProfilesApi::class.java)
        notificationsApi = retrofit.create(NotificationsApi::class.java)
        invitationsApi = retrofit.create(InvitationsApi::class.java)
        devicesApi = retrofit.create(DevicesApi::class.java)
        blockApi = retrofit.create(BlockApi::class.java)
        reportApi = retrofit.create(ReportApi::class.java)

        // One `IdentityKeyStore` instance is shared by the conversation key store, the bootstrap
        // and the session. This is why it is built after `usersApi` and before them.
        val identityKeyStore = IdentityKeyStore(usersApi)
        conversationKeyStore = ConversationKeyStore(cryptoApi, usersApi, identityKeyStore)
        val identityBootstrap = IdentityBootstrap(cryptoApi, identityKeyStore, conversationKeyStore)
        session = Session(authApi, authTokenStore, identityBootstrap, identityKeyStore, chatCacheStore, pendingMessageStore)
        // The socket client uses the same token store as the HTTP client.
        socketClient = SocketClient(authTokenStore)
        messageCrypto = MessageCrypto(conversationKeyStore)
    }
}
