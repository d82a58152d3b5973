/*
 * Wraps a response's message, success flag, type and AliyunToken data, all nullable.
 */
package com.dorvodex.arthour.bean.beans

class OssArgsOut {
    var message: String? =null
    var success: Boolean? =null
    var type: String? =null
    var data: AliyunToken? =null
}
