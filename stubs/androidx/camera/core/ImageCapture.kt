// Stand-in for the CameraX capture use case (androidx.camera.core), a device that is not rebuilt: no preview and no
// lens. takePicture writes a JPEG to the requested file on a background thread: a copy of the picture named by the
// system property "standin.camera.picture" when it is set, else a plain generated frame; then it calls back on the
// given executor.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

class ImageCapture private constructor() {

    /**
     * This Builder takes no settings. CameraX's Builder offers capture mode, target rotation and
     * more, none of which apply here.
     */
    class Builder {
        fun build(): ImageCapture = ImageCapture()
    }

    class OutputFileOptions internal constructor(internal val file: File) {
        class Builder(private val file: File) {
            fun build(): OutputFileOptions = OutputFileOptions(file)
        }
    }

    class OutputFileResults(val savedUri: Uri?)

    interface OnImageSavedCallback {
        fun onImageSaved(outputFileResults: OutputFileResults)

        fun onError(exception: ImageCaptureException)
    }

    fun takePicture(
        outputFileOptions: OutputFileOptions,
        executor: Executor,
        imageSavedCallback: OnImageSavedCallback
    ) {
        Thread {
            val file = outputFileOptions.file
            try {
                val picture = System.getProperty("standin.camera.picture")
                if (picture.isNullOrEmpty()) {
                    val frame = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888)
                    frame.eraseColor(Color.GRAY)
                    FileOutputStream(file).use { frame.compress(Bitmap.CompressFormat.JPEG, 90, it) }
                } else {
                    File(picture).copyTo(file, overwrite = true)
                }
                executor.execute { imageSavedCallback.onImageSaved(OutputFileResults(Uri.fromFile(file))) }
            } catch (e: Exception) {
                // 1 is CameraX's ERROR_FILE_IO.
                executor.execute { imageSavedCallback.onError(ImageCaptureException(1, "cannot save $file", e)) }
            }
        }.start()
    }
}
