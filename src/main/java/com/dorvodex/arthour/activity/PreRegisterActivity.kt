/*
 * First registration step. It reads a non-empty nickname and opens RegisterSelectActivity with
 * that nickname and the grade received by intent, which defaults to 1.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.ActivityBeforeLogin
import kotlinx.android.synthetic.main.activity_pre_register.*

/**
 * 注册流程
 */
class PreRegisterActivity : ActivityBeforeLogin() {

    private var grade: Int = 1
    // Assigned in check, which runs before the intent reads it. An empty field shows a message
    // instead of moving on.
    private lateinit var nickName: String

    override fun initViews() {
        setContentView(R.layout.activity_pre_register)
        grade = intent.getIntExtra("grade", 1)
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back -> finish()
            R.id.next_tv -> if (check()) {
                startActivity(Intent(this, RegisterSelectActivity::class.java)
                        .putExtra("nickName", nickName)
                        .putExtra("grade", grade)
                )
            } else showMessage("请输入昵称")
        }
    }

    private fun check(): Boolean {
        nickName = input_et.text.toString()
        return nickName.isNotEmpty()
    }

}
