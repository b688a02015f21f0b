/*
 * Keeps small secrets and per-user values in one encrypted preferences file, backed by a master
 * key that is created or loaded when init is first called. Every accessor reads or writes the
 * shared prefs field, so init must run before anything else. The typed setValue and getValue
 * helpers turn any serializable value into a JSON string and back, then use the plain string
 * methods. Key holds the fixed key names and builds per-user names by appending the user id.
 */
package com.ixronex.oriko.storage

import android.content.Context
import android.content.SharedPreferences
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.ixronex.oriko.network.JsonConfig
import kotlinx.serialization.serializer

/**
 * Тонкая обёртка над шифрованным SharedPreferences.
 */
object SecureStore {
    private const val FILE_NAME = "oriko_secure_store"

    /**
     * Any access before init throws UninitializedPropertyAccessException.
     */
    private lateinit var prefs: SharedPreferences

    fun init(context: Context) {
        // Later calls return at once and keep the first instance.
        if (::prefs.isInitialized) return
        val masterKey = MasterKey.Builder(context.applicationContext)
            .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
            .build()
        // AES256_SIV encrypts key names deterministically, so the same name always maps to the
        // same stored entry and can be looked up again.
        prefs = EncryptedSharedPreferences.create(
            context.applicationContext,
            FILE_NAME,
            masterKey,
            EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
            EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
        )
    }

    fun setString(key: String, value: String) {
        // apply writes to disk in the background and reports no failure.
        prefs.edit().putString(key, value).apply()
    }

    /** Записывает несколько значений одной операцией. */
    fun setStrings(vararg pairs: Pair<String, String>) {
        // All puts go into one editor and are saved by a single apply.
        prefs.edit().apply { pairs.forEach { (key, value) -> putString(key, value) } }.apply()
    }

    fun getString(key: String): String? = prefs.getString(key, null)

    fun remove(key: String) {
        prefs.edit().remove(key).apply()
    }

    /** Хранит любое @Serializable-значение как JSON-строку под [key]. */
    inline fun <reified T : Any> setValue(key: String, value: T) {
        val json = JsonConfig.json
        // The serializer comes from the reified T and is looked up through the module, so
        // contextual serializers are used too.
        setString(key, json.encodeToString(json.serializersModule.serializer<T>(), value))
    }

    /** Восстанавливает значение, записанное через [setValue]; null, если под ключом пусто. */
    inline fun <reified T : Any> getValue(key: String): T? =
        getString(key)?.let {
            val json = JsonConfig.json
            // Malformed or mismatched JSON throws here instead of returning null.
            json.decodeFromString(json.serializersModule.serializer<T>(), it)
        }

    object Key {
        const val AUTH_ACCESS_TOKEN = "auth_access_token"
        const val AUTH_REFRESH_TOKEN = "auth_refresh_token"
        const val AUTH_CURRENT_USER = "auth_current_user"

        /**
         * Each user id gets its own entry, so the secrets of different users never overwrite each
         * other.
         */
        fun identitySecret(userId: String) = "e2e_identity_secret_$userId"

        fun conversationKeys(userId: String) = "e2e_conv_keys_$userId"
    }
}
