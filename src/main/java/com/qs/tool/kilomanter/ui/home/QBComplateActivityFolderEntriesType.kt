package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.dao.FileDaoBean

/**
 * The entries of a top-level folder; the subclass keeps the generic List<FileDaoBean> type
 * available to Gson at runtime.
 */
class QBComplateActivityFolderEntriesType : TypeToken<List<FileDaoBean>>(){

}
