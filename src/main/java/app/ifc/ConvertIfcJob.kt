/*
 * Converts one IFC file picked by the user into a GLB model through a remote converter, in three
 * network steps driven by convert(). convert() creates a per-call folder under the app cache and
 * always deletes the copied IFC and that folder, whether publishConversionFile() returns or
 * throws. publishConversionFile() first asks the server for its status, nonce and size limit, then
 * copies the IFC locally while enforcing that limit and free space, checks its header, and posts
 * it as a multipart form. A pending record is saved in converter.store before the upload, removed
 * on a server failure, and replaced by a ready record before converter.downloadGlb() fetches the
 * result. Each HTTPS connection is published in the shared converter.activeConnection while in
 * use, and cancellation is checked between steps and inside every copy loop.
 */
package app.ifc

import android.net.Uri
import app.ar.SupportUtils
import com.google.gson.JsonObject
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.nio.charset.StandardCharsets
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.regex.Pattern
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.ensureActive

/**
 * One conversion: uploads an IFC to the server, obtains its GLB result and
 * downloads it.
 *
 * Every temporary file (the copy sent to the server) lives in a folder specific
 * to this call and is removed afterwards.
 */
internal class ConvertIfcJob(
    /** The model the glb file will belong to. */
    private val modelId: String,
    private val converter: GlbDownloader,
    private val progress: (Progress) -> Unit,
    private val fileUri: Uri,
) {
    @Throws(IOException::class)
    suspend fun convert(): FileResult {
        // Per-conversion folder.
        val workDirectory = File(converter.context.cacheDir, "ifc_conversion/${UUID.randomUUID()}")
        // mkdirs() returns false both on failure and when the folder already exists; the random
        // UUID path keeps the second case from arising in practice.
        if (!workDirectory.mkdirs()) {
            throw IOException("Не удалось подготовить место для модели")
        }
        val conversionFile = File(workDirectory, "source.ifc")
        return try {
            publishConversionFile(workDirectory, conversionFile)
        } finally {
            // The file is deleted before the folder because File.delete() on a directory only
            // succeeds when it is empty.
            conversionFile.delete()
            workDirectory.delete()
        }
    }

    /**
     * Copies the IFC into [conversionFile] and converts it; the file belongs
     * exclusively to this call and must be deleted by the caller.
     */
    @Throws(IOException::class)
    private suspend fun publishConversionFile(
        workDirectory: File,
        conversionFile: File,
    ): FileResult {
        val glbFileName = SupportUtils.toGlbFileName(modelId)
        progress(Progress("Подключение к конвертеру…"))
        if (converter.cancelled.get()) {
            throw CancellationException()
        }

        // 1. GET the converter: it answers with its status, a nonce and the size limit.
        var discovery = URL("https://app-server.example/wp-json/inspector/v1/converter").openConnection() as HttpsURLConnection
        // The connection is stored in the shared reference before any request is made, and
        // release() in the finally block clears it again even when reading fails.
        converter.activeConnection.set(discovery)
        val config: JsonObject
        try {
            if (converter.cancelled.get()) {
                throw CancellationException()
            }
            // The same settings are repeated for the POST below; redirects are not followed, so a
            // redirect reply reaches readJson as is.
            discovery.instanceFollowRedirects = false
            discovery.connectTimeout = 15_000
            discovery.readTimeout = 30_000
            discovery.useCaches = false
            discovery.setRequestProperty("Cookie", "beget=begetok")
            discovery.setRequestProperty("Accept", "application/json, model/gltf-binary")
            config = converter.readJson(discovery)
        } finally {
            release(discovery)
            discovery.disconnect()
        }
        val schemaVersion = config["schemaVersion"]
        // A missing or different schema version is treated the same as an unavailable converter,
        // so any response shape other than version 1 is refused.
        if (schemaVersion == null || schemaVersion.asInt != 1) {
            throw IOException("Конвертер временно недоступен. Попробуйте позже.")
        }
        val available = config["available"]
        if (available == null || !available.asBoolean) {
            throw IOException("Конвертер временно недоступен. Попробуйте позже.")
        }
        val maxUploadBytes = config["maxUploadBytes"]?.asLong ?: 0L
        // A missing limit becomes 0 and is rejected below; a larger one is capped at 4 GiB, so a
        // server reporting 10 GiB still yields 4294967296.
        val uploadLimit = maxUploadBytes.coerceAtMost(4_294_967_296L)
        if (uploadLimit <= 0) {
            throw IOException("Конвертер временно недоступен")
        }
        val nonceElement = config["nonce"]
            ?: throw IOException("Не удалось подключиться к конвертеру")
        val nonce = nonceElement.asString
        if (nonce == null) {
            throw IOException("Не удалось подключиться к конвертеру")
        }
        // The nonce is written unescaped into the form body, so it must be 1 to 64 ASCII letters
        // or digits and can contain no quote, CR or LF.
        if (!Pattern.compile("[a-zA-Z0-9]{1,64}").matcher(nonce).matches()) {
            throw IOException("Некорректный ответ конвертера")
        }

        // 2. Copy the IFC into the work folder, within the server's size limit.
        progress(Progress("Подготовка IFC…"))
        val source = converter.context.contentResolver.openInputStream(fileUri)
            ?: throw IOException("Не удалось открыть IFC")
        source.use { input ->
            FileOutputStream(conversionFile).use { output ->
                val buffer = ByteArray(64 * 1024)
                var copied: Long = 0
                while (true) {
                    checkCancelled()
                    val read = input.read(buffer)
                    if (read < 0) break
                    copied += read
                    // The limit is checked before the chunk is written, so a file one byte over
                    // the limit fails without that last chunk reaching disk.
                    if (copied > uploadLimit) {
                        throw IOException(
                            "Размер IFC превышает лимит сервера: " + uploadLimit / 1048576 +
                                " МБ. Используйте конвертер для Windows.",
                        )
                    }
                    // Keep 16 MiB free beyond the chunk being written.
                    if (workDirectory.usableSpace < read + 16_777_216L) {
                        throw IOException("Недостаточно свободного места на телефоне")
                    }
                    output.write(buffer, 0, read)
                }
            }
        }
        // Only the first 16 KiB are needed to recognise the file format.
        val header = FileInputStream(conversionFile).use { input ->
            val buffer = ByteArray(16384)
            // A single read() may return fewer bytes than asked, so the loop keeps filling until
            // 16384 bytes or end of file; a 10-byte file yields a 10-byte header.
            var length = 0
            while (length < 16384) {
                val read = input.read(buffer, length, 16384 - length)
                if (read < 0) break
                length += read
            }
            buffer.copyOf(length)
        }
        if (!SupportUtils.isIfcContent(header)) {
            throw IOException("Выберите IFC в формате STEP. Архивы и файлы других форматов не поддерживаются.")
        }
        checkCancelled()

        // The request id is a UUID without dashes, 32 hex characters, shared with the server and
        // used as the key of the pending record.
        val requestId = UUID.randomUUID().toString().replace("-", "")
        // The expiry is in seconds, 4500 seconds after now, and is used only when the server reply
        // gives no expires_at.
        val resultExpiresAt = System.currentTimeMillis() / 1000 + 4500
        val pending = PendingConversion(requestId, glbFileName, resultExpiresAt, false, 0L, null, false)
        // The pending record is stored before the upload starts, so it exists while the POST is in
        // flight.
        converter.store.savePendingResult(pending)
        val boundary = "Inspector" + UUID.randomUUID().toString().replace("-", "")
        // dropLast(4) removes the last four characters, so a name like model.glb is sent as
        // model.ifc.
        val ifcFileName = glbFileName.dropLast(4) + ".ifc"
        val fieldsHeader = StringBuilder()
            .append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"action\"\r\n\r\n").append("convert_ifc").append("\r\n")
            .append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"request_id\"\r\n\r\n").append(requestId).append("\r\n")
            .append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"nonce\"\r\n\r\n").append(nonce).append("\r\n")
            .append("--").append(boundary).append("\r\n")
            .append("Content-Disposition: form-data; name=\"ifc_file\"; filename=\"")
            .append(ifcFileName).append("\"\r\n")
            .append("Content-Type: ").append("application/octet-stream").append("\r\n\r\n")
            .toString()
            .toByteArray(StandardCharsets.UTF_8)
        val fieldsFooter = "\r\n--$boundary--\r\n".toByteArray(StandardCharsets.UTF_8)

        progress(Progress("Отправка IFC", 0))
        if (converter.cancelled.get()) {
            throw CancellationException()
        }
        // 3. POST the model as a multipart form, streamed with a fixed length.
        val convert = URL("https://app-server.example/wp-admin/admin-ajax.php").openConnection() as HttpsURLConnection
        converter.activeConnection.set(convert)
        val json: JsonObject
        try {
            if (converter.cancelled.get()) {
                throw CancellationException()
            }
            convert.instanceFollowRedirects = false
            convert.connectTimeout = 15_000
            convert.readTimeout = 30_000
            convert.useCaches = false
            convert.setRequestProperty("Cookie", "beget=begetok")
            convert.setRequestProperty("Accept", "application/json, model/gltf-binary")
            convert.requestMethod = "POST"
            convert.doOutput = true
            // This overrides the 30 s value set just above, allowing up to 15 minutes for the
            // server to convert before it answers.
            convert.readTimeout = 900_000
            convert.setRequestProperty("Content-Type", "multipart/form-data; boundary=$boundary")
            // Fixed-length mode requires exactly this many bytes to be written; the copied file is
            // not changed after step 2, so its length here matches what the loop sends.
            val bodyLength = fieldsHeader.size + conversionFile.length() + fieldsFooter.size
            convert.setFixedLengthStreamingMode(bodyLength)
            convert.outputStream.let { if (it is BufferedOutputStream) it else BufferedOutputStream(it, 8 * 1024) }
                .use { body ->
                    body.write(fieldsHeader)
                    FileInputStream(conversionFile).use { file ->
                        val buffer = ByteArray(64 * 1024)
                        var sent: Long = 0
                        var lastPercent = -1
                        while (true) {
                            checkCancelled()
                            val read = file.read(buffer)
                            if (read < 0) break
                            body.write(buffer, 0, read)
                            sent += read
                            // Progress is the share of file bytes sent; after 65536 of 200000
                            // bytes it is 32, and a callback fires only when that whole number
                            // changes.
                            val percent = (sent * 100 / conversionFile.length()).toInt()
                            if (percent != lastPercent) {
                                lastPercent = percent
                                progress(Progress("Отправка IFC", percent))
                            }
                        }
                    }
                    body.write(fieldsFooter)
                }
            progress(Progress("Конвертация на сервере…\nБольшой модели может потребоваться несколько минут."))
            json = converter.readJson(convert)
        } finally {
            release(convert)
            convert.disconnect()
        }
        if (json["success"] == null || !json["success"].asBoolean) {
            // The server rejected or failed the conversion.
            converter.store.removePendingResult(requestId)
            val err = json["data"]
            var msg: String? = null
            if (err is JsonObject && err["message"] != null) {
                // The server message is shown as is but cut to 400 characters; without one a fixed
                // message is used.
                msg = err["message"].asString?.take(400)
            }
            throw IOException(
                msg
                    ?: "Не удалось конвертировать IFC. Проверьте экспорт модели и повторите попытку.",
            )
        }
        // The result fields are read from the data object when present, otherwise from the top
        // level of the reply.
        val data = (json["data"] as? JsonObject) ?: json
        val url = data["download_url"]?.asString ?: ""
        SupportUtils.validateGlbUrl(url)
        // The server expiry takes precedence; only when it is absent is the locally computed value
        // kept.
        val resultExpiry = if (data["expires_at"] != null) data["expires_at"].asLong else resultExpiresAt
        // Mask 72 (8 + 64) keeps ready and acknowledged.
        val ready = PendingConversion.copy(pending, resultExpiry, 0L, null, 72)
        // The ready record is saved before the download begins, so it is stored even if
        // downloadGlb() then fails.
        converter.store.savePendingResult(ready)
        return converter.downloadGlb(ready, url, progress)
    }

    private fun release(connection: HttpsURLConnection) {
        // The shared slot is cleared only while it still holds this connection; if another
        // connection has replaced it, the loop returns and leaves that one in place.
        while (!converter.activeConnection.compareAndSet(connection, null)) {
            if (converter.activeConnection.get() != connection) return
        }
    }

    private suspend fun checkCancelled() {
        // Both the coroutine's own cancellation and the converter's shared cancelled flag stop the
        // job, each by throwing CancellationException.
        coroutineContext.ensureActive()
        if (converter.cancelled.get()) {
            throw CancellationException()
        }
    }
}
