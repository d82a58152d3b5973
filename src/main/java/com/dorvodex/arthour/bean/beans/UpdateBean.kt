/*
 * Describes an available app update: its url, version, info text and forceVersion threshold.
 */
package com.dorvodex.arthour.bean.beans

data class UpdateBean(
        var updateTime: Long? = null,
        var url: String? = null,
        var version: Int? = null,
        // 对版本 forceVersion 以内的版本强制更新
        var forceVersion: Int? = null,
        var info: String? = null
)
