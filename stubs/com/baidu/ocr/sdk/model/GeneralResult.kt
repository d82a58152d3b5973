// Stand-in for the Baidu OCR client's recognition result (com.baidu.ocr.sdk.model.GeneralResult).
package com.baidu.ocr.sdk.model

/** jsonRes is the cloud's answer as sent: {"log_id":..,"words_result_num":..,"words_result":[{"words":..}]}. */
class GeneralResult(val jsonRes: String)
