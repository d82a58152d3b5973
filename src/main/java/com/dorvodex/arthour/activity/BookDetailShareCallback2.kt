package com.dorvodex.arthour.activity

import com.dorvodex.arthour.interfaces.Cback

/**
 * Same as BookDetailShareCallback1; used for WeChat share with scene value 1.
 */
class BookDetailShareCallback2(val activity: BookDetailActivity) : Cback<String> {
    override fun onSuccess(data: String){
        activity.runOnUiThread {
            activity.shareAdd()
        }
    }


    override fun onErr(errCode: Int, errorDesc: String) {
        activity.runOnUiThread {
            activity.showMessage("分享失败")
        }
    }
}
