// Stand-in for the Baidu OCR client's callback (com.baidu.ocr.sdk.OnResultListener).
package com.baidu.ocr.sdk

import com.baidu.ocr.sdk.exception.OCRError

interface OnResultListener<T> {
    fun onResult(result: T)
    fun onError(error: OCRError)
}
