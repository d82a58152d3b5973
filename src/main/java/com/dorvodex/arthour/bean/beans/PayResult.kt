/*
 * Parses a raw payment result string made of semicolon-separated key={value} segments into
 * resultStatus, result and memo. The no-argument constructor and an empty input both leave all
 * three null.
 */
package com.dorvodex.arthour.bean.beans

import android.text.TextUtils

class PayResult {
    var resultStatus: String? = null
    var result: String? = null
    var memo: String? = null

    constructor() {}

    constructor(rawResult: String) {
        if (TextUtils.isEmpty(rawResult)) {
            return
        }
        // Trailing empty segments left by a final semicolon are dropped before matching.
        val resultParams: Array<String> = rawResult.split(";".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
        for (resultParam in resultParams) {
            if (resultParam.startsWith("resultStatus")) {
                this.resultStatus = gatValue(resultParam, "resultStatus")
            }
            if (resultParam.startsWith("result")) {
                this.result = gatValue(resultParam, "result")
            }
            if (resultParam.startsWith("memo")) {
                this.memo = gatValue(resultParam, "memo")
            }
        }
    }

    // Extracts the text between "key={" and the last "}"
    private fun gatValue(content: String, key: String): String {
        val prefix = "$key={"
        // For "memo={ok}" the prefix is 6 long at index 0 and the last brace is at 8, so
        // substring(6, 8) gives "ok".
        return content.substring(content.indexOf(prefix) + prefix.length, content.lastIndexOf("}"))
    }
}
