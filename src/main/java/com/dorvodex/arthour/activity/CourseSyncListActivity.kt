/*
 * Shows a paged, pull-to-refresh list of books requested with the type argument "normal". The
 * inherited list, pageNumber and refresh hooks drive it: initMyViews binds a CommonAdapter over
 * dataLists, and both refresh and load-more call loadDataTask, whose results reach updateData or
 * showErrMsg on the UI thread.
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
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

class CourseSyncListActivity : BaseSwipeCommonActivity<BookByType>() {

    override fun setContentView() {
        setContentView(R.layout.activity_common_list)
        // Assigns the inherited swipeLayout from the layout inflated just above, so it must follow
        // that setContentView call.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.common_swipe)
    }

    override fun initMyViews() {
        findViewById<TextView>(R.id.title_tv).text="同步课程"

        // A group-buy row shows both_layout with the regular and group prices, and any other row
        // shows ngroup_layout with one price; the unused layout is set GONE each time because row
        // views can be reused.
        adapter = object : CommonAdapter<BookByType>(context, dataLists, R.layout.item_course_list){
            override fun convert(helper: ViewHolder, item: BookByType) {
                val itemView = helper.convertView
                if(item.isGroupBuy == true){
                    itemView.findViewById<LinearLayout>(R.id.both_layout).visibility = View.VISIBLE
                    itemView.findViewById<LinearLayout>(R.id.ngroup_layout).visibility = View.GONE

                    // A null or zero price shows "免费"; any other price is truncated rather than
                    // rounded, so 12.9 displays as "￥12".
                    if((item.price?.toDouble() ?: 0.0) == 0.0){
                        itemView.findViewById<TextView>(R.id.price_tv).text = "免费"
                    }else{
                        itemView.findViewById<TextView>(R.id.price_tv).text = "￥${item.price?.toDouble()?.toInt() ?: 0}"
                    }

                    // The group price follows the same rule, so null or 0.0 gives "免费" and 30.5
                    // gives "￥30".
                    if((item.groupBuyPrice?.toDouble() ?: 0.0) == 0.0){
                        itemView.findViewById<TextView>(R.id.group_tv).text = "免费"
                    }else{
                        itemView.findViewById<TextView>(R.id.group_tv).text = "￥${item.groupBuyPrice?.toDouble()?.toInt() ?: 0}"
                    }
                }else{
                    itemView.findViewById<LinearLayout>(R.id.both_layout).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(R.id.ngroup_layout).visibility = View.VISIBLE

                    if((item.price?.toDouble() ?: 0.0) == 0.0){
                        itemView.findViewById<TextView>(R.id.price1_tv).text = "免费"
                    }else{
                        itemView.findViewById<TextView>(R.id.price1_tv).text = "￥${item.price?.toDouble()?.toInt() ?: 0}"
                    }
                }

                // The detail-page listener is attached only when the id is neither null nor empty,
                // and the id is passed as the "bookId" extra.
                if(!(item.id ?: "").isEmpty() ){
                    itemView.setOnClickListener { _ ->
                        startActivity(
                                Intent(context, BookDetailActivity::class.java)
                                        .putExtra("bookId", item.id))
                    }
                }

                Glide.with(context).load(item.bookBigImage).error(R.mipmap.error_short).into(itemView.findViewById<RoundedImageView>(R.id.cover_riv1))

            }
        }
        findViewById<ListView>(R.id.common_list).adapter = adapter
    }

    private fun loadDataTask(){
        // Requests the inherited pageNumber, and both callbacks move to the UI thread before they
        // stop the indicators.
        Api.getBooksByType(pageNumber, "normal",
                object :Cback<BookByTypeEntity>{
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
     * Refresh and load-more send the same request, so any difference between them can only come
     * from inherited state such as pageNumber.
     */
    override fun getRefreshData() {
        loadDataTask()

    }

    override fun getLoadMoreData() {
        loadDataTask()
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_ll ->{
                finish()
            }
        }
    }
}
