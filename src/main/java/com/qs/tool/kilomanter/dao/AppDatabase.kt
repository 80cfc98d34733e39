/*
 * Stores documents and folders in one SQLite table. AppDatabase creates the schema and hands out
 * the single FileDao, which runs each query and write on the IO dispatcher and maps rows to and
 * from FileDaoBean through values and bean.
 */
package com.qs.tool.kilomanter.dao

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.qs.tool.kilomanter.QBApplication
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The app's SQLite database: one table of documents and folders. */
class AppDatabase private constructor(private val context: Context) :
    SQLiteOpenHelper(context, "qb_scan.db", null, 1) {

    /**
     * One dao per helper; FileDao() returns this same object on every call.
     */
    private val fileDao = FileDao(this)

    fun FileDao(): FileDao = fileDao

    /**
     * Runs only when qb_scan.db does not yet exist; the folder column holds the boolean as 1 or 0.
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE file (id INTEGER PRIMARY KEY AUTOINCREMENT, folder INTEGER NOT NULL, title TEXT, " +
                "creatTime INTEGER NOT NULL, level INTEGER NOT NULL, type INTEGER NOT NULL, cardType TEXT, " +
                "images TEXT, fileDaoBeans TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    companion object {
        private var instance: AppDatabase? = null

        /** One database per application. */
        @Synchronized
        fun getInstance(): AppDatabase = instance?.takeIf { it.context === QBApplication.instance }
            ?: AppDatabase(QBApplication.instance).also { instance = it }
    }
}

/** The document queries; each runs on the IO dispatcher, so callers may stay on the main thread. */
class FileDao(private val helper: SQLiteOpenHelper) {

    suspend fun queryFileAll(): List<FileDaoBean> = query("SELECT * FROM file")

    /**
     * first() throws NoSuchElementException when no row has this id.
     */
    suspend fun queryFile(id: Int): FileDaoBean = query("SELECT * FROM file WHERE id = ?", id.toString()).first()

    /** Documents and folders whose title contains [tile]. */
    suspend fun queryFileTile(tile: String): List<FileDaoBean> =
        query("SELECT * FROM file WHERE title LIKE ?", "%$tile%")

    /**
     * values leaves out id, so SQLite assigns it; the new row id is returned, and a failed insert
     * throws SQLException instead of returning -1.
     */
    suspend fun insertFile(bean: FileDaoBean): Long = withContext(Dispatchers.IO) {
        helper.writableDatabase.insertOrThrow("file", null, values(bean))
    }

    suspend fun deleteFile(bean: FileDaoBean) {
        withContext(Dispatchers.IO) { helper.writableDatabase.delete("file", "id = ?", arrayOf(bean.id.toString())) }
    }

    /**
     * Overwrites every column but id in the row with bean.id; when no row matches, the table stays
     * unchanged.
     */
    suspend fun updateFile(bean: FileDaoBean) {
        withContext(Dispatchers.IO) {
            helper.writableDatabase.update("file", values(bean), "id = ?", arrayOf(bean.id.toString()))
        }
    }

    /**
     * use closes the cursor even if mapping a row throws; an empty result gives an empty list.
     */
    private suspend fun query(sql: String, vararg args: String): List<FileDaoBean> = withContext(Dispatchers.IO) {
        helper.readableDatabase.rawQuery(sql, args).use { c ->
            val list = ArrayList<FileDaoBean>()
            while (c.moveToNext()) list.add(bean(c))
            list
        }
    }

    private fun values(bean: FileDaoBean) = ContentValues().apply {
        put("folder", bean.isFolder)
        put("title", bean.title)
        put("creatTime", bean.creatTime)
        put("level", bean.level)
        put("type", bean.type)
        put("cardType", bean.cardType)
        put("images", bean.images)
        put("fileDaoBeans", bean.fileDaoBeans)
    }

    /**
     * getColumnIndexOrThrow throws if a column is absent; NULL text columns come back as null, and
     * any nonzero folder value, such as 1, reads as true.
     */
    private fun bean(c: Cursor) = FileDaoBean().apply {
        id = c.getInt(c.getColumnIndexOrThrow("id"))
        isFolder = c.getInt(c.getColumnIndexOrThrow("folder")) != 0
        title = c.getString(c.getColumnIndexOrThrow("title"))
        creatTime = c.getLong(c.getColumnIndexOrThrow("creatTime"))
        level = c.getInt(c.getColumnIndexOrThrow("level"))
        type = c.getInt(c.getColumnIndexOrThrow("type"))
        cardType = c.getString(c.getColumnIndexOrThrow("cardType"))
        images = c.getString(c.getColumnIndexOrThrow("images"))
        fileDaoBeans = c.getString(c.getColumnIndexOrThrow("fileDaoBeans"))
    }
}
