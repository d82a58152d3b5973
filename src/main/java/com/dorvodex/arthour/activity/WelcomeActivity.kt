/*
 * Lists six grades in a vertical picker whose selection callback records the chosen position.
 * Start fetches the initial data, stores it in MyApplication and opens PreRegisterActivity with a
 * grade code built from that position and the current term. Login opens LoginSelectActivity. The
 * progress dialog shown before the request is closed in both the success and the error callback.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.ActivityBeforeLogin
import com.dorvodex.arthour.bean.entity.InitialEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.PickerLayoutManager

class WelcomeActivity:ActivityBeforeLogin() {
    /**
     * Positions in this list are what selected holds and what the grade code is built from.
     */
    private val grades= arrayListOf("一年级","二年级","三年级","四年级","五年级","六年级")
    override fun initViews() {
        setContentView(R.layout.activity_welcome)
        val layoutManager=
            PickerLayoutManager(this,findViewById(R.id.recycler_v),
                LinearLayoutManager.VERTICAL,false,3,0.4f,true)
        findViewById<RecyclerView>(R.id.recycler_v).layoutManager=layoutManager
        findViewById<RecyclerView>(R.id.recycler_v).adapter=object : BaseRecyclerAdapter<String>(context,R.layout.item_picker,grades){
            override fun bindData(holder: SuperHolder, position: Int, bean: String?) {
                holder.convertView.findViewById<TextView>(R.id.content_tv).text=bean?:""
            }
        }
        // Only selection changes update selected, so it stays at its default of 0 (一年级) until the
        // picker reports another item.
        layoutManager.setOnSelectedViewListener { _, position ->
            selected=position
        }
    }
    private var selected:Int=0
    private fun init(){
        // The dialog opened here is closed first in both callbacks.
        showProgressDialog(true)
        Api.getInitialData(object : Cback<InitialEntity> {
            override fun onSuccess(data: InitialEntity) {
                runOnUiThread {
                    dialogCancel()
                    // The payload is stored before term is computed, because term reads termInfo
                    // back from MyApplication.initialData.
                    MyApplication.initialData=data.data
                    // Each grade has two terms. "上" gives 1, and anything else, including null
                    // data, gives 2. With selected*2+term, the second term of third grade (position
                    // 2) is 6, so codes run from 1 to 12.
                    val term=if(MyApplication.initialData?.termInfo=="上") 1 else 2
                    startActivity(Intent(this@WelcomeActivity,PreRegisterActivity::class.java).putExtra("grade",selected*2+term))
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

    override fun clickButton(v: View) {
        when(v.id){
            R.id.login_tv->{ startActivity(Intent(this, LoginSelectActivity::class.java)) }
            R.id.start_tv->{init()}
        }
    }

}
