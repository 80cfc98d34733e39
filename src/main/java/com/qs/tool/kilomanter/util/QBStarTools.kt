package com.qs.tool.kilomanter.util

import com.qs.tool.kilomanter.bean.QBStarBean

/** The twelve star signs, in calendar order; "star_position" stores the chosen one counting from 1. */
object QBStarTools {
    /**
     * A getter, so every read builds a fresh list and changes to one are not kept.
     */
    val list: MutableList<QBStarBean>
        get() = mutableListOf(
            "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座",
            "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"
        ).map { QBStarBean(it) }.toMutableList()
}
