package com.qs.tool.kilomanter.bean

/** The feedback sent to the backend as JSON. */
class QBSupFeedbackBean(val content: String, val contact: String? = null)
