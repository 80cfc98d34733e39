/*
 * Runs general text recognition over every photo path once OCR initialization reports success, and
 * gathers one WordsResultBean per finished request into the activity's identifyText list, which is
 * reset first. Each recognition callback parses its JSON into SupScanBean and joins the words, or
 * adds empty text when parsing fails or finds no words. A shared counter, raised on the UI thread,
 * counts finished requests and drives the progress display. When it reaches the number of paths,
 * the dialog is closed and the text dialog is shown.
 */
package com.qs.tool.kilomanter.ui.camera

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.bean.SupScanBean
import com.qs.tool.kilomanter.bean.WordsResultBean
import com.qs.tool.kilomanter.ui.zmscan.QBOcrUtilSup
import com.qs.tool.kilomanter.ui.zmscan.QBRecognizeService
import com.qs.tool.kilomanter.util.QBToastUtils
import kotlin.jvm.internal.Ref

/**
 * The index counter belongs to the caller and is shared by all callbacks; it must start at 0, or
 * the equality check against the page count never matches.
 */
internal class PhotoPreviewOcrInitListener(
    private val action: PreviewLoadAction,
    private val index: Ref.IntRef,
) : QBOcrUtilSup.InitListener {

    override fun onResult(item: Boolean?) {
        val activity = action.eventListener.activity
        activity.identifyText = ArrayList()
        // False or null starts no recognition and closes the dialog.
        if (item == true) {
            // All requests are started in this loop without waiting, so their callbacks may run in
            // any order.
            for (i in 0 until activity.photos!!.paths!!.size) {
                QBRecognizeService.recGeneralBasic(
                    activity,
                    activity.photos!!.paths!![i],
                    object : QBRecognizeService.ServiceListener {
                        override fun onResult(result: String?) {
                            try {
                                val dataBean = Gson().fromJson<SupScanBean>(
                                    result,
                                    object : TypeToken<SupScanBean>() {}.type,
                                )
                                // Null or empty words_result still adds an entry, so each page
                                // contributes exactly one item.
                                if (dataBean.words_result.isNullOrEmpty()) {
                                    activity.identifyText!!.add(WordsResultBean(""))
                                } else {
                                    // Words are joined with no separator, so "ab" and "cd" become
                                    // "abcd".
                                    val text = StringBuffer()
                                    for (j in 0 until dataBean.words_result!!.size) {
                                        text.append(dataBean.words_result!![j].words)
                                    }
                                    activity.identifyText!!.add(WordsResultBean(text.toString()))
                                }
                            } catch (e: Exception) {
                                activity.identifyText!!.add(WordsResultBean(""))
                            }
                            // The counter and progress update on the main thread, so increments
                            // from concurrent callbacks do not interleave.
                            activity.runOnUiThread {
                                index.element++
                                activity.updateProgress(index.element)
                                // With 3 photos, the third finished callback makes index 3 and
                                // triggers completion.
                                if (index.element == activity.photos!!.paths!!.size) {
                                    activity.dialogGX?.dismiss()
                                    if (activity.identifyText != null && activity.identifyText!!.size > 0) {
                                        activity.showIdentifyTextDialog(2)
                                    } else {
                                        QBToastUtils.showShort("无识别结果")
                                    }
                                }
                            }
                        }
                    },
                )
            }
        } else {
            activity.dialogGX?.dismiss()
        }
    }
}
