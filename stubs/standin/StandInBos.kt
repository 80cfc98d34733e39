/*
 * Part of the stand-in servers (see StandInServer.kt): stands for Baidu BOS. PutObject stores the bytes in a
 * folder under dataDir, GetObject returns them, and a GET with x-bce-process=image/format,f_<fmt> returns the
 * stored picture converted with javax.imageio. Requests are stored under any signature.
 */
package standin

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.util.UUID
import javax.imageio.ImageIO

internal object StandInBos {

    fun handle(call: StandInCall) {
        val rest = call.path.removePrefix("/v1/")
        val bucket = decode(rest.substringBefore('/'))
        val key = decode(rest.substringAfter('/', ""))
        // One flat folder per bucket; the encoded key is the file name, so keys may hold "/" and "//".
        val file = File(StandInServer.dataDir, "bos/" + URLEncoder.encode(bucket, "UTF-8") + "/" + URLEncoder.encode(key, "UTF-8"))
        when {
            key.isEmpty() -> error(call, 400, "InvalidObjectName", "The object name is empty.")
            // Content-Type and x-bce-meta- headers are not stored, so a later GET always answers
            // application/octet-stream, unlike BOS.
            call.method == "PUT" -> {
                file.parentFile.mkdirs()
                file.writeBytes(call.body)
                call.exchange.responseHeaders.set("ETag", "\"${md5(call.body)}\"")
                call.send(200, ByteArray(0), "text/plain")
            }
            call.method != "GET" -> error(call, 405, "MethodNotAllowed", "The specified method is not allowed.")
            !file.exists() -> error(call, 404, "NoSuchKey", "The specified key does not exist.")
            // A Range header is ignored and the whole object is sent; BOS answers only the asked
            // bytes.
            call.query["x-bce-process"] == null -> {
                val bytes = file.readBytes()
                call.exchange.responseHeaders.set("ETag", "\"${md5(bytes)}\"")
                call.send(200, bytes, "application/octet-stream")
            }
            else -> convert(call, file)
        }
    }

    private fun convert(call: StandInCall, file: File) {
        val process = call.query.getValue("x-bce-process")
        val format = Regex("image/format,f_(\\w+)").matchEntire(process)?.groupValues?.get(1)?.lowercase()
        val writer = format?.let { ImageIO.getImageWritersByFormatName(it) }?.takeIf { it.hasNext() }?.next()
        if (format == null || writer == null) {
            return error(call, 400, "InvalidArgument", "Unsupported image process: $process")
        }
        val source = StandInPictures.read(file.readBytes())
            ?: return error(call, 400, "InvalidImageFormat", "The stored object is not a picture.")
        val out = ByteArrayOutputStream()
        // Formats without transparency (jpg, bmp, ...) need a plain RGB picture, so that is tried when ARGB is refused.
        if (!ImageIO.write(source, format, out) && !ImageIO.write(StandInPictures.rgb(source), format, out.apply { reset() })) {
            return error(call, 400, "InvalidArgument", "The picture can't be written as $format.")
        }
        call.send(200, out.toByteArray(), writer.originatingProvider.mimeTypes.first())
    }

    private fun error(call: StandInCall, status: Int, code: String, message: String) =
        call.json(mapOf("code" to code, "message" to message, "requestId" to UUID.randomUUID().toString()), status)

    private fun decode(s: String) = URLDecoder.decode(s.replace("+", "%2B"), "UTF-8")
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
