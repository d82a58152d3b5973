/*
 * Lists courses of one category, paged and swipe-refreshable. The Boolean "offline" extra in the
 * launching intent chooses the category, and that flag drives both the screen title and the type
 * string sent to Api.getBooksByType. Each row shows either a single price or a price plus a
 * group-buy price, along with a cover image. Tapping a row with an id opens BookDetailActivity.
 * Loading follows the same refresh and load-more path as the other list screens, passing results
 * to updateData or showErrMsg.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.BookByType
import com.dorvodex.arthour.bean.entity.BookByTypeEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.RoundedImageView

class CourseSpecialListActivity : BaseSwipeCommonActivity<BookByType>() {

    /**
     * This flag is set from the intent in initMyViews and read by loadDataTask. Any load that ran
     * before initMyViews would therefore request "special".
     */
    private var offline = false

    override fun setContentView() {
        setContentView(R.layout.activity_common_list)
        swipeLayout = findViewById(R.id.common_swipe)
    }

    override fun initMyViews() {
        offline = intent.getBooleanExtra("offline", false)
        findViewById<TextView>(R.id.title_tv).text = if (offline) "线下课程" else "专题课程"
        adapter = object : CommonAdapter<BookByType>(context, dataLists, R.layout.item_course_list) {
            override fun convert(helper: ViewHolder, item: BookByType) {
                val v = helper.convertView
                val bothLayout = v.findViewById<LinearLayout>(R.id.both_layout)
                val ngroupLayout = v.findViewById<LinearLayout>(R.id.ngroup_layout)
                // A null isGroupBuy is treated like false and takes the single-price layout.
                if (item.isGroupBuy == true) {
                    bothLayout.visibility = View.VISIBLE
                    ngroupLayout.visibility = View.GONE
                    // A null or zero price shows "免费". Any other price is cut to a whole number,
                    // so 19.9 shows "￥19".
                    if ((item.price?.toDouble() ?: 0.0) == 0.0)
                        v.findViewById<TextView>(R.id.price_tv).text = "免费"
                    else
                        v.findViewById<TextView>(R.id.price_tv).text = "￥" + (item.price?.toDouble()?.toInt() ?: 0)
                    // The group-buy price follows the same rule: null or zero shows "免费",
                    // otherwise it is truncated, so 9.5 shows "￥9".
                    if ((item.groupBuyPrice?.toDouble() ?: 0.0) == 0.0)
                        v.findViewById<TextView>(R.id.group_tv).text = "免费"
                    else
                        v.findViewById<TextView>(R.id.group_tv).text = "￥" + (item.groupBuyPrice?.toDouble()?.toInt() ?: 0)
                } else {
                    // Both layouts have their visibility set in each branch, because a recycled
                    // row may still carry the other branch's state.
                    bothLayout.visibility = View.GONE
                    ngroupLayout.visibility = View.VISIBLE
                    if ((item.price?.toDouble() ?: 0.0) == 0.0)
                        v.findViewById<TextView>(R.id.price1_tv).text = "免费"
                    else
                        v.findViewById<TextView>(R.id.price1_tv).text = "￥" + (item.price?.toDouble()?.toInt() ?: 0)
                }
                // Only rows with a non-empty id set a listener, which opens BookDetailActivity
                // with that id passed as "bookId"; other rows drop a recycled row's listener.
                if (!item.id.isNullOrEmpty())
                    v.setOnClickListener {
                        startActivity(Intent(context, BookDetailActivity::class.java).putExtra("bookId", item.id))
                    }
                else v.setOnClickListener(null)
                // If bookBigImage is null or fails to load, error_short is shown in its place.
                Glide.with(context).load(item.bookBigImage)
                        .error(R.mipmap.error_short)
                        .into(v.findViewById<RoundedImageView>(R.id.cover_riv1))
            }
        }
        findViewById<ListView>(R.id.common_list).adapter = adapter
    }

    private fun loadDataTask() {
        // The category string is chosen from the offline flag on every request, so refresh and
        // load-more always stay in the same category.
        Api.getBooksByType(pageNumber, if (offline) "offline" else "special", object : Cback<BookByTypeEntity> {
            override fun onSuccess(data: BookByTypeEntity) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * Refresh and load-more send the identical request, so which page comes back depends only on
     * pageNumber at call time.
     */
    override fun getRefreshData() =
            loadDataTask()

    override fun getLoadMoreData() =
            loadDataTask()

    /**
     * Only the back button is handled here, and it closes the screen.
     */
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_ll -> finish()
        }
    }
}
