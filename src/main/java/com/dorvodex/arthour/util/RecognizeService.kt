package com.dorvodex.arthour.util

import android.content.Context
import com.baidu.ocr.sdk.OCR
import com.baidu.ocr.sdk.OnResultListener
import com.baidu.ocr.sdk.exception.OCRError
import com.baidu.ocr.sdk.model.GeneralBasicParams
import com.baidu.ocr.sdk.model.GeneralResult
import java.io.File

/**
 * Text recognition of a picture file through the OCR client, which must have its access token
 * already (MyCameraActivity asks for it when it opens).
 */
object RecognizeService {

    /** Gets the OCR JSON on success, null on any error. */
    fun interface ServiceListener {
        fun onResult(result: String?)
    }

    fun recAccurateBasic(ctx: Context, filePath: String?, listener: ServiceListener) {
        val p = GeneralBasicParams()
        p.imageFile = if (filePath == null) null else File(filePath)
        OCR.getInstance(ctx).recognizeAccurateBasic(p, object : OnResultListener<GeneralResult> {
            override fun onResult(result: GeneralResult) {
                listener.onResult(result.jsonRes)
            }

            override fun onError(error: OCRError) {
                listener.onResult(null)
            }
        })
    }
}
