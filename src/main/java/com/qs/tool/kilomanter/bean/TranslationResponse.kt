package com.qs.tool.kilomanter.bean

/** Baidu picture translation: the whole text in both languages and each block. */
class TranslationResponse(
    val from: String?,
    val to: String?,
    val sumSrc: String?,
    val sumDst: String?,
    val content: List<Content>?
) {
    /**
     * One text block: src is the original text, dst its translation.
     */
    class Content(val src: String?, val dst: String?)
}
