/*
 * Fetches a list of intro items from the server and shows them as a horizontal strip, each with a
 * name and an image. Tapping an item opens VideoPlayer2Activity with that item's url and name.
 * initViews wires the layout manager and an adapter that reads dataList. Every onResume shows a
 * progress dialog and calls Api.getIntro. The callback returns to the UI thread, closes the
 * dialog, and then either refills dataList and refreshes the adapter or shows the error.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.IntroBean
import com.dorvodex.arthour.bean.entity.IntroEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api

import kotlinx.android.synthetic.main.activity_intro.*
import kotlinx.android.synthetic.main.item_inner.view.*

class IntroActivity : BaseHorizActivity() {
    override fun initViews() {
        setContentView(R.layout.activity_intro)
        val ll = LinearLayoutManager(context)
        ll.orientation = RecyclerView.HORIZONTAL
        recyc.layoutManager = ll
        adapter = object : BaseRecyclerAdapter<IntroBean>(context, R.layout.item_inner, dataList) {
            override fun bindData(holder: SuperHolder, position: Int, bean: IntroBean?) {
                // A null bean leaves the recycled row exactly as it was last bound.
                bean ?: return
                val v = holder.convertView
                v.cname_tv.text = bean.introName
                Glide.with(context)
                    .load(bean.introImg)
                    .error(R.mipmap.error_short)
                    .into(v.content_v)
                // Holders are recycled, so the connectors are reset on every bind; otherwise a row
                // reused from position 0 would keep its edge marker in the middle of the list.
                v.lv.visibility = View.VISIBLE
                v.rv.visibility = View.VISIBLE
                v.lv_.visibility = View.GONE
                v.rv_.visibility = View.GONE
                // First and last items show their edge markers instead of the connectors
                if (position == 0) {
                    v.lv.visibility = View.INVISIBLE
                    v.lv_.visibility = View.VISIBLE
                }
                // With a single item, position 0 is also size - 1, so both edge markers show and
                // both connectors are hidden.
                if (position == dataList.size - 1) {
                    v.rv.visibility = View.INVISIBLE
                    v.rv_.visibility = View.VISIBLE
                }
                v.setOnClickListener {
                    startActivity(
                        Intent(context, VideoPlayer2Activity::class.java)
                            .putExtra("url", bean.introUrl)
                            .putExtra("name", bean.introName)
                    )
                }
            }
        }
        recyc.adapter = adapter
    }


    // The adapter holds this same list, so it is refilled in place with clear and addAll and never
    // replaced.
    private val dataList = ArrayList<IntroBean>()
    private lateinit var adapter: BaseRecyclerAdapter<IntroBean>


    private fun loadData() {
        showProgressDialog(false)
        loadIntro()
    }

    private fun loadIntro() {
        Api.getIntro(object : Cback<IntroEntity> {
            override fun onSuccess(data: IntroEntity) {
                runOnUiThread {
                    dialogCancel()
                    // Clearing first means a repeated load replaces the items rather than
                    // appending duplicates.
                    dataList.clear()
                    dataList.addAll(data.data!!)
                    adapter.notifyDataSetChanged()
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
        super.onResume()
        // The list is fetched again on every resume, including on return from the video player.
        loadData()
    }

    override fun clickButton(v: View) {
        if (v.id == R.id.left_btn) finish()
    }
}
