// Stand-in for the GoldenEye camera library's camera (co.infinum.goldeneye.GoldenEye), which no registry serves;
// the project holds its models/CameraApi.kt. There is no camera device here: it reports one back camera,
// opens a preview that shows nothing on the TextureView it is handed, and takePicture answers with a blank
// bitmap of the preview's size.
package co.infinum.goldeneye

import android.app.Activity
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.TextureView
import co.infinum.goldeneye.config.CameraConfig
import co.infinum.goldeneye.config.CameraInfo

class GoldenEye private constructor() {
    class Builder(activity: Activity) {
        fun build(): GoldenEye = GoldenEye()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var preview: TextureView? = null

    val availableCameras: List<CameraInfo> = listOf(CameraInfo("0", CameraInfo.Facing.BACK))

    /** Reports ready later on the main thread; nothing is drawn on the TextureView. */
    fun open(textureView: TextureView, cameraInfo: CameraInfo, callback: InitCallback) {
        handler.removeCallbacksAndMessages(null)
        preview = textureView
        handler.post { callback.onReady(CameraConfig(cameraInfo)) }
    }

    /** Answers later on the main thread: a blank picture the size of the preview, or an error without one. */
    fun takePicture(onPictureTaken: (Bitmap) -> Unit, onError: (Throwable) -> Unit) {
        val view = preview
        handler.post {
            when {
                view == null -> onError(IllegalStateException("camera is not open"))
                view.width <= 0 || view.height <= 0 -> onError(IllegalStateException("preview has no size yet"))
                else -> onPictureTaken(Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888))
            }
        }
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        preview = null
    }
}
