/*
 * Shows invited users grouped into one section per calendar day. Both refresh and load-more from
 * the base swipe fragment go through loadData. It requests the page in pageNumber and, on the UI
 * thread, passes the result to updateData. It then reformats the date of every entry in dataLists
 * and rebuilds datas from scratch. dayAdapter draws one row per day from datas and gives each row
 * a new inner adapter over that day's list. initMyViews must run before the first successful load,
 * because loadData calls notifyDataSetChanged on the lateinit dayAdapter.
 */
package com.dorvodex.arthour.fragments

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.InvitedRegistered
import com.dorvodex.arthour.bean.beans.InvitedRegisteredByDay
import com.dorvodex.arthour.bean.entity.InvitedRegisteredEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.NestedListView
import com.dorvodex.arthour.view.RoundedImageView
import java.text.SimpleDateFormat

class InvitedRegisteredListFragment : BaseSwipeFragment<InvitedRegistered>() {
    /**
     * Day groups handed to dayAdapter. loadData clears and refills this same list in place instead
     * of assigning a new one.
     */
    val datas = ArrayList<InvitedRegisteredByDay>()
    /**
     * Created on first use with the default locale and time zone. Two entries fall into one group
     * only when this pattern gives the same string for both.
     */
    private val sdf by lazy { SimpleDateFormat("yyyy-MM-dd") }
    private lateinit var dayAdapter: CommonAdapter<InvitedRegisteredByDay>

    override fun setContentView() {
        val v = inflater.inflate(R.layout.fragment_invited_list, null, false)
        this.v = v
        swipeLayout = this.v.findViewById(R.id.swipev)
    }

    override fun initArguments() {

    }

    override fun initMyViews() {
        // The host activity must implement ResponseListener<Boolean>, or this cast throws when the
        // button is tapped.
        v.findViewById<TextView>(R.id.jump_btn).setOnClickListener {
            (activity as ResponseListener<Boolean>).response(true)
        }
        dayAdapter = object : CommonAdapter<InvitedRegisteredByDay>(activity!!, datas, R.layout.item_invited_registered_out) {
            override fun convert(vh: ViewHolder, entity: InvitedRegisteredByDay) {
                vh.convertView.findViewById<TextView>(R.id.date_tv).text = entity.day
                // A group with a null list shows a count of 0 instead of failing.
                vh.convertView.findViewById<TextView>(R.id.count_tv).text = "邀请${entity.list?.size ?: 0}人"
                val listInner = vh.convertView.findViewById<NestedListView>(R.id.list_inner)
                // list is non-null for every group built in loadData, which always sets a
                // fresh ArrayList first.
                val adapter = object : CommonAdapter<InvitedRegistered>(activity!!, entity.list!!,
                        R.layout.item_invited_registered) {
                    override fun convert(innerVh: ViewHolder, invited: InvitedRegistered) {
                        Glide.with(activity!!).load(invited.subUserPortrait).into(innerVh.convertView.findViewById<RoundedImageView>(R.id.portrait_riv))
                        innerVh.convertView.findViewById<TextView>(R.id.name_tv).text = invited.subUserName
                        // Only values exactly 11 characters long are masked. Null or any other
                        // length is shown as is.
                        if (invited.subUserPhone == null || invited.subUserPhone!!.length != 11) {
                            innerVh.convertView.findViewById<TextView>(R.id.phone_tv).text = invited.subUserPhone
                        } else {
                            // replaceRange(3, 7) replaces indices 3 to 6, so "abcdefghijk" becomes
                            // "abc****hijk".
                            innerVh.convertView.findViewById<TextView>(R.id.phone_tv).text = "${invited.subUserPhone!!.replaceRange(3, 7, "****")}"
                        }
                    }
                }
                listInner.adapter = adapter
                // The divider is hidden only under the last day group.
                if (vh.position == datas.size - 1) {
                    vh.convertView.findViewById<View>(R.id.divider).visibility = View.GONE
                } else {
                    vh.convertView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
                }
            }
        }
        v.findViewById<NestedListView>(R.id.listv).adapter = dayAdapter
    }

    private fun loadData() {
        // activity?.run skips the UI work if the fragment is no longer attached. runOnUiThread
        // moves the view updates onto the main thread.
        Api.getInvitedRegistered(pageNumber, object : Cback<InvitedRegisteredEntity> {
            override fun onSuccess(entity: InvitedRegisteredEntity) {
                activity?.run {
                    runOnUiThread {
                        stopRefreshAndLoad()
                        // The headline uses the server's page total, or 0 when page is null, not
                        // the number of rows loaded.
                        v.findViewById<TextView>(R.id.tips_tv).text = "您已成功邀请${entity.page?.total ?: 0}位好友注册"
                        val list = entity.data
                        updateData(list)
                        // The empty-state layout appears only when the first page leaves dataLists
                        // empty. An empty later page keeps the rows already shown.
                        if (dataLists.size == 0 && pageNumber == 1) {
                            v.findViewById<LinearLayout>(R.id.none_layout).visibility = View.VISIBLE
                        } else {
                            v.findViewById<LinearLayout>(R.id.none_layout).visibility = View.GONE
                        }
                        // dateString is recomputed for every accumulated entry, not just the new
                        // ones, before grouping.
                        dataLists.forEach {
                            it.dateString = sdf.format(it.createDate)
                        }
                        datas.clear()
                        // Group consecutive entries sharing the same date string into one day
                        for (p in 0..dataLists.lastIndex) {
                            // Only neighbours are compared. For example, dates A, A, B, A give
                            // three groups: A with 2 entries, B with 1, and A with 1. An empty
                            // dataLists gives the empty range 0..-1, so datas stays empty.
                            if (p - 1 >= 0 && dataLists[p].dateString == dataLists[p - 1].dateString) {
                                datas[datas.size - 1].list!!.add(dataLists[p])
                            } else {
                                val entity = InvitedRegisteredByDay()
                                entity.day = dataLists[p].dateString
                                entity.list = ArrayList()
                                entity.list!!.add(dataLists[p])
                                datas.add(entity)
                            }
                        }
                        dayAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onErr(errCode: Int, errStr: String) {
                activity?.run {
                    runOnUiThread {
                        stopRefreshAndLoad()
                        showErrMsg(errCode, errStr)
                    }
                }
            }
        })
    }

    override fun getRefreshData() {
        // Refresh restarts from page 1. Load-more reuses whatever pageNumber holds, since this
        // fragment never advances it.
        pageNumber = 1
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }
}
