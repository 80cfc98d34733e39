/*
 * Part of the stand-in servers (see StandInServer.kt): stands for Volcano Engine's visual API, and is a plain
 * renderer, not a model. A request must be signed with the stand-in's key pair in the service's V4-style scheme:
 *   canonical request = method \n path \n sorted query (RFC 3986 encoded) \n "name:value\n" per signed header \n
 *                       signed headers \n hex SHA-256 of the body
 *   string to sign    = "HMAC-SHA256" \n X-Date \n <yyyyMMdd>/<region>/<service>/request \n hex SHA-256 of the above
 *   signing key       = HMAC chain of the secret key over yyyyMMdd, region, service, "request"
 * Each action and style key gets its own simple filter of the input picture, so every style gives another
 * picture; FaceSwap blends its two pictures half and half; HumanSegment clears the background (PNG).
 */
package standin

import java.awt.image.BufferedImage
import java.net.URLEncoder
import java.security.MessageDigest
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** A filter maps a pixel's red, green, blue and its place (x, y, 0..1) to a new RGB pixel. */
private typealias Filter = (r: Int, g: Int, b: Int, x: Double, y: Double) -> Int

internal object StandInVolc {
    private fun rgb(r: Number, g: Number, b: Number) =
        (r.toInt().coerceIn(0, 255) shl 16) or (g.toInt().coerceIn(0, 255) shl 8) or b.toInt().coerceIn(0, 255)

    private fun posterize(levels: Int): Filter = { r, g, b, _, _ ->
        val step = 255 / (levels - 1)
        rgb((r + step / 2) / step * step, (g + step / 2) / step * step, (b + step / 2) / step * step)
    }

    private fun darken(where: (Double, Double) -> Boolean): Filter = { r, g, b, x, y ->
        if (where(x, y)) rgb(r * 0.35, g * 0.3, b * 0.25) else rgb(r, g, b)
    }

    private val cartoon: Map<String, Filter> = mapOf(
        "jpcartoon_head" to posterize(4),
        "jpcartoon" to posterize(2),
        "hkcartoon" to { r, g, b, _, _ -> val l = (r * 0.3 + g * 0.59 + b * 0.11) / 255; rgb(120 + 120 * l, 20 + 180 * l, 20 + 60 * l) },
        "classic_cartoon" to { r, g, b, _, _ -> rgb(r * 0.393 + g * 0.769 + b * 0.189, r * 0.349 + g * 0.686 + b * 0.168, r * 0.272 + g * 0.534 + b * 0.131) },
        "tccartoon" to { r, g, b, _, _ -> rgb(r * 0.6 + 102, g * 0.6 + 102, b * 0.6 + 102) })

    private val hair: Map<String, Filter> = mapOf(
        "0" to darken { _, y -> y < 0.25 },
        "1" to darken { x, _ -> x < 0.15 || x > 0.85 },
        "2" to darken { x, y -> y < 0.25 || x < 0.15 || x > 0.85 },
        "3" to darken { _, y -> y < 0.12 },
        "901" to darken { x, y -> y < 0.5 && (x * 40).toInt() % 2 == 0 })

    private val oldPhotoRepair: Filter = { r, g, b, _, _ -> rgb((r - 128) * 1.4 + 128, (g - 128) * 1.4 + 128, (b - 128) * 1.4 + 128) }
    private val beautify: Filter = { r, g, b, _, _ -> rgb(r + (255 - r) * 0.25, g + (255 - g) * 0.25, b + (255 - b) * 0.25) }

    /** Age: the picture goes grey by the age's share of 100 years. */
    private fun age(years: Int): Filter = { r, g, b, _, _ ->
        val grey = r * 0.3 + g * 0.59 + b * 0.11
        val k = years / 100.0
        rgb(r + (grey - r) * k, g + (grey - g) * k, b + (grey - b) * k)
    }

    fun handle(call: StandInCall) {
        if (!signed(call)) return call.json(mapOf("code" to 50400, "message" to "Access Denied"))
        val form = call.form
        val invalid = mapOf("code" to 50411, "message" to "Invalid param")
        val image = StandInPictures.decode(form["image_base64"] ?: form["binary_data_base64"]?.let { firstOf(it) })
            ?.let { StandInPictures.rgb(it) } ?: return call.json(invalid)
        val action = call.query["Action"]
        val filter: Filter = when (action) {
            "JPCartoon" -> cartoon[form["cartoon_type"]]
            "HairStyle" -> hair[form["hair_type"]]
            "AllAgeGeneration" -> form["target_age"]?.toIntOrNull()?.takeIf { it in 0..100 }?.let { age(it) }
            "ConvertPhoto" -> oldPhotoRepair
            "FacePretty" -> beautify
            "HumanSegment" -> return success(call, "foreground_image", cutOut(image))
            "FaceSwap" -> return StandInPictures.decode(form["template_base64"])
                ?.let { success(call, "image", blend(image, it)) } ?: call.json(invalid)
            else -> return call.json(mapOf("ResponseMetadata" to mapOf("Action" to action,
                "Error" to mapOf("Code" to "InvalidActionOrVersion", "Message" to "unknown action $action"))), 404)
        } ?: return call.json(invalid)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val p = image.getRGB(x, y)
            image.setRGB(x, y, filter(p shr 16 and 255, p shr 8 and 255, p and 255, x.toDouble() / image.width, y.toDouble() / image.height))
        }
        if (action == "AllAgeGeneration") success(call, "binary_data_base64", listOf(StandInPictures.encode(image)))
        else success(call, "image", StandInPictures.encode(image))
    }

    private fun success(call: StandInCall, field: String, value: Any) =
        call.json(mapOf("code" to 10000, "message" to "Success", "data" to mapOf(field to value)))

    /** A list field may come as a JSON array or as the plain value. */
    private fun firstOf(value: String) = if (value.startsWith("["))
        runCatching { StandInCall.gson.fromJson(value, Array<String>::class.java).firstOrNull() }.getOrNull() else value

    private fun cutOut(image: BufferedImage): String {
        val out = BufferedImage(image.width, image.height, BufferedImage.TYPE_INT_ARGB)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            if (!StandInPictures.isBackground(image, x, y)) out.setRGB(x, y, image.getRGB(x, y) or (0xff shl 24))
        }
        return StandInPictures.encode(out)
    }

    private fun blend(image: BufferedImage, template: BufferedImage): String {
        val other = StandInPictures.rgb(template, image.width, image.height)
        for (y in 0 until image.height) for (x in 0 until image.width) {
            val a = image.getRGB(x, y); val b = other.getRGB(x, y)
            image.setRGB(x, y, rgb(((a shr 16 and 255) + (b shr 16 and 255)) / 2, ((a shr 8 and 255) + (b shr 8 and 255)) / 2, ((a and 255) + (b and 255)) / 2))
        }
        return StandInPictures.encode(image)
    }

    private fun signed(call: StandInCall): Boolean {
        val auth = call.header("Authorization") ?: return false
        val match = Regex("HMAC-SHA256 Credential=([^/]+)/(\\d{8})/([^/]+)/([^/]+)/request, ?SignedHeaders=([^,]+), ?Signature=(\\w+)")
            .find(auth) ?: return false
        val (accessKey, date, region, service, signedHeaders, signature) = match.destructured
        if (accessKey != StandInServer.VOLC_ACCESS_KEY) return false
        val query = call.query.entries.sortedBy { it.key }.joinToString("&") { encode(it.key) + "=" + encode(it.value) }
        val headers = signedHeaders.split(';').joinToString("") { "$it:${call.header(it)?.trim() ?: ""}\n" }
        val canonical = listOf(call.method, call.path, query, headers, signedHeaders, sha256(call.body)).joinToString("\n")
        val toSign = "HMAC-SHA256\n${call.header("X-Date")}\n$date/$region/$service/request\n${sha256(canonical.toByteArray())}"
        var key = StandInServer.VOLC_SECRET_KEY.toByteArray()
        for (part in listOf(date, region, service, "request")) key = hmac(key, part)
        return hex(hmac(key, toSign)) == signature
    }

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~")
    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())
}
