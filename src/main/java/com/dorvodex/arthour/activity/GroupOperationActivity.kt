package com.dorvodex.arthour.activity

import android.content.Intent
import android.graphics.Paint
import android.view.View
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.BookDetailBean
import com.dorvodex.arthour.bean.entity.AliGroupBuyOrderEntity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.dialog.GroupBuyDialog
import com.dorvodex.arthour.dialog.PayWayChooseDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.PayUtil
import com.dorvodex.arthour.util.ShareUtil
import com.dorvodex.arthour.view.RoundedImageView

class GroupOperationActivity : BaseActivity() {


    /**
     * The book this group buy is for, passed as the "it" extra.
     */
    private lateinit var bookDetail: BookDetailBean
    private lateinit var payUtil: PayUtil

    /**
     * Group-buy code from the open-group response. It stays empty until callPayTask succeeds and
     * is copied into the share dialog once payment succeeds.
     */
    private var code: String = ""

    override fun initViews() {
        setContentView(R.layout.activity_group_operation)
        // The "it" extra is required: if it is missing, !! throws while the screen opens.
        bookDetail = intent.getParcelableExtra("it")!!

        Glide.with(context)
            .load(bookDetail.bookImage)
            .error(R.mipmap.error_short)
            .into(findViewById<RoundedImageView>(R.id.cover_iv))
        findViewById<TextView>(R.id.title_tv).text = "发起拼团"
        findViewById<TextView>(R.id.bname_tv).text = bookDetail.bookName.toString()
        // If groupBuyPrice is null, the label shows ￥0.
        findViewById<TextView>(R.id.price_tv).text = "￥" + (bookDetail.groupBuyPrice ?: 0)
        findViewById<TextView>(R.id.origin_price).text = "原价:" + bookDetail.price
        // The OR keeps the paint's existing flags and only adds strike-through.
        findViewById<TextView>(R.id.origin_price).paint.run { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
        payUtil = PayUtil.getInstance(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                runOnUiThread {
                    // RESULT_OK is set before the dialog opens, so the caller
                    // gets it however the dialog is closed.
                    setResult(RESULT_OK)
                    val dialog = GroupBuyDialog()
                    dialog.code = code
                    dialog.origin = "${bookDetail.price}"
                    dialog.groupPrice = "${bookDetail.groupBuyPrice}"
                    dialog.bname = bookDetail.bookName.toString()
                    dialog.user = MyApplication.loginUser?.nickName.toString()
                    dialog.bookId = bookDetail.id
                    dialog.resp = object : ResponseListener<Int> {
                        override fun response(data: Int) {
                            // Values 0 and 1 both share to WeChat and pass that value on as
                            // share2wx's third argument. Value 3 shares to QQ, and 100 opens the
                            // success web page with request code 5. Any other value does nothing.
                            when (data) {
                                // The dialog's cardBitmap must exist by now, or !! throws.
                                0 -> ShareUtil.share2wx(context, dialog.cardBitmap!!, 0, object : Cback<String> {
                                    override fun onSuccess(data: String) {
                                        runOnUiThread {
                                            shareAdd()
                                        }
                                    }

                                    override fun onErr(errCode: Int, errorDesc: String) {
                                        runOnUiThread {
                                            showMessage("分享失败")
                                        }
                                    }
                                })
                                1 -> ShareUtil.share2wx(context, dialog.cardBitmap!!, 1, object : Cback<String> {
                                    override fun onSuccess(data: String) {
                                        runOnUiThread {
                                            shareAdd()
                                        }
                                    }

                                    override fun onErr(errCode: Int, errorDesc: String) {
                                        runOnUiThread {
                                            showMessage("分享失败")
                                        }
                                    }
                                })
                                3 -> ShareUtil.share2qq(context, dialog.cardBitmap!!, object : Cback<String> {
                                    override fun onSuccess(data: String) {
                                        runOnUiThread {
                                            shareAdd()
                                        }
                                    }

                                    override fun onErr(errCode: Int, errorDesc: String) {
                                        runOnUiThread {
                                            showMessage("分享失败")
                                        }
                                    }
                                })
                                100 -> startActivityForResult(
                                    Intent(context, StaticWebActivity::class.java)
                                        .putExtra("title", "拼团成功")
                                        .putExtra("url", Constants.buySucceed),
                                    5)
                            }


                        }
                    }
                    dialog.show(fragmentManager, "gbd")
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * Reports a completed share to the server through setEfficiency, with 1 as the only non-null
     * argument. On success nothing changes on screen; on failure the server error is shown.
     */
    fun shareAdd() {
        Api.setEfficiency(null, 1, null, null, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread { }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.close_iv -> finish()
            R.id.pay_tv -> {
                // Payment only starts while boughtStatus is null. Any non-null status, whatever
                // its value, blocks it with a message asking the user to check whether the book
                // was already bought.
                if (bookDetail.boughtStatus == null) {
                    showDialog()
                } else {
                    showMessage("请检查是否已购买")
                }
            }
        }
    }

    private fun showDialog() {
        val dialog = PayWayChooseDialog()
        // Choice 1 pays with "alipay" and choice 2 with "weixin". Any other response is ignored.
        // Balance payment is turned off for group buys.
        dialog.resp = object : ResponseListener<Int> {
            override fun response(data: Int) {
                when (data) {
                    1 -> callPayTask("alipay")
                    2 -> callPayTask("weixin")
                }
            }
        }
        dialog.balanceEnable = false
        dialog.show(fragmentManager, "")
    }

    /**
     * The progress dialog opened here is dismissed in all four callbacks, on success and on error.
     * openGroup takes two callbacks: the first receives an AliGroupBuyOrderEntity, the second a
     * string map used for WeChat Pay.
     */
    private fun callPayTask(payway: String) {
        showProgressDialog(true)
        Api.openGroup(bookDetail.id!!, payway, object : Cback<AliGroupBuyOrderEntity> {
            override fun onSuccess(data: AliGroupBuyOrderEntity) {
                runOnUiThread {
                    dialogCancel()
                    data.data.let {
                        // If data.data or its payInfo is null, no payment starts, the data-error
                        // message is shown, and code keeps its previous value.
                        if (it?.payInfo != null) {
                            payUtil.callAliPay(it.payInfo!!)
                            code = it.groupBuyCode ?: ""
                        } else {
                            showMessage("数据异常")
                        }
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        }, object : Cback<Map<String, String>> {
            override fun onSuccess(data: Map<String, String>) {
                runOnUiThread {
                    dialogCancel()
                    // If the map has no "code" key, toString stores the text "null" as the
                    // group-buy code.
                    code = data["code"].toString()
                    payUtil.callWxPay(data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }


    override fun onDestroy() {
        // Releases PayUtil before the activity is torn down. payUtil is always initialised by now,
        // because initViews assigns it.
        payUtil.release()
        super.onDestroy()
    }

}
