/*
 * Sends a share result back to BookDetailActivity on its UI thread: success calls shareAdd, and
 * failure shows "分享失败".
 */
package com.dorvodex.arthour.activity

import com.dorvodex.arthour.interfaces.Cback

class BookDetailShareCallback(val activity: BookDetailActivity) : Cback<String> {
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
