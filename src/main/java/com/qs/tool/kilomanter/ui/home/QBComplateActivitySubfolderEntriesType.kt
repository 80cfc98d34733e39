package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.dao.FileDaoBean

/**
 * The entries of a subfolder, the same list type as [QBComplateActivityFolderEntriesType]; Gson
 * reads its type argument at runtime.
 */
class QBComplateActivitySubfolderEntriesType : TypeToken<List<FileDaoBean>>(){

}
