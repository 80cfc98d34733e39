package com.qs.tool.kilomanter.ui.zmscan

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.qs.tool.kilomanter.config.QBAppConfig
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONObject
import java.io.IOException

/**
 * Readies recognition: gets an access token from Baidu AI (QBAppConfig's host and keys) and keeps it for
 * [QBRecognizeService]. The listeners hear on the main thread: [InitListener] whether a token is held,
 * [TokenListener] the token itself (null when none could be had).
 */
object QBOcrUtilSup {
    /**
     * One client, shared with QBRecognizeService, so both reuse its connection pool and threads.
     */
    internal val client = OkHttpClient()
    internal val main = Handler(Looper.getMainLooper())

    @Volatile
    internal var accessToken: String? = null

    @JvmStatic
    @JvmOverloads
    fun initOcr(context: Context, init: InitListener?, token: TokenListener? = null) {
        // The credentials travel as query parameters; the POST body is an empty form.
        val url = HttpUrl.get(QBAppConfig.baiduAiHost + "/oauth/2.0/token").newBuilder()
            .addQueryParameter("grant_type", "client_credentials")
            .addQueryParameter("client_id", QBAppConfig.baiduApiKey)
            .addQueryParameter("client_secret", QBAppConfig.baiduSecretKey).build()
        client.newCall(Request.Builder().url(url).post(FormBody.Builder().build()).build()).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = ready(null)

            override fun onResponse(call: Call, response: Response) = ready(try {
                // A missing or empty "access_token" counts as no token, the same as a failed
                // request or an unreadable body.
                response.use { JSONObject(it.body()!!.string()).optString("access_token").ifEmpty { null } }
            } catch (e: Exception) {
                null
            })

            // accessToken is set before the post, so a listener that starts recognition already
            // sees the new token.
            private fun ready(got: String?) {
                accessToken = got
                main.post {
                    // InitListener only ever gets true or false from here, never null.
                    init?.onResult(got != null)
                    token?.onResult(got)
                }
            }
        })
    }

    interface InitListener {
        fun onResult(result: Boolean?)
    }

    interface TokenListener {
        fun onResult(token: String?)
    }
}
