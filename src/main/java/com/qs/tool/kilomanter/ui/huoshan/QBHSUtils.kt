/*
 * Builds one form-encoded request per effect, signs it with a key derived from the secret key and
 * the date, and sends it through one shared OkHttp client. loadHS picks the action and form
 * fields. signedRequest computes the signature over the method, query, four headers and body hash.
 * The response handler extracts the result picture by type. Each call reaches the callback once,
 * either with finish and a non-empty picture or with error.
 */
package com.qs.tool.kilomanter.ui.huoshan

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.qs.tool.kilomanter.config.QBAppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException
import java.net.URL
import java.net.URLEncoder
import java.security.MessageDigest
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * The portrait effects of Volcano Engine's visual API (QBAppConfig.volcHost): [loadHS] sends one picture (two for
 * fusion) to the action of its feature type and reports the picture made, off the main thread.
 */
class QBHSUtils {

    /**
     * [type]: 11 comic face ([cartoonType]), 12 old photo repair, 13 beautify, 14 age ([targetAge]), 16 portrait
     * cut-out, 17 fusion ([image]'s face onto [imageTwo]), 18 hair style ([hairType]). Pictures are Base64.
     */
    fun loadHS(type: Int, image: String, imageTwo: String, cartoonType: String, targetAge: Int, hairType: String,
               callBack: QBHSCallBack) {
        // Unknown types, 15 among them, report error at once and send nothing.
        val (action, form) = when (type) {
            11 -> "JPCartoon" to mapOf("image_base64" to image, "cartoon_type" to cartoonType)
            12 -> "ConvertPhoto" to mapOf("image_base64" to image)
            13 -> "FacePretty" to mapOf("image_base64" to image)
            // The age change takes its picture inside a JSON array string, for example ["abc"],
            // together with its own request key.
            14 -> "AllAgeGeneration" to mapOf("req_key" to "all_age_generation",
                "binary_data_base64" to "[\"$image\"]", "target_age" to targetAge.toString())
            16 -> "HumanSegment" to mapOf("image_base64" to image, "return_foreground_image" to "1")
            17 -> "FaceSwap" to mapOf("image_base64" to image, "template_base64" to imageTwo, "action_id" to "faceswap")
            18 -> "HairStyle" to mapOf("image_base64" to image, "hair_type" to hairType)
            else -> return callBack.error()
        }
        // Values are URL-encoded, so Base64's + and / become %2B and %2F, while keys are sent as
        // written. signedRequest hashes this exact string, so the body sent must be byte-identical
        // to it.
        val body = form.entries.joinToString("&") { it.key + "=" + URLEncoder.encode(it.value, "UTF-8") }
        client.newCall(signedRequest(action, body)).enqueue(object : Callback {
            // Both callbacks run on OkHttp's worker thread, not the main thread.
            override fun onFailure(call: Call, e: IOException) = callBack.error()

            override fun onResponse(call: Call, response: Response) {
                val picture = try {
                    val json = JsonParser.parseString(response.body()!!.string()).asJsonObject
                    // Only code 10000 counts as success. Any other code, a missing body or
                    // unparsable JSON gives null, and so error.
                    if (json.get("code")?.asInt == 10000) picture(type, json.getAsJsonObject("data")) else null
                } catch (e: Exception) {
                    null
                }
                if (picture.isNullOrEmpty()) callBack.error() else callBack.finish(picture)
            }
        })
    }

    /** The result field of each action: the age change answers a list, the cut-out its foreground. */
    private fun picture(type: Int, data: JsonObject): String? = when (type) {
        // Only the first element of the age result list is used.
        14 -> data.getAsJsonArray("binary_data_base64")?.get(0)?.asString
        16 -> data.get("foreground_image")?.asString
        else -> data.get("image")?.asString
    }

    /** A form POST of [action], signed with the access key pair (HMAC-SHA256, region cn-north-1, service cv). */
    private fun signedRequest(action: String, body: String): Request {
        // The canonical request uses this literal query text, so the URL below must carry the same
        // string.
        val query = "Action=$action&Version=$VERSION"
        val host = URL(QBAppConfig.volcHost).authority
        // The timestamp is UTC in basic ISO form, and its first eight characters are the day used
        // in the scope.
        val xDate = SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date())
        val day = xDate.substring(0, 8)
        val bodyHash = sha256(body.toByteArray())
        // Header names are lower-case and sorted, and each line ends in a newline. They must match
        // SIGNED_HEADERS and the headers actually sent.
        val headers = "content-type:$FORM\nhost:$host\nx-content-sha256:$bodyHash\nx-date:$xDate\n"
        val canonical = "POST\n/\n$query\n$headers\n$SIGNED_HEADERS\n$bodyHash"
        val scope = "$day/$REGION/$SERVICE/request"
        var key = QBAppConfig.volcSecretKey.toByteArray()
        // The signing key is chained: an HMAC keyed with the secret over the day, then over
        // region, service and request in turn, each output keying the next.
        for (part in listOf(day, REGION, SERVICE, "request")) key = hmac(key, part)
        // The string to sign joins the algorithm, the timestamp, the scope and the hex hash of the
        // canonical request.
        val signature = hex(hmac(key, "HMAC-SHA256\n$xDate\n$scope\n${sha256(canonical.toByteArray())}"))
        return Request.Builder()
            .url(QBAppConfig.volcHost.trimEnd('/') + "/?" + query)
            .header("Host", host)
            .header("X-Date", xDate)
            .header("X-Content-Sha256", bodyHash)
            .header("Authorization", "HMAC-SHA256 Credential=${QBAppConfig.volcAccessKey}/$scope, " +
                "SignedHeaders=$SIGNED_HEADERS, Signature=$signature")
            .post(RequestBody.create(MediaType.parse(FORM), body.toByteArray()))
            .build()
    }

    private fun sha256(bytes: ByteArray) = hex(MessageDigest.getInstance("SHA-256").digest(bytes))

    /**
     * Lower-case hex, two digits per byte. Java's Formatter maps a negative byte such as -1 to ff.
     */
    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

    private fun hmac(key: ByteArray, text: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(text.toByteArray())

    private companion object {
        const val VERSION = "2020-08-26"
        const val REGION = "cn-north-1"
        const val SERVICE = "cv"
        const val FORM = "application/x-www-form-urlencoded"
        const val SIGNED_HEADERS = "content-type;host;x-content-sha256;x-date"
        // One client is shared by every instance of this class.
        val client = OkHttpClient()
    }
}
