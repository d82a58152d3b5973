/*
 * Plays one video from the url and name extras and keeps the screen on. initPlayer attaches a
 * standard controller to the player, with prepare, complete, error, title, control and gesture
 * views, and starts the player on a proxied url. The player is kept in mVideoView so that the
 * lifecycle methods can pause, resume and release it.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.util.cache.ProxyVideoCacheManager
import xyz.doikki.videocontroller.StandardVideoController
import xyz.doikki.videocontroller.component.CompleteView
import xyz.doikki.videocontroller.component.ErrorView
import xyz.doikki.videocontroller.component.GestureView
import xyz.doikki.videocontroller.component.PrepareView
import xyz.doikki.videocontroller.component.TitleView
import xyz.doikki.videocontroller.component.VodControlView
import xyz.doikki.videoplayer.player.VideoView

class VideoPlayer2Activity : BaseHorizActivity(){

    /**
     * Nullable, so the safe calls below are skipped if the player view was not found.
     */
    var mVideoView: VideoView? = null
    private var url: String = ""
    private var name = ""
    override fun initViews() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_video_player1)
        // Both extras are required; the !! throws if either is missing.
        url = intent.getStringExtra("url")!!
        name = intent.getStringExtra("name")!!
        initPlayer()
    }

    override fun clickButton(v: View) {
    }

    private fun initPlayer(){
        mVideoView = findViewById<VideoView>(R.id.player)
        if (intent != null){
            val context = this
            val controller = StandardVideoController(context)
            controller.setEnableOrientation(true)
            val prepareView = PrepareView(context)//准备播放界面
            prepareView.setClickStart()
            val thumb = prepareView.findViewById<ImageView>(R.id.thumb)//封面图
            // The cover image is loaded from the video url itself.
            Glide.with(this).load(url).into(thumb)
            controller.addControlComponent(prepareView)
            controller.addControlComponent(CompleteView(context))//自动完成播放界面
            controller.addControlComponent(ErrorView(context))//错误界面
            val titleView = TitleView(context)//标题栏
            controller.addControlComponent(titleView)
            controller.addControlComponent(VodControlView(context))//点播控制条
            controller.addControlComponent(GestureView(context))//滑动控制视图
            titleView.setTitle(name)
            this.mVideoView?.setVideoController(controller)
            val proxy = ProxyVideoCacheManager.getProxy(context)
            // The player gets the url returned by the proxy from ProxyVideoCacheManager, not url
            // directly.
            val proxyUrl = proxy.getProxyUrl(url)
            this.mVideoView?.setUrl(proxyUrl)
            this.mVideoView?.start()
        }
    }
    override fun onPause() {
        super.onPause()

        // Playback is paused while the screen is hidden, and onResume continues it.
        mVideoView?.pause()
    }

    override fun onResume() {
        super.onResume()
        mVideoView?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The player is released only when the screen goes away.
        mVideoView?.release()
    }
}
