package com.qs.tool.kilomanter.ui.home

import com.google.gson.reflect.TypeToken

/**
 * The page paths of a document in a folder, the same type as
 * [QBComplateActivityDocumentImagesType], captured for Gson deserialization.
 */
class QBComplateActivityFolderImagesType : TypeToken<List<String?>?>(){

}
