package com.dorvodex.arthour.activity

import com.dorvodex.arthour.interfaces.Cback

/**
 * Same as BookDetailWxSessionShareCallback; used for the QQ share.
 */
class BookDetailQqShareCallback(val activity: BookDetailActivity) : Cback<String> {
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
