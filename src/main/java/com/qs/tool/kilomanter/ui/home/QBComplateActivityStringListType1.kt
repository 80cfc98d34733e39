package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken

/**
 * Subclass carries the nullable List<String?> type for Gson to read.
 */
class QBComplateActivityStringListType1 : TypeToken<List<String?>?>(){

}
