/*
 * Handles the outcome of a CameraX image save into the given file. A failure is only logged, while
 * a success replaces the activity's container with a fragment built from that same file, so the
 * file must be the capture's output target.
 */
package com.qs.tool.kilomanter.ui.camera

import android.util.Log
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import com.qs.tool.kilomanter.R
import java.io.File

class PhotoCaptureCallback(
    private val activity: QBCameraNewActivity,
    private val file: File
) : ImageCapture.OnImageSavedCallback {
    override fun onError(exception: ImageCaptureException) {
        Log.e("ComicCameraActivity", "Photo capture failed: ${exception.message}")
        exception.printStackTrace()
    }

    override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
        // The callback runs on the executor passed to takePicture, so the fragment swap is posted
        // to the UI thread.
        activity.runOnUiThread {
            // Adding to the back stack lets Back return to the camera with the reverse slides, and
            // allowing state loss avoids an exception if the save finishes after the activity has
            // saved its state.
            activity.supportFragmentManager
                .beginTransaction()
                .setCustomAnimations(
                    R.anim.slide_in_right,
                    R.anim.slide_out_left,
                    R.anim.slide_in_left,
                    R.anim.slide_out_right
                )
                .replace(R.id.container, PhotoResultFragment.newInstance(file))
                .addToBackStack(null)
                .commitAllowingStateLoss()
        }
    }
}
