// Stand-in for the device's AndroidKeyStore provider, which Robolectric does not have (it lives in
// the Android system, backed by the phone's secure hardware). A java.security.Provider registered
// under the same name that offers the two services security/DeviceCredentialVault.kt uses: the
// "AndroidKeyStore" KeyStore (secret keys by alias, held in this process) and its AES KeyGenerator,
// which stores each key it generates under the KeyGenParameterSpec's alias, as the device does.
// Installed with one call, AndroidKeyStoreStandIn.install(), where the host is set up.
package com.example.standin

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

class AndroidKeyStoreStandIn : Provider(NAME, "1.0", "Stand-in for the device's AndroidKeyStore") {
    init {
        put("KeyStore.$NAME", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    /** The keystore's entries: one process-wide set of keys, as on a device. */
    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = created[alias]
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) {
            require(key is SecretKey) { "Only secret keys are kept here." }
            keys[alias] = key
            created[alias] = Date()
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException("Only secret keys are kept here.")
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) =
            throw UnsupportedOperationException("Only secret keys are kept here.")
        override fun engineDeleteEntry(alias: String) {
            keys.remove(alias)
            created.remove(alias)
        }
        override fun engineAliases(): Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String): Boolean = keys.containsKey(alias)
        override fun engineSize(): Int = keys.size
        override fun engineIsKeyEntry(alias: String): Boolean = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String): Boolean = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw UnsupportedOperationException("The AndroidKeyStore is not written to a stream.")
        override fun engineLoad(stream: InputStream?, password: CharArray?) {
            require(stream == null) { "The AndroidKeyStore is loaded with null." }
        }
    }

    /** Generates an AES key of the spec's size and keeps it in the keystore under the spec's alias. */
    class AesGenerator : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom) =
            throw IllegalStateException("An AndroidKeyStore key needs a KeyGenParameterSpec.")

        override fun engineInit(params: AlgorithmParameterSpec, random: SecureRandom?) {
            require(params is KeyGenParameterSpec) { "An AndroidKeyStore key needs a KeyGenParameterSpec." }
            val size = if (params.keySize == -1) 256 else params.keySize
            require(size == 128 || size == 192 || size == 256) { "Unsupported AES key size: $size" }
            spec = params
            if (random != null) this.random = random
        }

        override fun engineInit(keysize: Int, random: SecureRandom) =
            throw IllegalStateException("An AndroidKeyStore key needs a KeyGenParameterSpec.")

        override fun engineGenerateKey(): SecretKey {
            val spec = checkNotNull(spec) { "KeyGenerator is not initialised." }
            val size = if (spec.keySize == -1) 256 else spec.keySize
            val key = SecretKeySpec(ByteArray(size / 8).also(random::nextBytes), "AES")
            keys[spec.keystoreAlias] = key
            created[spec.keystoreAlias] = Date()
            return key
        }
    }

    companion object {
        const val NAME = "AndroidKeyStore"
        private val keys = ConcurrentHashMap<String, SecretKey>()
        private val created = ConcurrentHashMap<String, Date>()

        /**
         * Registers the stand-in under "AndroidKeyStore". A provider left by an earlier Robolectric
         * sandbox (another class loader) is replaced, so its android classes match this one's.
         */
        @JvmStatic
        fun install() {
            val present = Security.getProvider(NAME)
            if (present != null && present.javaClass == AndroidKeyStoreStandIn::class.java) return
            if (present != null) Security.removeProvider(NAME)
            Security.addProvider(AndroidKeyStoreStandIn())
        }
    }
}
