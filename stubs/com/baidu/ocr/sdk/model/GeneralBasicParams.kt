// Stand-in for the Baidu OCR client's request of a basic text recognition (com.baidu.ocr.sdk.model.GeneralBasicParams).
package com.baidu.ocr.sdk.model

import java.io.File

class GeneralBasicParams {
    /** The picture to read. */
    var imageFile: File? = null
}
