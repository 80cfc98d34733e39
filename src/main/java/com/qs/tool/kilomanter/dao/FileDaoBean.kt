package com.qs.tool.kilomanter.dao

/**
 * A row of the documents table: a document (images = JSON list of picture paths) or a folder (fileDaoBeans = JSON
 * list of its children). Folders' children are also written with Gson, so the bean needs a no-arg constructor.
 */
class FileDaoBean {
    /**
     * 0 until read back from the table; insertFile returns the new id but never sets it here.
     */
    var id: Int = 0
    var isFolder: Boolean = false
    var title: String? = null
    var creatTime: Long = 0
    var level: Int = 0
    var type: Int = 0
    var cardType: String? = null
    var images: String? = null
    var fileDaoBeans: String? = null

    /** Selection state of the documents list; not stored. */
    @Transient
    var isChoose: Boolean = false
}
