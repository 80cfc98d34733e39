package com.qs.tool.kilomanter.ui.huoshan.camera

import com.chad.library.adapter.base.entity.MultiItemEntity

/** A cell of a picture grid: a picture ([url], item type 1), or the camera tile (item type 4, no picture). */
class QBChoosePicBean(val url: String, override val itemType: Int) : MultiItemEntity {
    var isChecked = false

    constructor(itemType: Int) : this("", itemType)
}
