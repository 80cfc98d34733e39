package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken

/**
 * Same type as StringListType1, captured for Gson deserialization.
 */
class QBComplateActivityStringListType2 : TypeToken<List<String?>?>(){

}
