package app.license

import java.text.DateFormat
import java.util.Date

/** Extension forms of the [TokenUtils] statics used by the licence requests. */

fun String.decodeChecked(): ByteArray = TokenUtils.decodeChecked(this)

fun ByteArray.encodeBytes(): String = TokenUtils.encodeBytes(this)

/**
 * SHA-256 as 64 lowercase hex characters, despite the name: the request hash and the server's
 * echo must match [TokenUtils.hashPattern].
 */
fun String.sha256Base64Url(): String = TokenUtils.hashString(this)

fun ByteArray.sha256Base64Url(): String = TokenUtils.hashBytes(this)

/** Expiry text for a licence expiry in epoch seconds; 0 means no expiry is known. */
fun expirationLabel(expires: Long): String {
    if (expires <= 0L) return "Срок действия не указан"
    val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(expires * 1000L))
    return if (expires * 1000L <= System.currentTimeMillis()) "Срок закончился $date" else "Действует до $date"
}
