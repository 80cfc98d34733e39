package com.qs.tool.kilomanter.bean

/** A picture of the album or of a document, with its selection state. */
class QBPhotoAlbumBean {
    /**
     * path is what the format list hands to Glide.
     */
    var path: String? = null
    var name: String? = null
    var format: String? = null
    var isChoose = false
    var isShowChoose = false
}
