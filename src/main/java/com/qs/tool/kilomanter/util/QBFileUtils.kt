package com.qs.tool.kilomanter.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Environment
import java.io.File
import java.io.FileOutputStream

object QBFileUtils {

    /** The file's bytes; empty when there is no such file. */
    @JvmStatic
    fun readFileByBytes(path: String?): ByteArray {
        val file = getFileByPath(path)
        // A directory or missing path gives empty bytes; an unreadable file throws.
        return if (file.isFile) file.readBytes() else ByteArray(0)
    }

    @JvmStatic
    fun bytes2Bitmap(bytes: ByteArray?): Bitmap? =
        if (bytes == null || bytes.isEmpty()) null else BitmapFactory.decodeByteArray(bytes, 0, bytes.size)

    @JvmStatic
    fun getFileByPath(path: String?): File = File(path.orEmpty())

    /** Writes the picture as a JPEG into the app's pictures folder and gives its path; null for no picture. */
    @JvmStatic
    fun saveBitmap(bitmap: Bitmap?, context: Context): String? {
        if (bitmap == null) return null
        // Falls back to internal storage when external storage is unavailable.
        val folder = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: context.filesDir
        folder.mkdirs()
        val file = File(folder, "IMG_${System.currentTimeMillis()}.jpg")
        // Quality 100; use closes the stream even if compress throws.
        FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        return file.absolutePath
    }
}
