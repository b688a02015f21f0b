package com.ixronex.oriko.contacts

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.core.content.ContextCompat
import com.ixronex.oriko.network.ContactLookupRequestDto
import com.ixronex.oriko.network.ContactMatchDto
import com.ixronex.oriko.network.UsersApi
import com.ixronex.oriko.network.apiCall
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Phone contacts → @oriko users. Reads the phone-book, normalizes
 * numbers to a comparable key and asks the server which of them are already on @oriko.
 */
object DeviceContacts {

    /** Canonicalizes to the last 10 digits (drops country code / formatting). */
    fun normalizePhone(raw: String): String = raw.filter(Char::isDigit).takeLast(10)

    /**
     * Returns raw NUMBER strings; rows with a null number are skipped, and a null cursor gives an
     * empty list.
     */
    private fun readPhones(context: Context): List<String> {
        val out = mutableListOf<String>()
        context.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(ContactsContract.CommonDataKinds.Phone.NUMBER),
            null, null, null,
        )?.use { cursor ->
            val col = cursor.getColumnIndexOrThrow(ContactsContract.CommonDataKinds.Phone.NUMBER)
            while (cursor.moveToNext()) cursor.getString(col)?.let(out::add)
        }
        return out
    }

    /** The device's own contact numbers, normalized; empty if READ_CONTACTS is not granted. */
    suspend fun myContactPhones(context: Context): List<String> {
        val granted = ContextCompat.checkSelfPermission(
            context, Manifest.permission.READ_CONTACTS,
        ) == PackageManager.PERMISSION_GRANTED
        if (!granted) return emptyList()
        return withContext(Dispatchers.IO) {
            // Keeps only numbers with at least 10 digits, deduplicated after normalizing: "+1
            // (555) 123-4567" becomes "5551234567".
            readPhones(context).map(::normalizePhone).filter { it.length == 10 }.distinct()
        }
    }

    /**
     * Returns the contacts that are already on @oriko (excluding the caller). Requires READ_CONTACTS.
     */
    suspend fun findAppContacts(
        context: Context,
        usersApi: UsersApi,
        currentUserId: String,
    ): List<ContactMatchDto> {
        // Unlike myContactPhones, this does not check the permission, so the caller must hold
        // READ_CONTACTS.
        val phones = withContext(Dispatchers.IO) {
            readPhones(context).map(::normalizePhone).filter { it.length == 10 }.distinct()
        }
        // Skips the network call when no usable numbers remain.
        if (phones.isEmpty()) return emptyList()

        val resp = apiCall { usersApi.lookupContacts(ContactLookupRequestDto(phones)) }
        // Drops the caller's own account if it is among the matches.
        return resp.matches.filter { it.id != currentUserId }
    }
}
