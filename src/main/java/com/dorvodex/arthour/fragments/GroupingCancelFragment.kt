/*
 * Lists grouping orders in a swipe-refresh list, each row showing refund state, creation time, pay
 * way, price, group id, cover and book name. Refresh and load-more both call loadDataTask, which
 * asks Api.getGroupingList for the current pageNumber with the "UnDone" filter and, on the UI
 * thread, stops the spinner and passes the result to updateData or the error to showErrMsg.
 * initMyViews reads v, so setContentView must already have assigned it.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.GroupingList
import com.dorvodex.arthour.bean.entity.GroupingListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import kotlinx.android.synthetic.main.fragment_order_list_course.view.*
import kotlinx.android.synthetic.main.item_group_cancel.view.*
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 拼团已取消
 */
class GroupingCancelFragment : BaseSwipeFragment<GroupingList>() {

    /**
     * One formatter is created on first use and shared by every row bind.
     */
    private val sdf by lazy {
        SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA)
    }

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        swipeLayout = v.findViewById(R.id.swipev)
    }

    override fun initArguments() {
    }

    override fun initMyViews() {
        val df = DecimalFormat("0.00")
        adapter = object : CommonAdapter<GroupingList>(activity!!, dataLists, R.layout.item_group_cancel) {
            override fun convert(helper: ViewHolder, item: GroupingList) {
                helper.convertView.run {
                    // Comparing with true makes a null isRefund show as not refunded.
                    refund_tv.text = if (item.isRefund == true) {
                        "已退款"
                    } else {
                        "未退款"
                    }
                    date_tv.text = if (item.createDate != null) {
                        sdf.format(item.createDate)
                    } else {
                        "未记录"
                    }
                    type_tv.text = CommonUtils.paywayTranslation(item.payWay)
                    price_tv.text = if (item.price != null) {
                        // Prices are shown with two decimals, e.g. 12.5 becomes "12.50元"; a null
                        // price shows "0.00元".
                        df.format(item.price!!.toDouble()) + "元"
                    } else {
                        "0.00元"
                    }
                    bianhao_tv.text = item.groupBuyId
                    // A failed or missing cover URL falls back to the error_short image.
                    Glide.with(this@GroupingCancelFragment.activity!!)
                            .load(item.bookImage)
                            .error(R.mipmap.error_short)
                            .into(cover_riv)
                    bname_tv.text = item.bookName
                    // Tapping anywhere on the row opens the book detail page for that item's
                    // bookId.
                    setOnClickListener {
                        startActivity(Intent(this@GroupingCancelFragment.context, BookDetailActivity::class.java)
                                .putExtra("bookId", item.bookId))
                    }
                }
            }
        }
        v.listv.adapter = adapter
    }

    /**
     * 加载拼团
     */
    private fun loadDataTask() {
        Api.getGroupingList(pageNumber, "UnDone", object : Cback<GroupingListEntity> {
            override fun onSuccess(data: GroupingListEntity) {
                // If the fragment has no activity when the reply arrives, nothing runs, so neither
                // the list nor the spinner is updated.
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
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

    /**
     * Refresh and load-more share one loader; which page is fetched depends only on pageNumber at
     * call time.
     */
    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }


}
