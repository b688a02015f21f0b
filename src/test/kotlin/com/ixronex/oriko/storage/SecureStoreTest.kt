/*
 * Checks that SecureStore returns what it stored, while the underlying preferences file holds
 * neither the key name nor the value in plain text. It also checks that remove makes the key read
 * as null.
 */
package com.ixronex.oriko.storage

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
    @Test
    fun roundTripIsEncryptedAtRest() {
        // OrikoApplication has already initialised SecureStore through ServiceLocator.
        SecureStore.setStrings("test_token" to "s3cr3t-value")
        assertEquals("s3cr3t-value", SecureStore.getString("test_token"))
        val raw = ApplicationProvider.getApplicationContext<Context>()
            .getSharedPreferences("oriko_secure_store", Context.MODE_PRIVATE).all.toString()
        // The raw preferences dump must contain neither the key name nor the value.
        assertFalse(raw.contains("s3cr3t-value") || raw.contains("test_token"))
        SecureStore.remove("test_token")
        assertNull(SecureStore.getString("test_token"))
    }
}
