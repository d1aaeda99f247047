/*
 * Runs device-bound licence activation and offline status checks. activate normalises the key and
 * calls signedRequest. That method first posts the request to a challenge endpoint, checks that
 * the server echoes a hash of the request fields, signs the returned nonce with the device's
 * Android Keystore private key, and then posts the real action through sendRequest. The token that
 * comes back is verified against the bundled public key, the device id and the device-key hash.
 * The entered key is stored AES/GCM-encrypted, and the token is cached with a clock checkpoint.
 * getLicenseStatus later re-verifies that cached token at a time resolved from the checkpoint.
 */
package app.license

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Base64
import app.ar.SupportUtils
import app.content.resolveTrustedTime
import app.util.AppHelpers
import com.example.bim_inspector.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.net.URL
import java.security.KeyStore
import java.security.Signature
import java.util.Locale
import java.util.regex.Pattern
import javax.crypto.Cipher
import javax.net.ssl.HttpsURLConnection

/**
 * All stores are built from the application context, so keeping this object does not hold on to a
 * passed Activity.
 */
class LicenseManager(context: Context) {
    internal val context = context.applicationContext
    /**
     * Plain preferences for the notice, last_refresh and trial_ended values, which sit beside the
     * encrypted record.
     */
    internal val prefs = this.context.getSharedPreferences("bim_license", Context.MODE_PRIVATE)
    internal val keyStorage = KeyStorage(this.context, secure = false)
    internal val secureLicenseCache = LicenseStore(this.context, true)
    /**
     * Supplies the device public key proof and the alias of the matching Keystore private key used
     * for signing.
     */
    internal val deviceKeyStore = DeviceProofKeys(this.context)

    /**
     * Throws on a signature-check message, a malformed key, a server or network failure, or an
     * inactive token; nothing is written until the token verifies.
     */
    fun activate(enteredKey: String, seatIdentifier: String): LicenseState {
        AppHelpers.getSignatureCheckMessage(context)?.let { error(it) }
        // The key is uppercased before matching, so a lowercase entry such as " bim1-0a…" still
        // passes.
        val key = enteredKey.trim().uppercase(Locale.ROOT)
        require(Pattern.compile("BIM1-[A-F0-9]{8}-[A-F0-9]{8}-[A-F0-9]{8}-[A-F0-9]{8}").matcher(key).matches()) {
            "Проверьте ключ: он должен начинаться с BIM1-"
        }
        // The seat gets the same normalisation, and signedRequest later rejects seats over 32
        // characters.
        val seat = seatIdentifier.trim().uppercase(Locale.ROOT)
        val token = signedRequest("activate", key, seat).getString("token")
        val trustedNow = System.currentTimeMillis() / 1000
        // The hash of the decoded device proof binds the token to this device key; it is null when
        // no proof exists yet.
        val localState = AppHelpers.verifyLicenseToken(
            token,
            readPublicKeyResource(),
            computeDeviceId(),
            trustedNow,
            deviceKeyStore.getDeviceProof(false)?.decodeChecked()?.sha256Base64Url(),
        )
        require(localState.active) { localState.describeAccess }
        // cipher.iv is read after init, so the stored IV is the one generated for this encryption.
        val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(Cipher.ENCRYPT_MODE, KeyStorage.getOrCreateKey())
        }
        val encrypted = cipher.doFinal(key.toByteArray(Charsets.UTF_8))
        // The stored value is the IV followed by the ciphertext.
        check(keyStorage.prefs.edit().putString("value", Base64.encodeToString(cipher.iv.plus(encrypted), Base64.NO_WRAP)).commit()) {
            "Не удалось сохранить лицензию на устройстве."
        }
        // The checkpoint takes the later of the clock and the token's issue time; for example,
        // now=1000 and issuedAt=1200 gives 1200. Elapsed realtime and boot count (-1 if
        // unavailable) are saved for resolveTrustedTime; false leaves expiredOnServer unset.
        secureLicenseCache.saveRecord(
            LicenseRecord(
                token,
                LicenseCheckpoint(
                    maxOf(trustedNow, localState.issuedAt),
                    SystemClock.elapsedRealtime(),
                    android.provider.Settings.Global.getInt(context.contentResolver, android.provider.Settings.Global.BOOT_COUNT, -1),
                ),
                false,
            ),
        )
        // Clears leftover token and renewal fields asynchronously, unlike the checked commit of
        // the key above.
        prefs.edit()
            .remove("token")
            .remove("last_seen")
            .putLong("last_refresh", trustedNow)
            .remove("notice")
            .remove("renewal_pending")
            .apply()
        // Elapsed realtime in milliseconds, which changes to the wall clock do not affect.
        lastActivatedAt = SystemClock.elapsedRealtime()
        SupportUtils.scheduleLicenseRefresh(context)
        LicenseRefresher.requestRefresh()
        return localState
    }

    /**
     * Falls back to a free state carrying the saved notice, or an empty string, when no record is
     * cached.
     */
    fun getLicenseStatus(): LicenseState {
        AppHelpers.getSignatureCheckMessage(context)?.let { return LicenseState("free", 0L, 0L, it, 0L, 0x2F) }
        // The record is kept only in secureLicenseCache; the plain store holds the key itself.
        return validateCachedLicense(secureLicenseCache)
            ?: LicenseState("free", 0L, 0L, prefs.getString("notice", "").orEmpty(), 0L, 0x2F)
    }

    /**
     * True whenever read returns a value; the stored key is not checked against any token.
     */
    fun hasStoredKey(): Boolean = keyStorage.read() != null

    /** The trial counts as used when a licence record is cached or the server answered trial_expired. */
    fun isTrialUsed(): Boolean =
        secureLicenseCache.loadRecord() != null || prefs.getBoolean("trial_ended", false)

    /**
     * Returns null only when no record exists. Any exception from time resolution or verification
     * becomes a free state that asks the user to reactivate, instead of being thrown.
     */
    internal fun validateCachedLicense(store: LicenseStore): LicenseState? {
        val record = store.loadRecord() ?: return null
        return try {
            // Resolves the verification time from the stored checkpoint plus current wall seconds,
            // elapsed milliseconds and boot count.
            val checkpoint = record.clock.resolveTrustedTime(
                System.currentTimeMillis() / 1000,
                SystemClock.elapsedRealtime(),
                android.provider.Settings.Global.getInt(
                    context.contentResolver,
                    android.provider.Settings.Global.BOOT_COUNT,
                    -1,
                ),
            )
            AppHelpers.verifyLicenseToken(
                record.token,
                readPublicKeyResource(),
                computeDeviceId(),
                checkpoint.trustedSeconds,
                deviceKeyStore.getDeviceProof(false)?.decodeChecked()?.sha256Base64Url(),
            ).also { state ->
                store.refreshIfStale(record, checkpoint)
                // This return leaves validateCachedLicense from inside the inline also block. It
                // keeps the verified plan and dates but reports the licence as inactive.
                if (record.expiredOnServer) {
                    return LicenseState(
                        state.plan,
                        state.expires,
                        state.offlineUntil,
                        false,
                        "Срок лицензии закончился. Продлите её в настройках.",
                        state.issuedAt,
                    )
                }
            }
        } catch (e: Exception) {
            LicenseState("free", 0L, 0L, "Нужно повторно активировать лицензию.", 0L, 0x2F)
        }
    }

    /**
     * The id is the lowercase hex SHA-256 of "package:ANDROID_ID", always 64 characters, because
     * each byte formats to two digits. A blank or missing ANDROID_ID throws.
     */
    fun computeDeviceId(): String {
        val androidId = android.provider.Settings.Secure.getString(context.contentResolver, android.provider.Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() } ?: throw IllegalArgumentException("Не удалось определить устройство")
        return java.security.MessageDigest.getInstance("SHA-256")
            .digest("${context.packageName}:$androidId".toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * Makes two round trips, challenge then action, and returns the action's JSON response.
     */
    internal fun signedRequest(action: String, key: String, seatIdentifier: String): JSONObject {
        AppHelpers.getSignatureCheckMessage(context)?.let(::error)
        // Only this path creates the device key pair; the verification paths pass
        // generateIfMissing = false.
        val devicePublicKey = requireNotNull(deviceKeyStore.getDeviceProof(true))
        val deviceName = (Build.MANUFACTURER + " " + Build.MODEL).take(100)
        val body = JSONObject()
            .put("action", action)
            .put("key", key)
            .put("device", computeDeviceId())
            .put("public_key", devicePublicKey)
            .put("seat_identifier", seatIdentifier)
            .put("device_name", deviceName)
            .put("app_version", "3.4.2")
        val deviceId = computeDeviceId()
        // The device id and action must pass the TokenUtils checks before anything is sent.
        val verifiedDeviceId = deviceId.takeIf {
            action in TokenUtils.allowedActions && TokenUtils.hashPattern.matches(it)
        } ?: throw IllegalArgumentException("Failed requirement.")
        // A trial request carries no key or seat; every other action needs a well-formed key.
        require(
            if (action == "trial") key.isEmpty() && seatIdentifier.isEmpty()
            else Pattern.compile("BIM1-(?:[A-F0-9]{8}-){3}[A-F0-9]{8}").matcher(key).matches()
        )
        require(seatIdentifier.length <= 32 && deviceName.length <= 100)
        // Each field is hashed on its own; the public key is decoded first. The hashes are then
        // joined with newlines and hashed again, and the server must derive the same value for the
        // echo check below.
        val requestHash = listOf(
            action,
            key.sha256Base64Url(),
            verifiedDeviceId,
            devicePublicKey.decodeChecked().sha256Base64Url(),
            seatIdentifier.sha256Base64Url(),
            deviceName.sha256Base64Url(),
            "3.4.2".sha256Base64Url(),
        ).joinToString(separator = "\n").sha256Base64Url()
        val challenge = sendRequest("challenge", body)
        // A mismatch means the challenge was issued for different request contents, so it is
        // rejected before anything is signed.
        require(challenge.getString("request_hash") == requestHash) { "Подтверждение сервера не соответствует запросу." }
        val nonce = challenge.getString("nonce")
        val proofExpiresAt = challenge.getLong("expires")
        AppHelpers.getSignatureCheckMessage(context)?.let(::error)
        // The final request carries the nonce and expiry, so the server can match the proof to its
        // challenge.
        body.put("nonce", nonce).put("proof_expires", proofExpiresAt)
        require(
            action in TokenUtils.allowedActions &&
                TokenUtils.hashPattern.matches(requestHash) &&
                TokenUtils.hashPattern.matches(nonce)
        )
        // Rejects a zero or negative expiry and any value of 10,000,000,000 or more.
        require(proofExpiresAt in 1L until 10_000_000_000L)
        // The exact line layout and ASCII encoding are signed, so the server must rebuild this
        // string byte for byte.
        val signedMessage = "BIM-DEVICE-V2\n$action\n$requestHash\n$nonce\n$proofExpiresAt"
            .toByteArray(Charsets.US_ASCII)
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        // Looks up the private key under the same alias that produced the public key above, with
        // no password; if it is absent, an error is raised.
        val privateKey = keyStore.getKey(deviceKeyStore.alias, null) as? java.security.PrivateKey
            ?: error("Ключ защиты устройства недоступен.")
        val signature = Signature.getInstance("SHA256withECDSA")
        signature.initSign(privateKey)
        signature.update(signedMessage)
        body.put("proof", signature.sign().encodeBytes())
        return sendRequest(action, body)
    }

    /**
     * Reads the raw resource again on every call; nothing is cached.
     */
    internal fun readPublicKeyResource(): String =
        context.resources.openRawResource(R.raw.license_public_key).bufferedReader().use {
            it.readText()
        }

    companion object {
        val mutex = Mutex()
        internal var lastActivatedAt = -1L

        private fun sendRequest(action: String, body: JSONObject): JSONObject {
            // Only these endpoint names are ever appended to the URL.
            require(action in setOf("challenge", "activate", "deactivate", "renewal-link", "trial"))
            val connection = (URL("https://license.example/wp-json/bim-license/v2/$action")
                .openConnection() as HttpsURLConnection)
            try {
                connection.requestMethod = "POST"
                // Redirects are not followed, so the POST body goes only to this host.
                connection.instanceFollowRedirects = false
                connection.connectTimeout = 15_000
                connection.readTimeout = 15_000
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                connection.setRequestProperty("Accept", "application/json")
                connection.doOutput = true
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val code = connection.responseCode
                // Reads at most 16384 characters; a longer body is rejected.
                val raw = (if (code in 200..299) connection.inputStream else connection.errorStream)
                    ?.bufferedReader()
                    ?.use { reader ->
                        val buffer = CharArray(16385)
                        var length = 0
                        while (length < 16385) {
                            val read = reader.read(buffer, length, 16385 - length)
                            if (read < 0) break
                            length += read
                        }
                        require(length <= 16384) { "Некорректный ответ сервера" }
                        String(buffer, 0, length)
                    }
                    ?: "{}"
                // Unparsable text becomes an empty object. On a 2xx response that empty object is
                // returned, so a caller's getString then throws.
                val data = try {
                    JSONObject(raw)
                } catch (e: Exception) {
                    JSONObject()
                }
                // Non-2xx replies become LicenseException, using the server's code and message
                // when present and defaults otherwise.
                if (code !in 200..299) {
                    throw LicenseException(
                        data.optString("code", "server_error"),
                        data.optString("message", "Сервис лицензий недоступен. Попробуйте позже."),
                    )
                }
                return data
            } finally {
                // Runs on success and on every exception path.
                connection.disconnect()
            }
        }
    }
}
