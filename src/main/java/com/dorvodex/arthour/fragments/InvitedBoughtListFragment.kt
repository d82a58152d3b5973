/*
 * Shows a paged, pull-to-refresh list of invited users who bought a course, grouped into one row
 * per day. Refresh sets pageNumber to 1 and load-more leaves it unchanged; both call loadData.
 * loadData passes the fetched records to updateData, stamps each record with a yyyy-MM-dd string,
 * then rebuilds datas by merging neighbouring records from the same day. dayAdapter renders datas,
 * and each day row builds its own inner adapter over that day's records. The hosting activity must
 * implement ResponseListener<Boolean>, because the jump button casts it to that type.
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
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.text.SimpleDateFormat

/**
 * 已购买列表
 */
class InvitedBoughtListFragment : BaseSwipeFragment<InvitedRegistered>() {
    lateinit private var dayAdapter: CommonAdapter<InvitedRegisteredByDay>
    /**
     * Created once on first use. It is only used inside runOnUiThread, so this SimpleDateFormat is
     * never shared across threads.
     */
    private val sdf by lazy {
        SimpleDateFormat("yyyy-MM-dd")
    }
    /**
     * dayAdapter holds this same list, so it is cleared and refilled in place rather than
     * reassigned.
     */
    val datas = ArrayList<InvitedRegisteredByDay>()
    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_invited_list,null,false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initArguments() {
    }

    override fun initMyViews() {
        v.findViewById<TextView>(R.id.jump_btn).setOnClickListener {
            (activity as ResponseListener<Boolean>).response(true)
        }
        dayAdapter = object :CommonAdapter<InvitedRegisteredByDay>(activity!!,datas,R.layout.item_invited_registered_out) {
            override fun convert(helper: ViewHolder, item: InvitedRegisteredByDay) {
                val view = helper.convertView

                view.findViewById<TextView>(R.id.date_tv).text = item.day
                view.findViewById<TextView>(R.id.count_tv).text = "邀请${item.list?.size ?: 0}人"
                // A new inner adapter is built every time a day row is bound. The `!!` relies on
                // loadData always giving each group a non-null list.
                view.findViewById<NestedListView>(R.id.list_inner).adapter = object :CommonAdapter<InvitedRegistered>(activity!!,item.list!!,R.layout.item_invited_bought){
                    override fun convert(innerHelper: ViewHolder, invited: InvitedRegistered) {
                        val inView = innerHelper.convertView
                        Glide.with(activity!!).load(invited.subUserPortrait).into(inView.findViewById<RoundedImageView>(R.id.portrait_riv))
                        inView.findViewById<TextView>(R.id.name_tv).text = invited.subUserName
                        // 11 位手机号隐藏中间四位
                        if(invited.subUserPhone != null && invited.subUserPhone!!.length == 11){
                            // The range 3..6 covers four characters, so 13812345678 becomes
                            // 138****5678.
                            inView.findViewById<TextView>(R.id.phone_tv).text = invited.subUserPhone!!.replaceRange(3..6,"****")
                        } else {
                            inView.findViewById<TextView>(R.id.phone_tv).text = invited.subUserPhone
                        }
                        inView.findViewById<TextView>(R.id.book_tv).text = "《${invited.bookName}》"
                    }
                }

                // Hides the divider under the last day row only.
                if(helper.position == datas.size - 1){
                    view.findViewById<View>(R.id.divider).visibility = View.GONE
                } else {
                    view.findViewById<View>(R.id.divider).visibility = View.VISIBLE
                }
            }
        }
        v.findViewById<NestedListView>(R.id.listv).adapter = dayAdapter

    }

    private fun loadData(){
        Api.getInvitedBought(pageNumber,object: Cback<InvitedRegisteredEntity>{
            override fun onSuccess(data: InvitedRegisteredEntity) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    v.findViewById<TextView>(R.id.tips_tv).text = "您邀请的好友已有" + (data.page?.total ?: 0) + "位购课"
                    updateData(data.data)
                    // The empty view appears only when the first page comes back empty. Later
                    // empty pages leave the existing rows in place.
                    if(dataLists.size == 0 && pageNumber == 1){
                        v.findViewById<LinearLayout>(R.id.none_layout).visibility = View.VISIBLE
                    }else v.findViewById<LinearLayout>(R.id.none_layout).visibility = View.GONE

                    dataLists.forEach{
                        it.dateString = sdf.format(it.createDate)
                    }
                    // 按日期把相邻的记录分组
                    datas.clear()
                    // Only neighbouring records with the same date are merged. For example, dates
                    // A, A, B, A give three groups: A(2), B(1), A(1). An empty dataLists gives the
                    // empty range 0..-1, so datas stays empty.
                    for (i in 0..dataLists.size-1){
                        if(i-1 >= 0 && dataLists[i].dateString == dataLists[i-1].dateString){
                            // When i ≥ 1, index 0 has already created a group, so datas is not
                            // empty here.
                            datas[datas.size-1].list!!.add(dataLists[i])
                        } else {
                            val inv = InvitedRegisteredByDay()
                            inv.day = dataLists[i].dateString
                            inv.list = ArrayList()
                            inv.list!!.add(dataLists[i])
                            datas.add(inv)
                        }
                    }
                    dayAdapter .notifyDataSetChanged()

                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }

    override fun getRefreshData() {
        pageNumber = 1
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }
}
