/*
 * Holds two nullable strings, py and file, with no behaviour.
 */
package com.dorvodex.arthour.bean.beans

class VoiceData {
    var py: String? = null
    var file: String? = null
}
