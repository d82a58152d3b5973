/*
 * Shows a list of courses from Api.getQualityList in a swipe-refresh list run by
 * BaseSwipeCommonActivity. setContentView gives the base class its swipe container, and
 * initMyViews builds a row adapter over the base class's dataLists. Refresh and load-more both
 * call loadDataTask. That task makes the same request with no paging argument, passes the result
 * to updateData and turns canLoadMore off. Tapping a row that has a bookId opens
 * BookDetailActivity for that book.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.QualityBookBean
import com.dorvodex.arthour.bean.entity.QualityBookEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.RoundedImageView
import kotlinx.android.synthetic.main.activity_common_list.*

/**
 * 精品课程
 */
class QualityBookActivity : BaseSwipeCommonActivity<QualityBookBean>() {
    override fun setContentView() {
        setContentView(R.layout.activity_common_list)
        // common_swipe exists only after the layout above is inflated, so this assignment must
        // come after setContentView.
        swipeLayout = common_swipe
    }

    override fun initMyViews() {
        title_tv.text = "精品课程"
        // Rows are recycled, so every branch sets the visibility of both layouts, the text it
        // shows and the click listener. A recycled row therefore keeps nothing from its previous
        // item.
        adapter = object : CommonAdapter<QualityBookBean>(context, dataLists, R.layout.item_course_list) {
            override fun convert(helper: ViewHolder, item: QualityBookBean) {
                val convertView = helper.convertView
                // `== true` treats a null isGroupBuy as false, so such rows use the single-price
                // layout.
                if (item.isGroupBuy == true) {
                    convertView.findViewById<LinearLayout>(R.id.both_layout).visibility = View.VISIBLE
                    convertView.findViewById<LinearLayout>(R.id.ngroup_layout).visibility = View.GONE
                    // A null price counts as 0 and shows the free label. Other prices are
                    // truncated by toInt, so 19.9 shows ￥19 and 0.5 shows ￥0.
                    if ((item.price ?: 0.0) == 0.0) {
                        convertView.findViewById<TextView>(R.id.price_tv).text = "免费"
                    } else {
                        convertView.findViewById<TextView>(R.id.price_tv).text = "￥${item.price?.toInt() ?: 0}"
                    }
                    // The group price follows the same rule: null or 0.0 shows free, and other
                    // values are truncated to whole units.
                    if ((item.groupBuyPrice ?: 0.0) == 0.0) {
                        convertView.findViewById<TextView>(R.id.group_tv).text = "免费"
                    } else {
                        convertView.findViewById<TextView>(R.id.group_tv).text = "￥${item.groupBuyPrice?.toInt() ?: 0}"
                    }
                } else {
                    // The single-price layout uses price1_tv and the same free-or-truncated rule
                    // for price.
                    convertView.findViewById<LinearLayout>(R.id.both_layout).visibility = View.GONE
                    convertView.findViewById<LinearLayout>(R.id.ngroup_layout).visibility = View.VISIBLE
                    if ((item.price ?: 0.0) == 0.0) {
                        convertView.findViewById<TextView>(R.id.price1_tv).text = "免费"
                    } else {
                        convertView.findViewById<TextView>(R.id.price1_tv).text = "￥${item.price?.toInt() ?: 0}"
                    }
                }

                // Rows without a bookId drop a recycled row's click listener.
                if (!item.bookId.isNullOrEmpty()) {
                    convertView.setOnClickListener {
                        startActivity(Intent(context, BookDetailActivity::class.java).putExtra("bookId", item.bookId))
                    }
                } else {
                    convertView.setOnClickListener(null)
                }

                // The cover loads asynchronously into cover_riv1. If loading fails, error_short is
                // shown instead.
                Glide.with(context).load(item.bookBigImage).error(R.mipmap.error_short).into(convertView.findViewById<RoundedImageView>(R.id.cover_riv1))
            }
        }

        common_list.adapter = adapter
    }

    // Each success stops the refresh/load indicators and hands data.data to updateData. It then
    // sets canLoadMore to false, because the request has no page argument. On error the indicators
    // stop and canLoadMore is left as it was.
    private fun loadDataTask() {
        Api.getQualityList(object : Cback<QualityBookEntity> {
            override fun onSuccess(data: QualityBookEntity) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
                    canLoadMore = false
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

    override fun getRefreshData() {
        loadDataTask()
    }

    // Load-more repeats the full unpaged request instead of fetching a next page.
    override fun getLoadMoreData() {
        loadDataTask()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_iv -> finish()
        }
    }
}
