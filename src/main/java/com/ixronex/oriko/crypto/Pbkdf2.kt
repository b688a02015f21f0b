/*
 * Derives a key of any requested length from a password and salt with PBKDF2 over HMAC-SHA256.
 * deriveKey keys one Mac with the password's UTF-8 bytes, then asks deriveBlock for each 32-byte
 * block in order, copies them into one buffer and trims it to keyLength. Every block reuses that
 * same Mac, so blocks are computed one after another.
 */
package com.ixronex.oriko.crypto

import java.nio.charset.StandardCharsets
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object Pbkdf2 {

    private const val HASH_LENGTH = 32

    fun deriveKey(
        password: String,
        salt: ByteArray,
        iterations: Int,
        keyLength: Int
    ): ByteArray {
        val passwordBytes = password.toByteArray(StandardCharsets.UTF_8)
        val mac = try {
            Mac.getInstance("HmacSHA256").apply {
                init(SecretKeySpec(passwordBytes, "HmacSHA256"))
            }
        } catch (e: Exception) {
            throw DerivationFailedException(e)
        }

        // Ceiling division: keyLength 40 gives (40 + 31) / 32 = 2 blocks, or 64 bytes trimmed to
        // 40, while keyLength 0 gives no blocks and an empty result.
        val blockCount = (keyLength + HASH_LENGTH - 1) / HASH_LENGTH
        val output = ByteArray(blockCount * HASH_LENGTH)

        for (blockIndex in 1..blockCount) {
            val block = deriveBlock(mac, salt, iterations, blockIndex)
            System.arraycopy(block, 0, output, (blockIndex - 1) * HASH_LENGTH, HASH_LENGTH)
        }

        return output.copyOf(keyLength)
    }

    private fun deriveBlock(
        mac: Mac,
        salt: ByteArray,
        iterations: Int,
        blockIndex: Int
    ): ByteArray {
        // Block index as a big-endian 32-bit integer
        val blockMarker = byteArrayOf(
            (blockIndex ushr 24).toByte(),
            (blockIndex ushr 16).toByte(),
            (blockIndex ushr 8).toByte(),
            blockIndex.toByte()
        )
        // For block 1, the salt is followed by the bytes 00 00 00 01.
        var u = mac.doFinal(salt + blockMarker)
        val t = u.clone()

        // Each round MACs the previous output and XORs it into t; an iterations value of 1 or less
        // runs no extra rounds.
        repeat(iterations - 1) {
            u = mac.doFinal(u)
            for (i in t.indices) {
                t[i] = (t[i].toInt() xor u[i].toInt()).toByte()
            }
        }

        return t
    }

    class DerivationFailedException(cause: Throwable) : Exception("PBKDF2 derivation failed", cause)
}
