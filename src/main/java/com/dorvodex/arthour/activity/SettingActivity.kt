/*
 * Settings screen that routes each tap by view id. It opens an about dialog, offers a confirmed
 * cache clear, logs out, opens two web pages in StaticWebActivity, and flips a stored flag. The
 * flag lives in SPUtils under "useWatch" with a default of true, and refreshBtn keeps the icon in
 * wechat_iv in step with it. Slow actions show a progress dialog that each callback closes on the
 * UI thread.
 */
package com.dorvodex.arthour.activity

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.CacheManager
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import kotlinx.android.synthetic.main.activity_setting_mbsg.*

class SettingActivity : BaseActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_setting_mbsg)
        title_tv.text = "设置"
        // Runs at startup so the icon matches the stored value before the first tap.
        refreshBtn()
    }

    private fun refreshBtn() {
        val useWatch = SPUtils.get(context, "useWatch", true) as Boolean
        // The icon is the inverse of the flag: true shows default_off and false shows default_on.
        val icon = if (useWatch) R.mipmap.default_off else R.mipmap.default_on
        Glide.with(context).load(icon).into(wechat_iv)
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> {
                finish()
            }
            R.id.about_layout -> {
                val dialog = AlertDialog.Builder(context).create()
                dialog.setTitle("版本号:1.3.3")
                dialog.setMessage("示例工作室")
                // Its only button just dismisses the dialog.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定") { _, _ -> }
                dialog.show()
            }
            R.id.cache_layout -> {
                val dialog = AlertDialog.Builder(context).create()
                dialog.setTitle("确定清除缓存吗?")
                // The cache is cleared only after the user confirms, and the progress dialog stays
                // up until CacheManager calls back.
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定") { _, _ ->
                    showProgressDialog(false)
                    CacheManager.cleanCache(context, object : Cback<String> {
                        override fun onSuccess(data: String) {
                            runOnUiThread {
                                dialogCancel()
                                showMessage("已清除缓存!")
                            }
                        }

                        // A failure only closes the progress dialog and shows the user no message.
                        override fun onErr(errCode: Int, errorDesc: String) {
                            runOnUiThread {
                                dialogCancel()
                            }
                        }
                    })
                }
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消") { _, _ -> }
                dialog.show()
            }
            R.id.exit_layout -> {
                showProgressDialog(false)
                Api.logout(object : Cback<BaseEntity> {
                    override fun onSuccess(data: BaseEntity) {
                        runOnUiThread {
                            dialogCancel()
                            // CommonUtils.clearHeader runs before WelcomeActivity is started.
                            CommonUtils.clearHeader(context)
                            // CLEAR_TASK together with NEW_TASK removes the existing activities in
                            // the task, so Back cannot return to this screen.
                            startActivity(Intent(context, WelcomeActivity::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK))
                        }
                    }

                    // On failure clearHeader is not called and the screen stays open.
                    override fun onErr(errCode: Int, errorDesc: String) {
                        runOnUiThread {
                            dialogCancel()
                            showErrMsg(errCode, errorDesc)
                        }
                    }
                })
            }
            R.id.privacy -> {
                // Type "url" makes StaticWebActivity call loadUrl instead of loadData.
                startActivity(Intent(context, StaticWebActivity::class.java).putExtra("type", "url").putExtra("title", "隐私政策与用户协议").putExtra("url", Constants.registerProtocol))
            }
            R.id.unsubscribe -> {
                startActivity(Intent(context, StaticWebActivity::class.java).putExtra("type", "url").putExtra("title", "注销用户").putExtra("url", Constants.unsubscribeProtocol))
            }
            R.id.wifi_layout -> {
                // Reads the flag and writes its negation. With nothing stored, the first tap turns
                // true into false and the icon becomes default_on.
                val useWatch = SPUtils.get(context, "useWatch", true) as Boolean
                SPUtils.put(context, "useWatch", !useWatch)
                refreshBtn()
            }
        }
    }
}
