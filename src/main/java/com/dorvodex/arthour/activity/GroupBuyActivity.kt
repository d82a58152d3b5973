/*
 * Lets the user join an existing group purchase of a book by entering a 4-character group code and
 * paying with Alipay or WeChat. A click on cbtn passes through the length gate, then checkCode,
 * showDialog and callPayTask in that order. callPayTask chains two requests: the first joins the
 * group and the second fetches payment data. PayUtil reports the outcome through the callback
 * built in initViews. The pause flag drops that success handling while the group-operation screen
 * is in front.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.os.Parcelable
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.BookDetailBean
import com.dorvodex.arthour.bean.entity.StrEntity
import com.dorvodex.arthour.dialog.PayWayChooseDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.PayUtil

class GroupBuyActivity : BaseActivity() {
    /**
     * This is true only while the code field holds exactly 4 characters, and it is recomputed on
     * every text change.
     */
    private var clickable = false
    /**
     * checkCode assigns this field and callPayTask reads it, so the payment request depends on
     * checkCode having run first.
     */
    private lateinit var code:String
    private lateinit var bookDetail:BookDetailBean
    lateinit var payUtil:PayUtil
    /**
     * This flag is set when GroupOperationActivity is launched and cleared in onResume, and while
     * it is set the payment-success callback does nothing.
     */
    private var pause = false

    /**
     * 弹出选择支付方式弹窗
     */
    private fun showDialog(){
        val dialog = PayWayChooseDialog()
        dialog.resp = object : ResponseListener<Int>{
            override fun response(data: Int) {
                // A choice of 1 pays with Alipay and 2 pays with WeChat, while any other value
                // sends no request.
                when(data){
                    1->{
                        callPayTask("alipay")
                    }
                    2->{
                        callPayTask("weixin")
                    }
                }
            }
        }
        dialog.balanceEnable = false
        dialog.show(fragmentManager,"")
    }

    override fun onDestroy() {
        // The payUtil field is lateinit, so initViews must have assigned it before the activity is
        // destroyed.
        payUtil.release()
        super.onDestroy()
    }

    /**
     * 发起支付
     */
    private fun callPayTask(payway:String){
        showProgressDialog(true)
        // The first step sends the code and the book id, and the data field of its result, turned
        // into a string, identifies the order for the second step.
        Api.joinGroupFirstStep(code, bookDetail.id.toString(),
                object : Cback<StrEntity>{
                    override fun onSuccess(data: StrEntity) {
                        runOnUiThread {
                            // The StrEntity callback receives the string passed to callAliPay and
                            // the Map callback receives the parameters passed to callWxPay, and
                            // each one dismisses the progress dialog first.
                            Api.joinGroupPay(data.data.toString(), payway,
                                    object :Cback<StrEntity>{
                                        override fun onSuccess(data: StrEntity) {
                                            runOnUiThread {
                                                dialogCancel()
                                                // A null or empty string cannot be paid, so a
                                                // message is shown instead.
                                                if(data.data.isNullOrEmpty()){
                                                    showMessage("数据异常")
                                                }else{
                                                    payUtil.callAliPay(data.data!!)
                                                }
                                            }
                                        }

                                        override fun onErr(errCode: Int, errorDesc: String) {
                                            runOnUiThread {
                                                dialogCancel()
                                                showErrMsg(errCode, errorDesc)
                                            }
                                        }
                                    },
                                    object :Cback<Map<String, String>>{
                                        override fun onSuccess(data: Map<String, String>) {
                                            runOnUiThread {
                                                dialogCancel()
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
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        runOnUiThread {
                            dialogCancel()
                            showErrMsg(errCode, errorDesc)
                        }
                    }
                })
    }

    override fun onResume() {
        pause = false
        super.onResume()
    }

    override fun initViews() {
        setContentView(R.layout.activity_group_buy)
        findViewById<TextView>(R.id.title_tv).text="拼团"
        // On success, this callback opens the success web page with request code 5, marks the
        // result as RESULT_OK and finishes the activity.
        payUtil = PayUtil.getInstance(context, object :Cback<String>{
            override fun onSuccess(data: String) {
                // The flag is checked before switching threads, so a success that arrives while
                // GroupOperationActivity is in front is dropped.
                if(pause) return
                runOnUiThread {
                    startActivityForResult(Intent(context, StaticWebActivity::class.java)
                            .putExtra("title","拼团成功")
                            .putExtra("url", Constants.buySucceed),5)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })

        // The caller must put a BookDetailBean under "it", and a missing extra throws here.
        bookDetail = intent.getParcelableExtra<Parcelable>("it")!! as BookDetailBean

        val codeEt = findViewById<EditText>(R.id.code_et)
        codeEt.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // Only a length of exactly four enables payment, so "123" or "12345" leaves
                // clickable false.
                clickable = (s?.toString() ?: "").length == 4
            }
        })

    }

    private fun prePayJoin(){
        if(checkCode()) showDialog()
    }

    /**
     * 读取拼团码并确认不为空
     */
    private fun checkCode():Boolean{
        // The field is reread at click time and stored for callPayTask.
        code = findViewById<EditText>(R.id.code_et).text.toString()
        return code.isNotEmpty()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when {
            // A successful result from request 1 is passed on as this activity's result without
            // finishing it.
            requestCode == 1 && resultCode == Activity.RESULT_OK -> {
                setResult(Activity.RESULT_OK)
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_ll ->{
                finish()
            }
            R.id.func_tv ->{
                // The flag is set before launching so that a late payment callback cannot open the
                // success page over the group-operation screen.
                pause = true
                startActivityForResult(Intent(this, GroupOperationActivity::class.java)
                        .putExtra("it", bookDetail),1)
            }
            R.id.cbtn->{
                if(clickable){
                    prePayJoin()
                }else{
                    showMessage("请输入4位拼团码")
                }
            }
        }
    }
}
