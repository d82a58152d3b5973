/*
 * Holds the request id, play authorization string and video metadata, all nullable.
 */
package com.dorvodex.arthour.bean.beans

data class PlayAuth(
    var requestId: String? = null,
    var playAuth: String? = null,
    var videoMeta: VideoMeta? = null
)
