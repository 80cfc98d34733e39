/*
 * Handles one OCR recognition response. It parses the JSON into a DocAnalysisBean, joins the
 * recognised words into one text entry and appends that entry to the activity's identifyText.
 * Then, on the UI thread, it increments the shared counter and updates progress. Once the counter
 * reaches the number of photo paths, it closes the progress dialog and shows either the
 * identify-text dialog or a toast. Each callback adds exactly one entry, which is empty when
 * parsing fails or no results came back.
 */
package com.qs.tool.kilomanter.ui.camera

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.bean.DocAnalysisBean
import com.qs.tool.kilomanter.bean.WordsResultBean
import com.qs.tool.kilomanter.ui.zmscan.QBRecognizeService
import com.qs.tool.kilomanter.util.QBToastUtils

class PreviewRecognizeListener(val initListener: PreviewOcrInitListener): QBRecognizeService.ServiceListener {

    override fun onResult(result: String?) {
        try {
            val type = object : TypeToken<DocAnalysisBean>() {}.type
            // A parse error, or a null result that leaves bean null, lands in the catch and yields
            // an empty entry.
            val bean = Gson().fromJson<DocAnalysisBean>(result, type)
            if(!bean.results.isNullOrEmpty()){
                val buffer = StringBuffer()
                for(i in bean.results!!.indices){
                    // Each word is followed by a space and a newline, so words A and B give "A \nB
                    // \n"; a null word appends the text null.
                    buffer.append("${bean.results!![i].words?.word} \n")
                }
                initListener.action.eventListener.activity.identifyText!!.add(WordsResultBean(buffer.toString()))
            }else{
                initListener.action.eventListener.activity.identifyText!!.add(WordsResultBean(""))
            }
        }catch (e: Exception){
            initListener.action.eventListener.activity.identifyText!!.add(WordsResultBean(""))
        }
        // The counter and progress updates run on the UI thread, so increments from separate
        // callbacks happen one at a time.
        initListener.action.eventListener.activity.runOnUiThread {
            initListener.index.element++
            initListener.action.eventListener.activity.updateProgress(initListener.index.element)
            // Completion is detected by count, not by order: with 3 paths, whichever callback
            // arrives third brings the counter to 3 and finishes the run.
            if(initListener.index.element == initListener.action.eventListener.activity.photos!!.paths!!.size){
                initListener.action.eventListener.activity.dialogGX?.dismiss()
                if(initListener.action.eventListener.activity.identifyText!=null &&
                    initListener.action.eventListener.activity.identifyText!!.size>0){
                    initListener.action.eventListener.activity.showIdentifyTextDialog(5)
                }else{
                    QBToastUtils.showShort("无识别结果")
                }
            }
        }
    }
}
