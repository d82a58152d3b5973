// Stand-in for the old Aliyun video player (com.alivc.player.AliVcMediaPlayer), which no registry serves.
// It decodes and draws nothing: it takes the source and the surface, reports prepared to its listener,
// and a started video has no frames, so it reports completed at once. stop() ends it.
package com.alivc.player

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceView

class AliVcMediaPlayer(context: Context, surfaceView: SurfaceView) {
    fun interface MediaPlayerPreparedListener {
        fun onPrepared()
    }

    fun interface MediaPlayerCompletedListener {
        fun onCompleted()
    }

    private val handler = Handler(Looper.getMainLooper())
    private var preparedListener: MediaPlayerPreparedListener? = null
    private var completedListener: MediaPlayerCompletedListener? = null
    private var prepared = false

    /** Nothing is drawn on the surface. */
    fun setVideoSurface(surface: Surface) {
    }

    fun setSurfaceChanged() {
    }

    /** Nothing is downloaded, so nothing is cached. */
    fun setPlayingCache(enable: Boolean, dir: String, maxSeconds: Int, maxMB: Long) {
    }

    fun setPreparedListener(listener: MediaPlayerPreparedListener?) {
        preparedListener = listener
    }

    fun setCompletedListener(listener: MediaPlayerCompletedListener?) {
        completedListener = listener
    }

    /** Reports prepared later on the main thread; an empty source never prepares. */
    fun prepareToPlay(url: String?) {
        prepared = false
        if (url.isNullOrEmpty()) return
        handler.post {
            prepared = true
            preparedListener?.onPrepared()
        }
    }

    fun play() {
        if (!prepared) return
        handler.post {
            prepared = false
            completedListener?.onCompleted()
        }
    }

    /** Drops what is pending; no completion follows. */
    fun stop() {
        prepared = false
        handler.removeCallbacksAndMessages(null)
    }

    /** Frees the player: drops what is pending and its listeners. */
    fun destroy() {
        stop()
        preparedListener = null
        completedListener = null
    }
}
