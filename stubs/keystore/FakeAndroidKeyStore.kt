// Stand-in for the device's "AndroidKeyStore" JCA provider, which Robolectric lacks and
// SecureStore (EncryptedSharedPreferences) needs: an in-memory secret-key store, and AES keys made
// by the JVM's own provider and kept under the alias of their KeyGenParameterSpec.
package com.ixronex.oriko.stubs

import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStore
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.KeyGenerator
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

object FakeAndroidKeyStore {
    private val keys = ConcurrentHashMap<String, Key>()

    /** Adds the provider once per JVM; it is installed outside Robolectric's sandbox, so the
     *  spec is read by reflection rather than as the sandbox's KeyGenParameterSpec class. */
    fun install() {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(FakeProvider())
    }

    class FakeProvider : Provider("AndroidKeyStore", "1.0", "in-memory AndroidKeyStore for the JVM") {
        init {
            put("KeyStore.AndroidKeyStore", FakeKeyStoreSpi::class.java.name)
            put("KeyGenerator.AES", FakeAesKeyGeneratorSpi::class.java.name)
        }
    }

    class FakeKeyStoreSpi : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        /**
         * Gives the time of the call rather than when the key was made, unlike the real keystore,
         * which reports the entry's creation date.
         */
        override fun engineGetCreationDate(alias: String): Date? = if (keys.containsKey(alias)) Date() else null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineLoad(param: KeyStore.LoadStoreParameter?) {}
    }

    class FakeAesKeyGeneratorSpi : KeyGeneratorSpi() {
        private val delegate: KeyGenerator = KeyGenerator.getInstance("AES", "SunJCE")
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) = delegate.init(256, random ?: SecureRandom())
        override fun engineInit(keysize: Int, random: SecureRandom?) = delegate.init(keysize, random ?: SecureRandom())
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            val spec = requireNotNull(params)
            // Only the alias and key size are read, so the purposes, block modes and padding in
            // the spec are ignored; the real keystore enforces them on each use.
            alias = spec.javaClass.getMethod("getKeystoreAlias").invoke(spec) as String
            val size = spec.javaClass.getMethod("getKeySize").invoke(spec) as Int
            delegate.init(if (size > 0) size else 256, random ?: SecureRandom())
        }
        /**
         * The result is a plain SunJCE key whose bytes can be read, whereas real keystore keys
         * never expose their material.
         */
        override fun engineGenerateKey(): SecretKey = delegate.generateKey().also { k -> alias?.let { keys[it] = k } }
    }
}
