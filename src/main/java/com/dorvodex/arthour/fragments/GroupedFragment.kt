/*
 * Shows group-buy records in a pull-to-refresh ListView whose paging comes from BaseSwipeFragment.
 * setContentView inflates the layout and hands the swipe layout to the base class. initMyViews
 * then binds an adapter over dataLists that fills each row and opens the book's detail screen on
 * tap. Refresh and load-more both run one loader, which asks Api for the current pageNumber. Its
 * callbacks hop to the UI thread to stop the indicators, then either pass the records to
 * updateData or show the error.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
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
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.text.DecimalFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 拼团
 */
class GroupedFragment : BaseSwipeFragment<GroupingList>() {
    /**
     * Built on first use by a row with a date: four-digit year, month, day, then 24-hour time
     * without seconds.
     */
    val sdf: SimpleDateFormat by lazy {
        SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA)
    }

    override fun initArguments() {
    }

    override fun setContentView() {
        val v: View? = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        // Throws if inflation returns null, before swipeLayout is looked up.
        this.v = v!!
        swipeLayout = this.v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initMyViews() {
        // Always two decimals: a price of 12.5 shows as "12.50元" and 3 as "3.00元".
        val df = DecimalFormat("0.00")
        adapter = object : CommonAdapter<GroupingList>(activity!!, dataLists, R.layout.item_grouped) {
            override fun convert(helper: ViewHolder, item: GroupingList) {
                helper.convertView.apply {
                    findViewById<TextView>(R.id.bianhao_tv).text = item.groupBuyId
                    // A null price shows "0.00元" rather than an empty field.
                    if (item.price != null) findViewById<TextView>(R.id.price_tv).text = "${df.format(item.price!!)}元"
                    else findViewById<TextView>(R.id.price_tv).text = "0.00元"
                    // A null creation date shows the fixed "not recorded" text instead.
                    if (item.createDate != null) findViewById<TextView>(R.id.date_tv).text = sdf.format(item.createDate)
                    else findViewById<TextView>(R.id.date_tv).text = "未记录"
                    // A portrait view is only given an image when the URL is non-empty; otherwise
                    // it is left untouched.
                    if (!item.order1Portrait.isNullOrEmpty()) Glide.with(activity!!).load(item.order1Portrait).into(findViewById<RoundedImageView>(R.id.p1_riv))
                    if (!item.order2Portrait.isNullOrEmpty()) Glide.with(activity!!).load(item.order2Portrait).into(findViewById<RoundedImageView>(R.id.p2_riv))
                    findViewById<TextView>(R.id.n1_tv).text = item.order1Nickname
                    findViewById<TextView>(R.id.n2_tv).text = item.order2Nickname
                    findViewById<TextView>(R.id.bname_tv).text = item.bookName
                    // Unlike the portraits, the book image URL is passed to Glide without a check.
                    Glide.with(this@GroupedFragment.context!!).load(item.bookImage).into(findViewById<RoundedImageView>(R.id.biv))
                    // Tapping a row opens the book detail screen, passing the book's id under the
                    // "bookId" extra.
                    setOnClickListener {
                        val i = Intent(this@GroupedFragment.context, BookDetailActivity::class.java)
                        i.putExtra("bookId", item.bookId)
                        startActivity(i)
                    }
                }
            }
        }

        v.findViewById<ListView>(R.id.listv).adapter = adapter
    }

    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }

    private fun loadDataTask() {
        // Both refresh and load-more send the same status string; only pageNumber differs between
        // requests.
        Api.getGroupingList(pageNumber, "Success", object : Cback<GroupingListEntity> {
            override fun onSuccess(data: GroupingListEntity) {
                // If the fragment is no longer attached, activity is null and the result is
                // dropped without touching views.
                activity?.runOnUiThread {
                    // Indicators are stopped first in both branches so neither the refresh nor the
                    // load-more spinner is left running.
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
}
