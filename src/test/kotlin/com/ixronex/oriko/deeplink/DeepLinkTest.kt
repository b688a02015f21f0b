/*
 * Checks that DeepLink.parse maps each supported custom-scheme and web link form to its typed
 * target, and returns null for anything else.
 */
package com.ixronex.oriko.deeplink

import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkTest {
    private fun parse(link: String) = DeepLink.parse(Uri.parse(link))

    @Test
    fun acceptsEachLinkForm() {
        assertEquals(DeepLink.JoinGroup("ab12cd"), parse("oriko://join/ab12cd"))
        assertEquals(DeepLink.Profile("alice"), parse("oriko://profile/alice"))
        assertEquals(DeepLink.Post("p1"), parse("https://web.app.example/p/p1"))
        assertEquals(DeepLink.ResetPassword("tok"), parse("https://web.app.example/reset/tok"))
    }

    @Test
    fun rejectsOtherHostsSchemesTypesAndMissingIds() {
        // Null is expected for a foreign host, plain http, an unknown path type and a join link
        // without an id.
        assertNull(parse("https://evil.example/join/ab12cd"))
        assertNull(parse("http://web.app.example/join/ab12cd"))
        assertNull(parse("oriko://chat/c1"))
        assertNull(parse("oriko://join"))
    }
}
