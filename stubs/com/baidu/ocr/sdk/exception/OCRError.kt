// Stand-in for the Baidu OCR client's error (com.baidu.ocr.sdk.exception.OCRError).
package com.baidu.ocr.sdk.exception

class OCRError(message: String) : Exception(message)
