package com.ixronex.oriko.crypto

import android.util.Base64

/** Base64 without line wraps. */
internal fun ByteArray.toBase64(): String = Base64.encodeToString(this, Base64.NO_WRAP)

/**
 * Decodes with the same NO_WRAP flag toBase64 encodes with.
 */
internal fun String.fromBase64(): ByteArray = Base64.decode(this, Base64.NO_WRAP)
