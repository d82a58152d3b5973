/*
 * Shows a paged list of in-progress group-buy entries and lets the user share an invite card for
 * each one. Refresh and load-more both run loadDataTask, which requests status "InProgress" for
 * the current pageNumber and hands the result to updateData on the UI thread. Each row's invite
 * button opens a GroupBuyDialog, and the dialog's response code picks the share channel. A
 * successful share is reported through shareAdd. While the fragment is resumed, a Timer calls
 * notifyDataSetChanged every second so the hour, minute and second fields are rebound from
 * createDate; onPause stops it.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import android.widget.ListView
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.GroupingList
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.GroupingListEntity
import com.dorvodex.arthour.dialog.GroupBuyDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.ShareUtil
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.Timer
import java.util.TimerTask

class GroupingFragment:BaseSwipeFragment<GroupingList>(){
    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initArguments() {
    }
    /**
     * Created on first use and then shared by every row bind, so rows do not each build a
     * formatter.
     */
    val sdf by lazy { SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA) }
    override fun initMyViews() {
        // Always prints two decimals. For example, a price of 12.5 becomes "12.50".
        val format =DecimalFormat("0.00");
        // convert runs for each visible row and again on every notifyDataSetChanged, so every view
        // on the reused convertView is set fresh from the current item.
        adapter=object : CommonAdapter<GroupingList>(activity!!,dataLists,R.layout.item_grouping){
            override fun convert(helper: ViewHolder, item: GroupingList) {
                val cv =helper.convertView
                cv.findViewById<TextView>(R.id.bianhao_tv).text=item.groupBuyId
                Glide.with(this@GroupingFragment.context!!).load(item.bookImage).error(R.mipmap.error_short).into(cv.findViewById<RoundedImageView>(R.id.cover_riv))
                cv.findViewById<TextView>(R.id.bname_tv).text=item.bookName
                cv.findViewById<TextView>(R.id.code_tv).text=item.groupBuyCode
                // A price is converted to Double before formatting. A null price shows the fixed
                // "0.00元" text instead.
                if(null!=item.price) cv.findViewById<TextView>(R.id.price_tv).text=format.format(item.price!!.toDouble()) +"元"
                else cv.findViewById<TextView>(R.id.price_tv).text="0.00元"
                if(null!=item.createDate) cv.findViewById<TextView>(R.id.date_tv).text=sdf.format(item.createDate!!)
                else cv.findViewById<TextView>(R.id.date_tv).text="未记录"
                // The listener is replaced on each bind, so a recycled row's button always
                // captures the item it now shows.
                cv.findViewById<TextView>(R.id.invite_tv).setOnClickListener {
                    val dialog    = GroupBuyDialog()
                    // A null code falls back to an empty string, and null prices become "0".
                    dialog.code= item.groupBuyCode?:""
                    dialog.origin= (item.originalPrice?:0).toString()
                    dialog.groupPrice= (item.price?:0).toString()
                    dialog.bname= item.bookName.toString()
                    dialog.user= item.order1Nickname.toString()
                    dialog.bookId=item.bookId
                    // Code 0 and code 1 both call share2wx and pass that same number along. Code 3
                    // calls share2qq. Any other code does nothing. Each path reads
                    // dialog.cardBitmap, and each callback switches to the UI thread before
                    // touching views.
                    dialog.resp= object:ResponseListener<Int> {
                        override fun response(data:Int) {
                            if(data==0){
                                ShareUtil.share2wx(activity!!,dialog.cardBitmap!!,0,object: Cback<String> {
                                    override fun onSuccess(data: String) {
                                        activity!!.runOnUiThread { shareAdd() }
                                    }
                                    override fun onErr(errCode: Int, errorDesc: String) {
                                        activity!!.runOnUiThread { showMessage("分享失败") }
                                    }
                                })
                            }else if (data==1){
                                ShareUtil.share2wx(activity!!,dialog.cardBitmap!!,1,object: Cback<String> {
                                    override fun onSuccess(data: String) {
                                        activity!!.runOnUiThread { shareAdd() }
                                    }

                                    override fun onErr(errCode: Int, errorDesc: String) {
                                        activity!!.runOnUiThread { showMessage("分享失败") }
                                    }
                                })
                            }else if (data==3){
                                ShareUtil.share2qq(activity!!,dialog.cardBitmap!!,object: Cback<String> {
                                    override fun onSuccess(data: String) {
                                        activity!!.runOnUiThread { shareAdd() }
                                    }

                                    override fun onErr(errCode: Int, errorDesc: String) {
                                        activity!!.runOnUiThread { showMessage("分享失败") }
                                    }
                                })
                            }
                        }
                    }
                    dialog.show(activity?.fragmentManager,"")

                }
                // The countdown fields change only when createDate exists. Because the timer
                // re-runs convert each second, getHourMinuteSecond is evaluated again on every
                // tick.
                if(null!=item.createDate){
                    val arr = CommonUtils.getHourMinuteSecond(item.createDate!!)
                    cv.findViewById<TextView>(R.id.hour_tv).text=arr[0]
                    cv.findViewById<TextView>(R.id.min_tv).text=arr[1]
                    cv.findViewById<TextView>(R.id.sec_tv).text=arr[2]
                }
                // Tapping anywhere on the row opens the book detail screen for the row's bookId.
                cv.setOnClickListener {
                    startActivity(Intent(this@GroupingFragment.context,BookDetailActivity::class.java).putExtra("bookId",item.bookId))
                }
            }
        }
        v.findViewById<ListView>(R.id.listv).adapter=adapter
    }
    /**
     * Calls setEfficiency with 1 and null for the other arguments. Success does nothing on screen,
     * while a failure shows its error through showErrMsg.
     */
    fun shareAdd(){
        Api.setEfficiency(null,1,null,null,object :Cback<BaseEntity>{
            override fun onSuccess(data: BaseEntity) {
                activity?.runOnUiThread {

                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * A cancelled java.util.Timer cannot be scheduled again, so onResume cancels any old timer and
     * creates a new one.
     */
    private var refreshTimer: Timer?=null
    override fun onResume() {
        super.onResume()
        refreshTimer?.cancel()
        refreshTimer=Timer()//定时器，每秒刷新一次列表
        // The first tick comes 1000 ms after resume and then every 1000 ms on the timer's own
        // thread. The redraw is therefore posted to the UI thread, and it is skipped once activity
        // is null.
        refreshTimer!!.schedule(object : TimerTask() {
            override fun run() {
                activity?.runOnUiThread{adapter?.notifyDataSetChanged()}
            }
        }, 1_000, 1_000)

    }

    override fun onPause() {
        // Cancelled before super.onPause so no redraws are posted while the fragment is paused.
        refreshTimer?.cancel()
        super.onPause()
    }

    private fun loadDataTask(){
        // The same request serves both refresh and load-more. Which page comes back depends only
        // on pageNumber at the moment of the call.
        Api.getGroupingList(pageNumber,"InProgress",object: Cback<GroupingListEntity> {
            override fun onSuccess(data: GroupingListEntity) {
                activity?.runOnUiThread {
                    // stopRefreshAndLoad runs on both success and error, so the swipe indicator
                    // always stops whichever way the request ends.
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }
            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread{
                    stopRefreshAndLoad()
                    showErrMsg(errCode,errorDesc)
                }
            }
        })
    }
    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }

}
