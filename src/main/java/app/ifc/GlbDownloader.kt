package app.ifc

import android.content.Context
import app.ar.SupportUtils
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/**
 * HTTP client of the IFC → GLB converter: reads the converter's JSON answers, downloads the
 * converted GLB into files/ifc_conversion/<id>/ and confirms its receipt to the server.
 *
 * [cancelled] and [activeConnection] let the controller stop a request from another thread: it
 * raises the flag and disconnects whatever connection is registered.
 */
class GlbDownloader(context: Context) {
    val context: Context = context.applicationContext ?: context

    @JvmField
    val cancelled = AtomicBoolean(false)

    @JvmField
    val activeConnection = AtomicReference<HttpURLConnection?>()

    internal val store = PendingResultStore(this.context)

    /**
     * Reads the response as a JSON object. The body is limited to [MAX_JSON_BYTES]; a status
     * outside 2xx becomes an IOException carrying the server's message when it sends one.
     */
    fun readJson(connection: HttpsURLConnection): JsonObject {
        try {
            if (cancelled.get()) throw CancellationException()
            val code = connection.responseCode
            val ok = code in 200..299
            if (connection.contentLengthLong > MAX_JSON_BYTES) {
                throw IOException("Некорректный ответ сервера")
            }
            val stream = if (ok) connection.inputStream else connection.errorStream
            val body = stream?.use { readBounded(it) } ?: ""
            val json = runCatching { JsonParser.parseString(body) }.getOrNull() as? JsonObject
            if (!ok) {
                throw IOException(
                    json?.let { serverMessage(it) }
                        ?: "Сервер конвертера вернул ошибку (HTTP $code). Попробуйте позже.",
                )
            }
            return json ?: throw IOException("Некорректный ответ сервера")
        } catch (e: IOException) {
            // A cancel disconnects the connection, which surfaces here as an IOException.
            if (cancelled.get()) throw CancellationException()
            throw e
        }
    }

    /**
     * Downloads the GLB from [url] (already checked by SupportUtils.validateGlbUrl), verifies the
     * container and stores it as files/ifc_conversion/<id>/<name>. The record gets its local path
     * and size only once the file is complete, then the receipt is confirmed to the server.
     */
    suspend fun downloadGlb(
        pending: PendingConversion,
        url: String,
        onProgress: (Progress) -> Unit,
    ): FileResult {
        if (!ID_PATTERN.matches(pending.id)) throw IOException("Некорректная запись результата")
        // The name is a bare "<model>.glb" (SupportUtils.toGlbFileName); File.name drops any path.
        val fileName = File(pending.name).name
        if (fileName.length <= 4 || !fileName.endsWith(".glb", ignoreCase = true)) {
            throw IOException("Некорректное имя модели")
        }
        val directory = File(context.filesDir, "ifc_conversion/${pending.id}")
        if (!directory.isDirectory && !directory.mkdirs()) {
            throw IOException("Не удалось подготовить место для модели")
        }
        val tempFile = File(directory, "$fileName.part")
        val outputFile = File(directory, fileName)
        onProgress(Progress("Загрузка GLB", 0))
        checkCancelled()
        try {
            fetch(pending, url, tempFile, onProgress)
            onProgress(Progress("Проверка GLB…"))
            SupportUtils.validateGlbFile(tempFile)
            checkCancelled()
            if (outputFile.exists() && !outputFile.delete() || !tempFile.renameTo(outputFile)) {
                throw IOException("Не удалось сохранить GLB на телефоне")
            }
        } finally {
            tempFile.delete()
            // Succeeds only when nothing was saved, so a failed download leaves no empty folder.
            directory.delete()
        }
        val saved = PendingConversion(
            pending.id, pending.name, pending.expiresAt, true,
            outputFile.length(), outputFile.absolutePath, pending.acknowledged,
        )
        store.savePendingResult(saved)
        if (!saved.acknowledged) {
            // A failed confirmation is retried by prunePendingResults when the converter opens again.
            onProgress(Progress("Подтверждение загрузки…"))
            confirmGlb(saved)
        }
        return FileResult(outputFile, pending.name)
    }

    /**
     * Tells the server that the GLB of [pending] has arrived, so it can delete its copy. Returns
     * true when the server acknowledged it (or reports the result already gone) and then marks the
     * stored record as acknowledged. Network failures give false.
     */
    suspend fun confirmGlb(pending: PendingConversion): Boolean {
        if (!ID_PATTERN.matches(pending.id)) return false
        checkCancelled()
        val connection = URL(CONFIRM_URL).openConnection() as HttpsURLConnection
        activeConnection.set(connection)
        val confirmed = try {
            checkCancelled()
            configure(connection)
            val body = "action=confirm_glb&file=${pending.id}.glb".toByteArray(StandardCharsets.UTF_8)
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8")
            connection.setFixedLengthStreamingMode(body.size)
            connection.outputStream.use { it.write(body) }
            // 410: the server no longer holds the result, so there is nothing left to confirm.
            connection.responseCode == 410 || booleanOf(readJson(connection)["success"]) == true
        } catch (e: IOException) {
            if (cancelled.get()) throw CancellationException()
            false
        } finally {
            release(connection)
            connection.disconnect()
        }
        if (confirmed) {
            synchronized(PendingResultStore.LOCK) {
                // Re-read, so fields saved since the caller's snapshot are kept.
                val latest = store.loadPendingResults().firstOrNull { it.id == pending.id }
                if (latest != null && !latest.acknowledged) {
                    store.savePendingResult(
                        PendingConversion(
                            latest.id, latest.name, latest.expiresAt, latest.ready,
                            latest.receivedBytes, latest.localPath, true,
                        ),
                    )
                }
            }
        }
        return confirmed
    }

    /** Streams the GLB body into [target] and returns the number of bytes received. */
    private suspend fun fetch(
        pending: PendingConversion,
        url: String,
        target: File,
        onProgress: (Progress) -> Unit,
    ): Long {
        val connection = URL(url).openConnection() as HttpsURLConnection
        activeConnection.set(connection)
        try {
            checkCancelled()
            configure(connection)
            val code = connection.responseCode
            if (code == 410) {
                store.removePendingResult(pending.id)
                throw IOException("Результат удалён или час хранения истёк. Выберите IFC повторно.")
            }
            // An error status, or a JSON answer instead of the file, carries the server's message.
            if (code !in 200..299) readJson(connection)
            if (connection.contentType?.contains("json", ignoreCase = true) == true) {
                throw IOException(serverMessage(readJson(connection)) ?: "Не удалось загрузить GLB")
            }
            if (code != 200) throw IOException("Не удалось загрузить GLB (HTTP $code)")
            val length = connection.contentLengthLong
            if (length > MAX_GLB_BYTES) {
                throw IOException("GLB слишком большой для загрузки на телефон")
            }
            if (length > 0 && target.parentFile!!.usableSpace < length + 16_777_216L) {
                throw IOException("Недостаточно свободного места на телефоне")
            }
            var received = 0L
            connection.inputStream.use { input ->
                FileOutputStream(target).use { output ->
                    val buffer = ByteArray(64 * 1024)
                    var lastStep = -1L
                    while (true) {
                        checkCancelled()
                        val read = input.read(buffer)
                        if (read < 0) break
                        received += read
                        if (received > MAX_GLB_BYTES) {
                            throw IOException("GLB слишком большой для загрузки на телефон")
                        }
                        output.write(buffer, 0, read)
                        // Percent when the size is known, otherwise whole megabytes.
                        if (length > 0) {
                            val percent = received * 100 / length
                            if (percent != lastStep) {
                                lastStep = percent
                                onProgress(Progress("Загрузка GLB", percent.toInt()))
                            }
                        } else if (received / 1_048_576 != lastStep) {
                            lastStep = received / 1_048_576
                            onProgress(Progress("Загрузка GLB · $lastStep МБ"))
                        }
                    }
                }
            }
            if (length >= 0 && received != length) {
                throw IOException("GLB загружен не полностью или повреждён. Повторите конвертацию.")
            }
            return received
        } catch (e: IOException) {
            if (cancelled.get()) throw CancellationException()
            throw e
        } finally {
            release(connection)
            connection.disconnect()
        }
    }

    /** The settings shared by every converter request. */
    private fun configure(connection: HttpsURLConnection) {
        connection.instanceFollowRedirects = false
        connection.connectTimeout = 15_000
        connection.readTimeout = 30_000
        connection.useCaches = false
        connection.setRequestProperty("Cookie", "beget=begetok")
        connection.setRequestProperty("Accept", "application/json, model/gltf-binary")
    }

    /** Clears the slot only while it still holds [connection]. */
    private fun release(connection: HttpURLConnection) {
        activeConnection.compareAndSet(connection, null)
    }

    private suspend fun checkCancelled() {
        currentCoroutineContext().ensureActive()
        if (cancelled.get()) throw CancellationException()
    }

    /** Reads at most [MAX_JSON_BYTES] bytes; a longer body is rejected. */
    private fun readBounded(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buffer = ByteArray(8 * 1024)
        while (true) {
            if (cancelled.get()) throw CancellationException()
            val read = input.read(buffer)
            if (read < 0) break
            out.write(buffer, 0, read)
            if (out.size() > MAX_JSON_BYTES) throw IOException("Некорректный ответ сервера")
        }
        return out.toString("UTF-8")
    }

    /** `data.message`, `data` as a string, or `message`, cut to 400 characters. */
    private fun serverMessage(json: JsonObject): String? {
        val data = json["data"]
        val message = (data as? JsonObject)?.let { stringOf(it["message"]) }
            ?: stringOf(data)
            ?: stringOf(json["message"])
        return message?.trim()?.take(400)?.takeIf { it.isNotEmpty() }
    }

    private fun stringOf(element: JsonElement?): String? =
        (element as? JsonPrimitive)?.takeIf { it.isString }?.asString

    private fun booleanOf(element: JsonElement?): Boolean? =
        (element as? JsonPrimitive)?.takeIf { it.isBoolean }?.asBoolean

    private companion object {
        const val MAX_JSON_BYTES = 65_536L
        const val MAX_GLB_BYTES = 536_870_912L
        const val CONFIRM_URL = "https://service.example/wp-admin/admin-ajax.php"
        val ID_PATTERN = "[a-f0-9]{32}".toRegex()
    }
}
