package com.qs.tool.kilomanter.ui.zmscan

import android.content.Context
import android.util.Base64
import com.qs.tool.kilomanter.config.QBAppConfig
import com.qs.tool.kilomanter.util.QBFileUtils
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.Request
import okhttp3.Response
import java.io.IOException

/**
 * Text recognition of one picture by Baidu AI, with the token [QBOcrUtilSup.initOcr] got: the picture goes as
 * Base64 in a form, the answer's JSON comes back to the listener on the main thread (null when there is none).
 */
object QBRecognizeService {

    /** General text: `words_result[].words`. */
    @JvmStatic
    fun recGeneralBasic(context: Context, path: String, listener: ServiceListener) =
        recognize("/rest/2.0/ocr/v1/general_basic", path, FormBody.Builder(), listener)

    /** Document analysis: `results[].words.word`. */
    @JvmStatic
    fun recExampleDoc(context: Context, path: String, listener: ServiceListener) = recognize(
        "/rest/2.0/ocr/v1/doc_analysis", path,
        FormBody.Builder().add("language_type", "CHN_ENG").add("result_type", "big"), listener
    )

    /**
     * form arrives holding the fields of its own API; the image is added last.
     */
    private fun recognize(api: String, path: String, form: FormBody.Builder, listener: ServiceListener) {
        // Before initOcr has got a token, access_token is sent empty.
        val url = HttpUrl.get(QBAppConfig.baiduAiHost + api).newBuilder()
            .addQueryParameter("access_token", QBOcrUtilSup.accessToken.orEmpty()).build()
        // The whole file is read and Base64-encoded on the calling thread before the request is
        // queued; a missing file sends an empty image.
        form.add("image", Base64.encodeToString(QBFileUtils.readFileByBytes(path), Base64.NO_WRAP))
        QBOcrUtilSup.client.newCall(Request.Builder().url(url).post(form.build()).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = answer(null)

            // The body is passed on whatever the HTTP status, so an error JSON reaches the
            // listener like a result; only an I/O failure gives null.
            override fun onResponse(call: Call, response: Response) =
                answer(try { response.use { it.body()?.string() } } catch (e: IOException) { null })

            private fun answer(result: String?) {
                // Posted to the main thread so listeners may touch views.
                QBOcrUtilSup.main.post { listener.onResult(result) }
            }
        })
    }

    interface ServiceListener {
        fun onResult(result: String?)
    }
}
