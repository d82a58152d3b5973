/*
 * Shares the launcher icon as a bitmap through ShareUtil from three buttons: one share to QQ and
 * two shares to WeChat that differ only in the integer passed, 0 or 1. Each outcome is only
 * logged.
 */
package com.dorvodex.arthour.activity

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Log
import android.view.View

import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.util.ShareUtil

class LabActivity : BaseActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_lab)
        // clickButton relies on bmp being set here, because it is lateinit and reading it before
        // initViews would throw.
        bmp = BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher)
    }

    lateinit var bmp: Bitmap
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.share_qq -> {
                ShareUtil.share2qq(context, bmp, object : Cback<String> {
                    override fun onSuccess(data: String) {
                        Log.e("zzz", "share2qq 1")
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        Log.e("zzz", "share2qq 0")
                    }

                })
            }
            R.id.share_wx -> {
                // share_wx passes 0 and share_wxpy passes 1; otherwise the two calls are
                // identical.
                ShareUtil.share2wx(this, bmp, 0, object : Cback<String> {
                    override fun onSuccess(data: String) {
                        Log.e("zzz", "share2wx 1")
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        Log.e("zzz", "share2wx 0")
                    }

                })
            }
            R.id.share_wxpy -> {
                ShareUtil.share2wx(this, bmp, 1, object : Cback<String> {
                    override fun onSuccess(data: String) {
                        Log.e("zzz", "share2wx 1")
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        Log.e("zzz", "share2wx 0")
                    }

                })
            }
        }
    }
}
