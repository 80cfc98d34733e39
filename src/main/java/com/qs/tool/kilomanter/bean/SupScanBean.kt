package com.qs.tool.kilomanter.bean

/** Baidu general text OCR: one entry per line. */
class SupScanBean(val words_result: List<Words>?) {
    /**
     * One recognised line; words is null when its key is missing.
     */
    class Words(val words: String?)
}

/** The text recognised on one page. */
class WordsResultBean(var words: String)
