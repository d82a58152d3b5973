// Stand-in for the old Aliyun VOD player's play source (com.aliyun.vodplayer.media.AliyunPlayAuth): a video id
// with the server's play auth, made by its builder.
package com.aliyun.vodplayer.media

class AliyunPlayAuth private constructor(val vid: String?, val playAuth: String?, val quality: String?) {
    class AliyunPlayAuthBuilder {
        private var vid: String? = null
        private var playAuth: String? = null
        private var quality: String? = null

        fun setVid(vid: String?) {
            this.vid = vid
        }

        fun setPlayAuth(playAuth: String?) {
            this.playAuth = playAuth
        }

        fun setQuality(quality: String?) {
            this.quality = quality
        }

        fun build(): AliyunPlayAuth = AliyunPlayAuth(vid, playAuth, quality)
    }
}
