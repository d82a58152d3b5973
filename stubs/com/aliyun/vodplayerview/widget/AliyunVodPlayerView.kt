// Stand-in for the old Aliyun VOD player view (com.aliyun.vodplayerview.widget.AliyunVodPlayerView), which no
// registry serves. It draws nothing (an empty FrameLayout, so it has no back button either): given a play auth
// it plays a video without frames, which ends at once and reports the end through OnClickBack.onReplay.
// A play auth without a video id or auth is refused through the time-expired listener.
package com.aliyun.vodplayerview.widget

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.widget.FrameLayout
import com.aliyun.vodplayer.media.AliyunPlayAuth

class AliyunVodPlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    fun interface OnTimeExpiredErrorListener {
        fun onTimeExpiredError()
    }

    fun interface OnPressBackListener {
        fun onPressBack()
    }

    interface OnClickBack {
        fun onExit()
        fun onReplay()
    }

    private val player = Handler(Looper.getMainLooper())
    private var timeExpiredListener: OnTimeExpiredErrorListener? = null
    private var clickBack: OnClickBack? = null

    fun setOnTimeExpiredErrorListener(listener: OnTimeExpiredErrorListener?) {
        timeExpiredListener = listener
    }

    /** No back button is drawn, so this listener is never called. */
    fun setPressBackListener(listener: OnPressBackListener?) {
    }

    fun setClickBackListener(listener: OnClickBack?) {
        clickBack = listener
    }

    /** Plays later on the main thread: refused, or ended at once. */
    fun setAuthInfo(auth: AliyunPlayAuth) {
        player.removeCallbacksAndMessages(null)
        player.post {
            if (auth.vid.isNullOrEmpty() || auth.playAuth.isNullOrEmpty()) timeExpiredListener?.onTimeExpiredError()
            else clickBack?.onReplay()
        }
    }

    /** Drops what is pending; the video does not end while paused. */
    fun pause() {
        player.removeCallbacksAndMessages(null)
    }

    fun onDestroy() {
        player.removeCallbacksAndMessages(null)
        timeExpiredListener = null
        clickBack = null
    }
}
