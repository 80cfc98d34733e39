package com.qs.tool.kilomanter.config

import android.content.Context
import com.qs.tool.kilomanter.QBApplication

/**
 * The app's settings: the hosts it talks to and their keys. Runs and tests point them at the stand-in servers.
 */
object QBAppConfig {
    /** The Baidu AI host the API is declared against; requests go to [baiduAiHost]. */
    const val BAIDU_AI_HOST = "https://aip.baidubce.com"

    /** The app's backend; ends with "/". */
    var baseUrl = ""
    /**
     * Where Baidu calls really go; QBRetrofitClient moves requests declared on BAIDU_AI_HOST here.
     */
    var baiduAiHost = BAIDU_AI_HOST
    var baiduApiKey = ""
    var baiduSecretKey = ""
    var volcHost = "https://visual.volcengineapi.com"
    var volcAccessKey = ""
    var volcSecretKey = ""
    var bosEndpoint = "https://fsh.bcebos.com"

    /** Base of the agreement pages; ends with "/". */
    var agreementUrl = ""

    /** Whether the user accepts the agreements; false makes the next start ask again. */
    @JvmStatic
    fun saveAgreement(agree: Boolean) {
        // apply writes to disk in the background. Readers of "qb_config" see the new value at
        // once.
        QBApplication.instance.getSharedPreferences("qb_config", Context.MODE_PRIVATE).edit()
            .putBoolean("agreement", agree).apply()
    }
}
