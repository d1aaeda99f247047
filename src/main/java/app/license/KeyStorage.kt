package app.license

import android.content.Context
import android.content.SharedPreferences
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.SecureRandom
import java.security.Security
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * One encrypted string in private preferences: "value" holds Base64 (NO_WRAP) of the 12-byte
 * GCM IV followed by the AES/GCM ciphertext. [secure] picks which of the two stores is meant.
 */
class KeyStorage(context: Context, secure: Boolean) {
    val prefs: SharedPreferences

    init {
        val app = context.applicationContext ?: context
        appContext = app
        prefs = app.getSharedPreferences(if (secure) "bim_license_secure" else "bim_license_store", Context.MODE_PRIVATE)
    }

    /** The decrypted value, or null when nothing is stored or it no longer decrypts. */
    fun read(): String? {
        val stored = prefs.getString("value", null) ?: return null
        return try {
            val data = Base64.decode(stored, Base64.NO_WRAP)
            require(data.size > IV_SIZE)
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, getOrCreateKey(), GCMParameterSpec(128, data, 0, IV_SIZE))
            String(cipher.doFinal(data, IV_SIZE, data.size - IV_SIZE), Charsets.UTF_8)
        } catch (e: Exception) {
            null
        }
    }

    fun write(value: String) {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.ENCRYPT_MODE, getOrCreateKey())
        val encrypted = cipher.doFinal(value.toByteArray(Charsets.UTF_8))
        check(prefs.edit().putString("value", Base64.encodeToString(cipher.iv + encrypted, Base64.NO_WRAP)).commit()) {
            "Не удалось сохранить лицензию на устройстве."
        }
    }

    fun clear() {
        prefs.edit().remove("value").commit()
    }

    companion object {
        private const val ALIAS = "bim-license-storage-v2"
        private const val TRANSFORMATION = "AES/GCM/NoPadding"
        private const val IV_SIZE = 12
        private val lock = Any()

        /** Set by every constructor; only the fallback key below needs it. */
        @Volatile
        private var appContext: Context? = null

        /** The AES key of both stores: a non-exportable AES-256 GCM key in AndroidKeyStore. */
        @JvmStatic
        fun getOrCreateKey(): SecretKey = synchronized(lock) {
            if (Security.getProvider("AndroidKeyStore") == null) return localKey()
            val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
            (keyStore.getKey(ALIAS, null) as? SecretKey)?.let { return it }
            val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            generator.init(
                KeyGenParameterSpec.Builder(ALIAS, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .setKeySize(256)
                    .build(),
            )
            generator.generateKey()
        }

        /**
         * Fallback for hosts without the AndroidKeyStore provider (a plain JVM such as
         * Robolectric): an app-local random AES-256 key kept in the app's private preferences.
         * The values are still AES/GCM-encrypted the same way; on a device this is never used.
         */
        private fun localKey(): SecretKey {
            val context = checkNotNull(appContext) { "KeyStorage is not initialised" }
            val prefs = context.getSharedPreferences("bim_license_local_key", Context.MODE_PRIVATE)
            prefs.getString("aes", null)
                ?.let { Base64.decode(it, Base64.NO_WRAP) }
                ?.takeIf { it.size == 32 }
                ?.let { return SecretKeySpec(it, "AES") }
            val bytes = ByteArray(32).also { SecureRandom().nextBytes(it) }
            check(prefs.edit().putString("aes", Base64.encodeToString(bytes, Base64.NO_WRAP)).commit())
            return SecretKeySpec(bytes, "AES")
        }
    }
}
