/*
 * Holds the words string of one OcrResult entry; it stays null until set.
 */
package com.dorvodex.arthour.bean.beans

class OcrResultWord {
    var words: String? = null
}
