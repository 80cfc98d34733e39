package com.qs.tool.kilomanter.bean

/** One cell of the star grid. */
class QBStarBean(val name: String)
