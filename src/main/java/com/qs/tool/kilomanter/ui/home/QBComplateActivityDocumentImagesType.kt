package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken

/**
 * The page paths of a top-level document; the subclass carries the nullable List<String?> type for
 * Gson to read.
 */
class QBComplateActivityDocumentImagesType : TypeToken<List<String?>?>(){

}
