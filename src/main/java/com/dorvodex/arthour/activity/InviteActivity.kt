/*
 * Builds the invite screen: a card with the user's portrait, learning stats, reward amounts, a
 * chosen background and a QR code that encodes an invite URL plus the user id. The QR code is
 * built on a worker thread and then placed into two image views on the UI thread. Api.getShareBg
 * fills imgs, and ChangeBgDialog reads that list; its Int reply either selects one of those preset
 * images or switches to the dialog's custom bitmap. Saving and sharing both hide pick_layout, wait
 * 300 ms, draw card_layout1 into a bitmap and show pick_layout again. Each successful share is
 * then reported through Api.setEfficiency.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.StrArrEntity
import com.dorvodex.arthour.dialog.ChangeBgDialog
import com.dorvodex.arthour.dialog.ShareInviteDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.BitmapUtils
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.util.ShareUtil
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.zxing.encoding.EncodingUtils

/**
 * Silences the deprecation warnings for the activity's fragmentManager, which shows both dialogs.
 */
@Suppress("DEPRECATION")
class InviteActivity : BaseActivity() {
    /**
     * onRequestPermissionsResult compares this code with PERMISSIONS_WRITE. Only this one opens
     * the background dialog, and only when every permission was granted.
     */
    private val PERMISSIONS_REQUEST = 1
    private val PERMISSIONS_WRITE = 2
    private val needPermission: ArrayList<String> = ArrayList()
    /**
     * Kept as a field so that onActivityResult and the response callback reach the same instance.
     * Each call to showViewDialog replaces it.
     */
    private var bgDialog: ChangeBgDialog? = null
    /**
     * Holds the URLs of the preset backgrounds. An index from the dialog maps into this list. It
     * is cleared and refilled on each successful getShareBg reply and stays empty until then.
     */
    private val imgs = ArrayList<String>()
    /**
     * The QR code's side length in pixels, converted from 60dp when the activity is constructed.
     * It is therefore ready before initViews starts the QR thread.
     */
    private val dp60 = ScreenUtils.dp2px(MyApplication.appContext, 60f)

    override fun initViews() {
        setContentView(R.layout.activity_invite)
        findViewById<TextView>(R.id.title_tv).text = "邀请好友"
        findViewById<TextView>(R.id.right_btn).visibility = View.VISIBLE
        findViewById<TextView>(R.id.right_btn).text = "邀请记录"
        // Starts building the QR code early, so it can run while the rest of the views are set up.
        loadDataTask()

        findViewById<FrameLayout>(R.id.card_layout1).setOnLongClickListener {
            // Asks for the storage permissions and saves the card if they are granted. A denial
            // does nothing. Returning true consumes the long press.
            requestPerm({ add(Manifest.permission.READ_EXTERNAL_STORAGE);add(Manifest.permission.WRITE_EXTERNAL_STORAGE) }, { _, _ -> savePhoto() }, { _, _ -> })
            true
        }
        // The portrait and stats are filled only for a logged-in user. userDetail may still be
        // null, in which case both counts show 0.
        if (MyApplication.loginUser != null) {
            Glide.with(context).load("${MyApplication.loginUser?.userPortrait}").error(R.mipmap.portrait_df).into(findViewById<RoundedImageView>(R.id.portrait_riv))
            Glide.with(context).load("${MyApplication.loginUser?.userPortrait}").error(R.mipmap.portrait_df).into(findViewById<RoundedImageView>(R.id.portrait_riv1))
            findViewById<TextView>(R.id.days_tv).text = "${MyApplication.userDetail?.sumLearnDay?.toInt() ?: 0}"
            findViewById<TextView>(R.id.count_tv).text = "${MyApplication.userDetail?.sumWord?.toInt() ?: 0}"
        }
        // The callback uses runOnUiThread before it touches views. Only the first URL is loaded
        // into the card, but the whole list is kept for the dialog.
        Api.getShareBg(object : Cback<StrArrEntity> {
            override fun onSuccess(data: StrArrEntity) {
                runOnUiThread {
                    imgs.clear()
                    data.data?.apply {
                        if (isNotEmpty()) {
                            Glide.with(context).load(get(0)).into(findViewById<RoundedImageView>(R.id.preinstall_iv))
                            imgs.addAll(this)
                        }
                    }
                }
            }

            // Failures are ignored, so imgs keeps whatever it held before.
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {}
            }
        })
        // Both reward amounts fall back to "20" when initialData or its field is null. The share
        // dialog uses the same defaults.
        findViewById<TextView>(R.id.donate_tv).text = (MyApplication.initialData?.recommendRewardAmount?:"20")
        findViewById<TextView>(R.id.donate1_tv).text = (MyApplication.initialData?.recommendBuyRewardAmount?:"20")
    }

    /**
     * Hiding pick_layout and then waiting 300 ms lets the card redraw without it. The drawing then
     * copies the card at its current width and height into an ARGB_8888 bitmap.
     */
    internal fun savePhoto() {
        findViewById<LinearLayout>(R.id.pick_layout).visibility = View.INVISIBLE
        findViewById<FrameLayout>(R.id.card_layout1).postDelayed({
            findViewById<FrameLayout>(R.id.card_layout1).apply {
                val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                draw(Canvas(bitmap))
                BitmapUtils.saveImage(bitmap, this@InviteActivity)
                showMessage("图片保存成功")
            }
            // pick_layout is restored only after the image has been saved.
            findViewById<LinearLayout>(R.id.pick_layout).visibility = View.VISIBLE
        }, 300)
    }

    /**
     * Asks for the same storage permissions as the long press, but success opens the background
     * dialog instead of saving.
     */
    private fun preCheck() {
        requestPerm({ add(Manifest.permission.READ_EXTERNAL_STORAGE);add(Manifest.permission.WRITE_EXTERNAL_STORAGE) }, { _, _ -> showViewDialog() }, { _, _ -> })
    }

    /**
     * Each call creates a fresh dialog. It receives the current portrait, the stats (0 when
     * missing) and the imgs list.
     */
    private fun showViewDialog() {
        bgDialog = ChangeBgDialog()
        bgDialog?.portrait = "${MyApplication.loginUser?.userPortrait}"
        bgDialog?.days = "${MyApplication.userDetail?.sumLearnDay?.toInt() ?: 0}"
        bgDialog?.count = "${MyApplication.userDetail?.sumWord?.toInt() ?: 0}"
        bgDialog?.imgs = imgs
        bgDialog?.resp = object : ResponseListener<Int> {
            override fun response(data: Int) {
                // -1, or any index past the end of imgs, selects the custom background taken from
                // the dialog's bitmap. For example, with 3 URLs, a reply of 2 loads the third
                // preset, while a reply of 3 shows custom_layout.
                if (data == -1 || data >= imgs.size) {
                    findViewById<FrameLayout>(R.id.preinstall_layout).visibility = View.GONE
                    findViewById<FrameLayout>(R.id.custom_layout).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.bg_iv).setImageBitmap(bgDialog?.bitmap)
                } else {
                    findViewById<FrameLayout>(R.id.preinstall_layout).visibility = View.VISIBLE
                    findViewById<FrameLayout>(R.id.custom_layout).visibility = View.GONE
                    Glide.with(context).load(imgs[data]).into(findViewById<RoundedImageView>(R.id.preinstall_iv))
                }
            }
        }
        bgDialog?.show(fragmentManager, "")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results go to the dialog so it can handle what it launched. Before the dialog has been
        // opened, bgDialog is null and nothing happens.
        bgDialog?.onResult(requestCode, resultCode, data)
    }

    /**
     * A request counts as granted only when the number of PERMISSION_GRANTED entries equals the
     * number of results.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PERMISSIONS_REQUEST == requestCode) {
            if (grantResults.filter { it == PackageManager.PERMISSION_GRANTED }.size == grantResults.size) {
                showViewDialog()
            } else {
                showMessage("请打开权限")
            }
        } else if (PERMISSIONS_WRITE == requestCode) {
            if (grantResults.filter { it == PackageManager.PERMISSION_GRANTED }.size == grantResults.size) {
                showMessage("已获取权限")
            } else {
                showMessage("请打开权限")
            }
        }
        // super is called after this activity has handled its own request codes.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Runs the encoding on a plain thread and stores the result in bmp. When the user id is known,
     * the content is Constants.inviteURL followed by that id; otherwise it is a fixed string.
     */
    private fun loadDataTask() {
        Thread {
            bmp = EncodingUtils.createQRCode(if (MyApplication.loginUser?.id != null) {
                "${Constants.inviteURL}${MyApplication.loginUser?.id}"
            } else {
                "testContent://abc.123.com"
            }, dp60, dp60, null)
            // Views may be touched only on the UI thread, so both QR views receive the same bitmap
            // there.
            runOnUiThread {
                findViewById<ImageView>(R.id.qr_iv1).setImageBitmap(bmp)
                findViewById<ImageView>(R.id.qr_iv).setImageBitmap(bmp)
            }
        }.start()
    }

    /**
     * The bitmaps are recycled before super.onDestroy.
     */
    override fun onDestroy() {
        bmp?.recycle()
        bitmap?.recycle()
        super.onDestroy()
    }

    private var bitmap: Bitmap? = null

    /**
     * Reports a completed share, passing 1 with the other arguments null. Success is ignored, and
     * failures go to showErrMsg.
     */
    internal fun shareAdd() {
        Api.setEfficiency(null, 1, null, null, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {}
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    /**
     * Chooses the action from the clicked view's id. Ids that are not listed do nothing.
     */
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.preinstall_rl -> {
                preCheck()
            }
            R.id.back_btn -> {
                finish()
            }
            R.id.invite_btn -> {
                // The share dialog gets the reward amounts. Its Int reply chooses where the card
                // image is sent.
                ShareInviteDialog().apply {
                    donate = "${MyApplication.initialData?.recommendRewardAmount?:"20"}"
                    buyDonate = "${MyApplication.initialData?.recommendBuyRewardAmount?:"20"}"
                    resp = object : ResponseListener<Int> {
                        override fun response(data: Int) {
                            // Uses the same hide, wait 300 ms, then draw sequence as savePhoto.
                            // Here pick_layout is restored as soon as drawing finishes, before the
                            // share call.
                            this@InviteActivity.findViewById<LinearLayout>(R.id.pick_layout).visibility = View.INVISIBLE
                            this@InviteActivity.findViewById<FrameLayout>(R.id.card_layout1).postDelayed({
                                this@InviteActivity.findViewById<FrameLayout>(R.id.card_layout1).apply {
                                    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
                                    draw(Canvas(bitmap))
                                    this@InviteActivity.findViewById<LinearLayout>(R.id.pick_layout).visibility = View.VISIBLE
                                    // Replies 0 and 1 both share to WeChat and pass that number to
                                    // share2wx. Reply 3 shares to QQ. Any other value draws the
                                    // bitmap but sends nothing.
                                    when (data) {
                                        0 -> { //wx
                                            ShareUtil.share2wx(this@InviteActivity.context, bitmap, 0, object : Cback<String> {
                                                override fun onSuccess(data: String) {
                                                    // Only a successful share is reported to the server.
                                                    // A failure shows a message and reports nothing.
                                                    runOnUiThread { shareAdd() }
                                                }

                                                override fun onErr(errCode: Int, errorDesc: String) {
                                                    runOnUiThread { showMessage("分享失败") }
                                                }
                                            })
                                        }
                                        1 -> {
                                            ShareUtil.share2wx(this@InviteActivity.context, bitmap, 1, object : Cback<String> {
                                                override fun onSuccess(data: String) {
                                                    runOnUiThread { shareAdd() }
                                                }

                                                override fun onErr(errCode: Int, errorDesc: String) {
                                                    runOnUiThread { showMessage("分享失败") }
                                                }
                                            })
                                        }
                                        3 -> { //qq
                                            ShareUtil.share2qq(this@InviteActivity.context, bitmap, object : Cback<String> {
                                                override fun onSuccess(data: String) {
                                                    runOnUiThread { shareAdd() }
                                                }

                                                override fun onErr(errCode: Int, errorDesc: String) {
                                                    runOnUiThread { showMessage("分享失败") }
                                                }
                                            })
                                        }
                                    }
                                }
                            }, 300)
                        }
                    }
                }.show(fragmentManager, "sid")
            }
            // Opens the screen that lists invitation records.
            R.id.right_btn -> {
                startActivity(Intent(context, InvitationRecordActivity::class.java))
            }
        }
    }

    /**
     * This screen's own QR code, also read by its ChangeBgDialog. Each new load replaces it, and
     * onDestroy recycles whatever it holds at that point.
     */
    var bmp: Bitmap? = null
}
