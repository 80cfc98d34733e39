package com.qs.tool.kilomanter.bean

/** Baidu document analysis: one entry per text block. */
class DocAnalysisBean(val results: List<Result>?) {
    /**
     * Each block's text sits one level down, in words.word.
     */
    class Result(val words: Words?)
    class Words(val word: String?)
}
