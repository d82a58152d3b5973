/*
 * Holds an OcrResult response's log id, direction, count and word entries, all nullable.
 */
package com.dorvodex.arthour.bean.beans

class OcrResult {
    var log_id: String? = null
    var direction: String? = null
    var words_result_num: Int? = null
    var words_result: ArrayList<OcrResultWord>? = null
}
