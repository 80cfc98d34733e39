// Stand-in for the Luban image-compression library (top.zibin.luban), which is not served here. It compresses for
// real: a picture larger than ignoreBy (KB) is decoded at a reduced size (longer side at most 1280 px), turned upright
// by its EXIF orientation and written as a JPEG into the cache folder; a smaller one is handed back as it is.
package top.zibin.luban

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import androidx.exifinterface.media.ExifInterface
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.Executors

class Luban private constructor(private val context: Context) {
    private val sources = ArrayList<File>()
    private var ignoreSize = 100
    private var listener: OnCompressListener? = null

    fun load(path: String) = apply { sources.add(File(path)) }

    fun load(file: File) = apply { sources.add(file) }

    fun load(files: List<File>) = apply { sources.addAll(files) }

    fun ignoreBy(size: Int) = apply { ignoreSize = size }

    fun setCompressListener(listener: OnCompressListener) = apply { this.listener = listener }

    /** Compresses each picture in turn off the main thread; the listener hears of each on the main thread. */
    fun launch() {
        val main = Handler(Looper.getMainLooper())
        for (source in sources) {
            main.post { listener?.onStart() }
            worker.execute {
                try {
                    val file = compress(source)
                    main.post { listener?.onSuccess(file) }
                } catch (e: Exception) {
                    main.post { listener?.onError(e) }
                }
            }
        }
    }

    /** Compresses every picture on the calling thread. */
    @Throws(IOException::class)
    fun get(): List<File> = sources.map { compress(it) }

    private fun compress(source: File): File {
        if (source.length() <= ignoreSize * 1024L) return source
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeFile(source.path, options)
        if (options.outWidth <= 0 || options.outHeight <= 0) throw IOException("not a picture: $source")
        var sample = 1
        // The library picks its sample size from the picture's aspect ratio and size bands; this
        // stub only doubles the sample until the longer side is at most 1280 px.
        while (maxOf(options.outWidth, options.outHeight) / sample > MAX_SIDE) sample *= 2
        options.inJustDecodeBounds = false
        options.inSampleSize = sample
        var bitmap = BitmapFactory.decodeFile(source.path, options) ?: throw IOException("cannot decode $source")
        val degree = when (ExifInterface(source.path).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0)) {
            ExifInterface.ORIENTATION_ROTATE_90 -> 90
            ExifInterface.ORIENTATION_ROTATE_180 -> 180
            ExifInterface.ORIENTATION_ROTATE_270 -> 270
            else -> 0
        }
        if (degree != 0) {
            val matrix = Matrix()
            matrix.postRotate(degree.toFloat())
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
        }
        val folder = File(context.cacheDir, "luban_disk_cache")
        folder.mkdirs()
        val target = File(folder, "${System.currentTimeMillis()}${(Math.random() * 1000).toInt()}.jpg")
        FileOutputStream(target).use { bitmap.compress(Bitmap.CompressFormat.JPEG, QUALITY, it) }
        return target
    }

    companion object {
        private const val MAX_SIDE = 1280
        private const val QUALITY = 60
        private val worker = Executors.newSingleThreadExecutor()

        @JvmStatic
        fun with(context: Context) = Luban(context)
    }
}
