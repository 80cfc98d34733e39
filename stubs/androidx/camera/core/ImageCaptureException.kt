// Stand-in for CameraX (androidx.camera.core), a device that is not rebuilt: the error a capture reports.
package androidx.camera.core

class ImageCaptureException(val imageCaptureError: Int, message: String, cause: Throwable?) :
    Exception(message, cause)
