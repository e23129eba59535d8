/*
 * Registers an in-memory "AndroidKeyStore" provider so the app's keystore and AES key generator
 * calls run under Robolectric; engineLoad and engineStore do nothing.
 */
package net.lormeza.studieren.stubs

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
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
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * "AndroidKeyStore" that keeps AES keys in memory under their alias. [invalidateKeys] makes every
 * kept key throw KeyPermanentlyInvalidatedException when a cipher is set up with it, as the device
 * does after a new biometric enrollment. Providers are JVM-wide: [install] and [remove] per test.
 */
object AndroidKeyStoreStandIn : Provider("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore") {
    private val storedKeys = Collections.synchronizedMap(mutableMapOf<String, StoredKey>())

    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", AesGenerator::class.java.name)
    }

    fun install() {
        Security.addProvider(this)
    }

    fun remove() {
        Security.removeProvider(name)
        storedKeys.clear()
    }

    fun invalidateKeys() {
        storedKeys.values.forEach { it.invalidated = true }
    }

    class StoredKey(private val bytes: ByteArray) : SecretKey {
        @Volatile var invalidated = false
        override fun getAlgorithm() = "AES"
        override fun getFormat() = "RAW"
        /**
         * Gives the raw key bytes, unlike the Android Keystore, whose secret keys give null
         * because their material stays in the keystore.
         */
        override fun getEncoded(): ByteArray =
            if (invalidated) throw KeyPermanentlyInvalidatedException() else bytes.clone()
    }

    class AesGenerator : KeyGeneratorSpi() {
        private var alias: String? = null
        override fun engineInit(random: SecureRandom?) {}
        override fun engineInit(keysize: Int, random: SecureRandom?) {}
        /**
         * Keeps only the alias; this stub enforces no other setting of the spec, unlike the
         * Android Keystore.
         */
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as KeyGenParameterSpec).keystoreAlias
        }

        override fun engineGenerateKey(): SecretKey {
            val key = StoredKey(ByteArray(32).also { SecureRandom().nextBytes(it) })
            alias?.let { storedKeys[it] = key }
            return key
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = storedKeys[alias]
        override fun engineGetEntry(alias: String, protection: KeyStore.ProtectionParameter?) =
            storedKeys[alias]?.let { KeyStore.SecretKeyEntry(it) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date? = null
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<Certificate>?) {
            storedKeys[alias] = StoredKey(key.encoded)
        }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<Certificate>?) {
            storedKeys[alias] = StoredKey(key)
        }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) {
            storedKeys.remove(alias)
        }
        override fun engineAliases() = Collections.enumeration(storedKeys.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in storedKeys
        override fun engineSize() = storedKeys.size
        override fun engineIsKeyEntry(alias: String) = alias in storedKeys
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }
}
