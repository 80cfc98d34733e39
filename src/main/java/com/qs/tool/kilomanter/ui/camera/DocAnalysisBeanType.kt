/*
 * Subclasses Gson's TypeToken so the generic DocAnalysisBean type can be handed to Gson.
 */
package com.qs.tool.kilomanter.ui.camera

import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.bean.DocAnalysisBean

internal class DocAnalysisBeanType : TypeToken<DocAnalysisBean>()
