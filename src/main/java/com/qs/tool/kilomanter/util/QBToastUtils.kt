package com.qs.tool.kilomanter.util

import android.os.Handler
import android.os.Looper
import android.widget.Toast
import com.qs.tool.kilomanter.QBApplication

/** Toasts that may be asked for from any thread: they are shown on the main thread. */
object QBToastUtils {
    private val main = Handler(Looper.getMainLooper())

    @JvmStatic
    fun showShort(msg: String) = show(msg, Toast.LENGTH_SHORT)

    @JvmStatic
    fun showLong(msg: String) = show(msg, Toast.LENGTH_LONG)

    private fun show(msg: String, duration: Int) {
        // Posted even from the main thread, so the toast appears on the next loop turn; the
        // application context holds no screen alive.
        main.post { Toast.makeText(QBApplication.instance, msg, duration).show() }
    }
}
