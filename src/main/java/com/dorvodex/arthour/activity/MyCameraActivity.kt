/*
 * Shows a camera preview, captures a photo, crops a centered box out of it, saves the crop and
 * passes its path to a text recognizer, then returns any recognized text to the caller under the
 * "result" extra. Views and the recognizer's access token are set up first. The first available
 * camera opens on start and is released on stop. When the camera reports ready, the crop fractions
 * are recomputed from a fixed frame and box size, and a later capture click uses them.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.util.Log
import android.view.TextureView
import android.view.View
import android.widget.TextView
import co.infinum.goldeneye.GoldenEye
import co.infinum.goldeneye.InitCallback
import co.infinum.goldeneye.config.CameraConfig
import co.infinum.goldeneye.config.CameraInfo
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.util.BitmapUtils
import com.dorvodex.arthour.util.RecognizeService
import com.dorvodex.arthour.util.ScreenUtils
import java.text.DecimalFormat

class MyCameraActivity : BaseActivity() {
    private val TAG = "MyCameraActivity"
    private lateinit var goldenEye: GoldenEye

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.work_btn -> {
                goldenEye.takePicture({ data ->
                    showProgressDialog(false)
                    Thread {
                        // Cropping, saving and recognition run on a worker thread. The crop is the
                        // capture's size times the fractions, so a 1000x2000 capture with 0.326,
                        // 0.467, 0.347 and 0.065 gives a 347x130 crop at (326, 934).
                        var bitmap = Bitmap.createBitmap(
                            data,
                            (data.width * xs).toInt(),
                            (data.height * ys).toInt(),
                            (data.width * ws).toInt(),
                            (data.height * hs).toInt()
                        )
                        val path = BitmapUtils.saveImage(bitmap, context);
                        // The full capture is recycled only after the crop has been saved, so it
                        // must not be touched after this line.
                        data.recycle()
                        RecognizeService.recAccurateBasic(this, path) { info ->
                            runOnUiThread {
                                dialogCancel();
                                // The progress dialog closes in every case, but the screen
                                // finishes with a result only for non-empty text.
                                if (!info.isNullOrEmpty()) {
                                    setResult(Activity.RESULT_OK, Intent().putExtra("result",info))
                                    finish()
                                }
                            }
                        }
                    }.start()
                }, {
                    it.printStackTrace()
                    runOnUiThread { showMessage(it.message.toString()) }
                })
            }
        }
    }

    /**
     * Crop fractions of the captured image. These defaults hold until the camera-ready callback
     * overwrites them.
     */
    var xs = 0.266//横坐标系数
    var ys = 0.450//纵坐标系数
    var ws = 0.747//宽度系数
    var hs = 0.550//高度系数

    override fun initViews() {
        setContentView(R.layout.activity_my_camera)
        findViewById<TextView>(R.id.title_tv).text = "拍照识别文字"
        initGoldenEye()
        initAccessTokenLicenseFile()
    }

    private fun initAccessTokenLicenseFile() {
        // The token is read from the "aip.license" file. Success is only logged, and failure is
        // shown to the user.
        OCR.getInstance(this).initAccessToken(object : OnResultListener<AccessToken> {
            override fun onResult(result: AccessToken) {
                Log.e(TAG, "OCR初始化成功")
            }

            override fun onError(error: OCRError) {
                runOnUiThread { showMessage("OCR初始化失败:" + error.message) }
            }
        }, "aip.license", applicationContext)
    }

    override fun onStart() {
        super.onStart()
        // With no cameras listed, nothing is opened.
        if (goldenEye.availableCameras.isNotEmpty()) {
            openCamera(goldenEye.availableCameras[0])
        }
    }

    private fun openCamera(cameraInfo: CameraInfo) {
        goldenEye.open(findViewById<TextureView>(R.id.mTextureView), cameraInfo, object : InitCallback {
            override fun onReady(config: CameraConfig) {
                // Posted to the view's queue, so the fractions change on the UI thread at some
                // point after onReady returns.
                findViewById<TextureView>(R.id.mTextureView).post {
                    val frameWidth = ScreenUtils.dp2px(context, 576f)
                    val frameHeight = ScreenUtils.dp2px(context, 768f)
                    val boxWidth = ScreenUtils.dp2px(context, (200f)).toDouble()
                    val boxHeight = ScreenUtils.dp2px(context, (50f)).toDouble()
                    // Centers the box in the frame: a 1152 px frame with a 400 px box gives (1152
                    // - 400) / 2 / 1152 ≈ 0.326.
                    xs = (((frameWidth - boxWidth) / 2) / frameWidth)
                    ys = (((frameHeight - boxHeight) / 2) / frameHeight)
                    ws = (boxWidth / frameWidth)
                    hs = (boxHeight / frameHeight)
                    // Each fraction is rounded to three decimals by formatting it and parsing it
                    // back.
                    val df = DecimalFormat("0.000")
                    xs = df.format(xs).toDouble()
                    ys = df.format(ys).toDouble()
                    ws = df.format(ws).toDouble()
                    hs = df.format(hs).toDouble()
                }
                super.onReady(config)
            }

            override fun onError(t: Throwable) {
                Log.e(TAG, t.message.toString())
                runOnUiThread { showMessage(t.message.toString()) }
            }

        })
    }

    /**
     * Releasing here pairs with the open in onStart, so the camera is reopened each time the
     * screen becomes visible again.
     */
    override fun onStop() {
        goldenEye.release()
        super.onStop()
    }

    private fun initGoldenEye() {
        goldenEye = GoldenEye.Builder(this).build()
    }
}
