package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken
import com.qs.tool.kilomanter.dao.FileDaoBean

/**
 * Same list type as Type1; Gson reads its type argument at runtime.
 */
class QBComplateActivityFileListType2 : TypeToken<List<FileDaoBean>>(){

}
