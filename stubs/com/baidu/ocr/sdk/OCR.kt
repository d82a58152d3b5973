// Stand-in for the Baidu OCR cloud client (com.baidu.ocr.sdk.OCR), which no registry serves.
// There is no OCR cloud here: with the licence file in the assets it hands out a token, and a recognition
// answers, like the cloud finding no text, with an empty words_result in the cloud's JSON shape.
package com.baidu.ocr.sdk

import android.content.Context
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.AccessToken
import com.baidu.ocr.sdk.model.GeneralBasicParams
import com.baidu.ocr.sdk.model.GeneralResult
import java.io.IOException

class OCR private constructor() {
    private var token: AccessToken? = null

    /** Answers on the calling thread: a token when the licence file is in the assets, else an error. */
    fun initAccessToken(listener: OnResultListener<AccessToken>, licenseFile: String, context: Context) {
        try {
            context.assets.open(licenseFile).close()
        } catch (e: IOException) {
            listener.onError(OCRError("licence file $licenseFile not found"))
            return
        }
        val t = AccessToken("local-" + System.currentTimeMillis())
        token = t
        listener.onResult(t)
    }

    /** Answers on the calling thread: an error without a token or an image file, else no words. */
    fun recognizeAccurateBasic(params: GeneralBasicParams, listener: OnResultListener<GeneralResult>) {
        val file = params.imageFile
        when {
            token == null -> listener.onError(OCRError("no access token, call initAccessToken first"))
            file == null || !file.isFile -> listener.onError(OCRError("image file not found"))
            else -> listener.onResult(
                GeneralResult("{\"log_id\":${System.currentTimeMillis()},\"words_result_num\":0,\"words_result\":[]}")
            )
        }
    }

    companion object {
        private val instance = OCR()

        @JvmStatic
        fun getInstance(context: Context): OCR = instance
    }
}
