package com.qs.tool.kilomanter.bean

/** One card type in the card picker; at most one is chosen. */
class QBCardTypeBean(var type: String?, var isChoose: Boolean = false)
