/*
 * Shows a help screen in which each question's answer is hidden until its arrow is tapped. On
 * start it asks Api for the help list, and on success copies the entries into dataList and binds
 * them to the list view. Both network callbacks switch to the UI thread, close the progress
 * dialog, and then either fill the list or show the error. The buttons go back, open a chat
 * through CommonUtils, or start RespActivity.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.HelpCenterList
import com.dorvodex.arthour.bean.entity.HelpCenterListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.view.NestedListView

class HelpCenterActivity : BaseActivity() {
    /**
     * The adapter reads from this list, and bindView clears and refills it in place rather than
     * replacing it.
     */
    private val dataList = ArrayList<HelpCenterList>()
    lateinit var adapter:CommonAdapter<HelpCenterList>
    override fun initViews() {
        setContentView(R.layout.activity_help_center)
        findViewById<TextView>(R.id.title_tv).text = "帮助中心"
        loadData()
    }

    private fun loadData() {
        showProgressDialog(true)
        Api.getHelpList(object : Cback<HelpCenterListEntity> {
            override fun onSuccess(data: HelpCenterListEntity) {
                runOnUiThread{
                    dialogCancel()
                    // When data.data is null the dialog still closes, but the list stays empty and
                    // no message is shown.
                    if (data.data!=null){
                        bindView(data.data!!)
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread{
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }

        })
    }

    private fun bindView(data: ArrayList<HelpCenterList>) {
        dataList.clear()
        dataList.addAll(data)
        // A new adapter is built on each bindView call, and the click listeners refer to it
        // through the adapter field.
        adapter = object : CommonAdapter<HelpCenterList>(context,dataList,R.layout.item_help_list){
            override fun convert(helper: ViewHolder, item: HelpCenterList) {
                helper.convertView.findViewById<TextView>(R.id.question_tv).text = item.question
                helper.convertView.findViewById<TextView>(R.id.answer_tv).text = item.answer
                helper.convertView.findViewById<ImageView>(R.id.show_iv).setOnClickListener {
                    // The expanded flag is stored on the item itself, so it stays with the data
                    // when row views are recycled, and notifyDataSetChanged makes convert redraw
                    // every row.
                    item.show = !item.show
                    adapter.notifyDataSetChanged()
                }
                // Rotation and visibility are set on every convert call, collapsed rows included,
                // so a recycled view never keeps another item's state; for example, show = true
                // gives a 180° arrow and a visible answer.
                helper.convertView.findViewById<ImageView>(R.id.show_iv).rotation = if (item.show) 180F else 0F
                helper.convertView.findViewById<TextView>(R.id.answer_tv).visibility = if (item.show) View.VISIBLE else View.GONE
            }

        }
        findViewById<NestedListView>(R.id.help_list).adapter = adapter
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_rl->{
                finish()
            }

            R.id.kf_btn->{
                CommonUtils.chatKEFU(this)
            }

            R.id.resp_btn->{
                startActivity(Intent(context,RespActivity::class.java))
            }
        }
    }
}
