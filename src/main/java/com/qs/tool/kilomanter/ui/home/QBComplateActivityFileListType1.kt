package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.dao.FileDaoBean

/**
 * Subclass keeps the generic List<FileDaoBean> type available to Gson at runtime.
 */
class QBComplateActivityFileListType1 : TypeToken<List<FileDaoBean>>(){

}
