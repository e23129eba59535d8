package net.lormeza.studieren.data

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

/**
 * Local biometric credential cache.  The plaintext password is encrypted with an
 * Android Keystore AES-GCM key that requires user authentication on every use
 * and is invalidated by new biometric enrollment.
 */
object BiometricCredentialStore {
    private const val ANDROID_KEYSTORE = "AndroidKeyStore"
    private const val KEY_ALIAS = "studieren_biometric_password_key"
    private const val TRANSFORMATION = "AES/GCM/NoPadding"
    private const val GCM_TAG_LENGTH_BITS = 128

    /**
     * The Android keystore must be loaded before keys can be read or deleted.
     */
    private fun keyStore(): KeyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }

    /**
     * Reuses the key under KEY_ALIAS so a saved ciphertext stays decryptable. A new key is made
     * only when none exists.
     */
    private fun getOrCreateKey(): SecretKey {
        (keyStore().getKey(KEY_ALIAS, null) as? SecretKey)?.let { return it }

        val keyGen = KeyGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_AES,
            ANDROID_KEYSTORE
        )
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
        )
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true)
            .build()
        keyGen.init(spec)
        return keyGen.generateKey()
    }

    /** Encrypt-mode cipher for saving a new credential.  Requires fresh auth via BiometricPrompt. */
    fun createEncryptCipher(): Cipher =
        Cipher.getInstance(TRANSFORMATION).apply {
            // No IV is passed, so GCM makes a fresh one. encryptAndStore reads it back from
            // cipher.iv.
            init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        }

    /** Decrypt-mode cipher for unlock.  Requires fresh auth via BiometricPrompt. */
    fun createDecryptCipher(secureStore: SecureStore): Cipher? {
        // Null when no IV was stored, meaning no credential is enrolled.
        val iv = secureStore.biometricIv ?: return null
        return Cipher.getInstance(TRANSFORMATION).apply {
            // Needs the IV saved at encryption and the same tag length.
            init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(GCM_TAG_LENGTH_BITS, iv))
        }
    }

    /**
     * Encrypts [password] with an already-authorized biometric cipher, persists
     * the ciphertext and IV in SecureStore.
     */
    fun encryptAndStore(
        secureStore: SecureStore,
        authorizedCipher: Cipher,
        password: String
    ) {
        val ciphertext = authorizedCipher.doFinal(password.toByteArray(Charsets.UTF_8))
        secureStore.biometricCiphertext = Base64.encodeToString(ciphertext, Base64.NO_WRAP)
        // The raw IV is stored beside the Base64 ciphertext. Decryption needs both.
        secureStore.biometricIv = authorizedCipher.iv
    }

    /** Decrypts the stored password using an already-authorized biometric cipher. */
    fun decrypt(secureStore: SecureStore, authorizedCipher: Cipher): String {
        val ciphertext = Base64.decode(secureStore.biometricCiphertext, Base64.NO_WRAP)
        // Throws if the ciphertext or IV was altered, because GCM checks the tag.
        val plain = authorizedCipher.doFinal(ciphertext)
        return String(plain, Charsets.UTF_8)
    }

    /**
     * True only when both parts are present. Either one alone cannot decrypt.
     */
    fun hasEnrolledCredential(secureStore: SecureStore): Boolean =
        secureStore.biometricCiphertext != null && secureStore.biometricIv != null

    /** Remove the cached ciphertext, IV, and keystore key; key deletion errors are ignored. */
    fun clearEnrollment(secureStore: SecureStore) {
        // Fields are cleared first, so enrollment reads as absent even if key deletion fails.
        secureStore.biometricCiphertext = null
        secureStore.biometricIv = null
        runCatching { keyStore().deleteEntry(KEY_ALIAS) }
    }

    /** True when [t] is a KeyPermanentlyInvalidatedException. */
    fun isKeyInvalidated(t: Throwable): Boolean =
        t is KeyPermanentlyInvalidatedException
}
