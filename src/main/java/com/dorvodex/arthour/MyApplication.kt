/*
 * Application subclass built on LitePalApplication that keeps process-wide state in companion
 * fields and sets up third-party SDKs. onCreate stores the application as appContext and records
 * whether the device is a tablet. initConfig is called separately and relies on appContext: it
 * registers the WeChat API, starts push and statistics only when the saved protocol flag is true,
 * and installs the video player configuration.
 */
package com.dorvodex.arthour

import android.app.Application
import android.content.Context
import androidx.multidex.MultiDex
import cn.jpush.android.api.JPushInterface
import com.baidu.mobstat.StatService
import com.dorvodex.arthour.bean.beans.InitialData
import com.dorvodex.arthour.bean.beans.LoginUser
import com.dorvodex.arthour.bean.beans.NoticeList
import com.dorvodex.arthour.bean.beans.UserDetail
import com.dorvodex.arthour.bean.beans.UserTryData
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.litepal.LitePalApplication
import xyz.doikki.videoplayer.exo.ExoMediaPlayerFactory
import xyz.doikki.videoplayer.ijk.IjkPlayerFactory
import xyz.doikki.videoplayer.player.VideoViewConfig
import xyz.doikki.videoplayer.player.VideoViewManager

class MyApplication: LitePalApplication() {

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // MultiDex.install follows super.attachBaseContext so the extra dex files can be loaded
        // before onCreate runs.
        MultiDex.install(base)
    }

    companion object {
        /**
         * Assigned only in onCreate; reading it earlier, including calling initConfig before
         * onCreate, throws UninitializedPropertyAccessException.
         */
        lateinit var appContext: Application
        var isPad = false
        var loginUser: LoginUser? = null
        var userDetail: UserDetail? = null
        var userTryData: UserTryData? = null
        var iwxapi: IWXAPI? = null
        var isGuest = false
        var initialData: InitialData? = null
        var notice: ArrayList<NoticeList>? = null
        var isNeedLogout = false
        var address: String? = null

        fun initConfig() {
            iwxapi = WXAPIFactory.createWXAPI(appContext, Constants.wechat_id)
            // iwxapi was assigned on the previous line, so the non-null assertion holds here.
            iwxapi!!.registerApp(Constants.wechat_id)

            // false is passed as the default, so push and statistics stay off until the flag has
            // been saved as true.
            val agreeProtocol = SPUtils.get(appContext, "agreeProtocol", false) as Boolean
            if (agreeProtocol){
                JPushInterface.setDebugMode(false)
                JPushInterface.init(appContext)
                StatService.autoTrace(appContext, true, false)
            }
            VideoViewManager.setConfig(
                VideoViewConfig.newBuilder()
                    .setLogEnabled(false)
                    .setPlayerFactory(IjkPlayerFactory.create())
                    .setPlayerFactory(ExoMediaPlayerFactory.create())
                    .build())

        }
    }

    override fun onCreate() {
        super.onCreate()
        appContext = this
        isPad = CommonUtils.isPad(this)
    }
}
