/*
 * Shows a paged list of the book orders returned by Api.getBoughtBooks, one row per BoughtBook
 * held in dataLists. initMyViews builds the row adapter and uses the view inflated in
 * setContentView, so it relies on that view already existing. Refresh and load-more both send the
 * same request with the current pageNumber. Each reply returns to the UI thread, where the spinner
 * is stopped and then the list is handed to updateData, or the error is shown.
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
import com.dorvodex.arthour.bean.beans.BoughtBook
import com.dorvodex.arthour.bean.entity.BoughtBookEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.text.SimpleDateFormat

/**
 * 已购课程列表
 */
class OrderListCourseFragment : BaseSwipeFragment<BoughtBook>() {
    /**
     * Created on first use and then shared by every row for both of its dates; the pattern prints
     * year/month/day and then a 24-hour time.
     */
    internal val sdf: SimpleDateFormat by lazy { SimpleDateFormat("yyyy/MM/dd HH:mm") }
    override fun initArguments() {}

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initMyViews() {
        adapter = object : CommonAdapter<BoughtBook>(activity!!, dataLists, R.layout.item_order_course) {
            override fun convert(helper: ViewHolder, item: BoughtBook) {
                helper.convertView?.apply {
                    findViewById<TextView>(R.id.cname_tv).text = item.bookName
                    findViewById<TextView>(R.id.order_id).text = item.id
                    findViewById<TextView>(R.id.payway_tv).text = CommonUtils.paywayTranslation(item.payWay)
                    // The price is cut down to a whole number, not rounded, so 19.9 shows as
                    // "￥19", and a null price shows as "￥0".
                    findViewById<TextView>(R.id.price_tv).text = "￥" + (item.boughtPrice?.toInt() ?: 0)
                    //封面
                    if (!item.bookImage.isNullOrEmpty()) {
                        Glide.with(this@OrderListCourseFragment.context!!)
                            .load(item.bookImage)
                            .error(R.mipmap.error_short)
                            .into(findViewById<RoundedImageView>(R.id.cover_riv))
                    } else {
                        // Row views are recycled, so a row with no image has to clear its cover.
                        // Without this, it could keep the previous item's cover, or a load still
                        // in progress could finish into it.
                        Glide.with(this@OrderListCourseFragment.context!!).clear(findViewById<RoundedImageView>(R.id.cover_riv))
                    }
                    //date
                    findViewById<TextView>(R.id.create_tv).text = item.createDate?.let { sdf.format(it) }
                    findViewById<TextView>(R.id.end_tv).text = item.validDate?.let { sdf.format(it) }
                    //listener
                    findViewById<RoundedImageView>(R.id.cover_riv).setOnClickListener {
                        this@OrderListCourseFragment.startActivity(
                            Intent(this@OrderListCourseFragment.context, BookDetailActivity::class.java)
                                .putExtra("bookId", item.bookId)
                        )
                    }
                }
            }
        }
        v.findViewById<ListView>(R.id.listv).adapter = adapter
    }

    private fun loadDataTask() {
        Api.getBoughtBooks(pageNumber, object : Cback<BoughtBookEntity> {
            override fun onSuccess(data: BoughtBookEntity) {
                // If the fragment has no activity by the time the reply arrives, the reply is
                // dropped and the spinner is left as it was.
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                    stopRefreshAndLoad()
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
