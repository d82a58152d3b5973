/*
 * Shows the success screen after a group buy or plain purchase, with the head teacher's WeChat QR
 * code, name and portrait and a greeting that highlights the teacher's name. All of this data is
 * read from the global MyApplication.initialData and loginUser once, in initViews. Every exit path
 * (close, chat, back) sets result code 1 before finishing, so the calling screen gets the same
 * code however this screen is left.
 */
package com.dorvodex.arthour.activity

import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity

class GroupJoinSucceedActivity : BaseActivity() {


    private lateinit var method: String

    override fun initViews() {
        setContentView(R.layout.activity_group_join)

        // The "method" extra is required: if it is absent, !! throws and the screen fails to open.
        // The value "group" selects the group-buy title, and any other value gets the purchase
        // title.
        method = intent.getStringExtra("method")!!
        if (method == "group") {
            findViewById<TextView>(R.id.title_tv).text = "拼团成功"
        } else {
            findViewById<TextView>(R.id.title_tv).text = "购买成功"
        }


        Glide.with(context)
            .load(MyApplication.initialData?.chargeTeacherInfo?.weixinCodeImage)
            .into(findViewById<ImageView>(R.id.qrcode))
        // If the teacher info or its name is null, Kotlin's toString on a nullable value shows the
        // literal text "null" instead of an empty label.
        findViewById<TextView>(R.id.wx_tv).text = MyApplication.initialData?.chargeTeacherInfo?.weixinName.toString()
        Glide.with(context)
            .load(MyApplication.initialData?.chargeTeacherInfo?.portrait)
            .into(findViewById<ImageView>(R.id.p_iv))
        // Same null rule as above: a missing nickname or teacher name puts "null" into the
        // greeting and shifts the highlighted span to cover it.
        setGreeting(MyApplication.loginUser?.nickName.toString()
            , MyApplication.initialData?.chargeTeacherInfo?.name.toString())
    }

    private fun setGreeting(nick: String, teacher: String) {
        val nickLength = nick.length
        val teacherLength = teacher.length
        val spannableString = SpannableString("${nick}你好，我是你的班主任老师${teacher}，从今天我带你飞。")
        val span = ForegroundColorSpan(Color.parseColor("#4BACDF"))
        // the teacher's name starts after the nickname and the 12-character greeting
        spannableString.setSpan(span, nickLength + 12, nickLength + 12 + teacherLength, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        findViewById<TextView>(R.id.teacher_tv).text = spannableString
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.close_iv -> {
                setResult(1)
                finish()
            }
            R.id.chat_tv -> {
                setResult(1)
                finish()
            }
        }
    }


    override fun onBackPressed() {
        setResult(1)
        super.onBackPressed()
    }
}
