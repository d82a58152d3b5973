/*
 * Shows a paged, pull-to-refresh list of notices from Api.getNotice and tracks which ones the
 * logged-in user has read. Read state is kept in SPUtils under the key "<userId>_<noticeId>". The
 * adapter reads that key to show or hide each row's red dot. Row taps and the right-hand button
 * write it, then call notifyDataSetChanged so the dots redraw. Refresh and load-more both go
 * through loadDataTask, which passes results to the inherited updateData on the UI thread.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.NoticeList
import com.dorvodex.arthour.bean.entity.NoticeListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.text.SimpleDateFormat

/**
 * 通知列表
 */

class MessageCenterActivity : BaseSwipeCommonActivity<NoticeList>() {

    override fun setContentView() {
        setContentView(R.layout.activity_common_list_tv)
        // Fills the inherited swipeLayout field from this layout; it has to come after
        // setContentView, because findViewById finds nothing before the layout is inflated.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.common_swipe)
    }

    override fun initMyViews() {
        findViewById<TextView>(R.id.title_tv).text = "消息中心"
        findViewById<TextView>(R.id.right_btn).visibility = View.VISIBLE
        findViewById<TextView>(R.id.right_btn).text = "全部标为已读"

        // Month-day and 24-hour time with no year, so a notice created on 5 March at 14:07 shows
        // as 03-05 14:07.
        val sdf: SimpleDateFormat? = SimpleDateFormat("MM-dd HH:mm")

        // Bound to the inherited dataLists, the same list that clickButton walks through when it
        // marks everything read.
        adapter = object : CommonAdapter<NoticeList>(context, dataLists, R.layout.item_msg_center) {
            override fun convert(helper: ViewHolder,item: NoticeList) {
                with(helper.convertView){
                    findViewById<TextView>(R.id.name_tv).text = item.name
                    findViewById<TextView>(R.id.content_tv).text = item.brief
                    // A missing creation date blanks the field instead of leaving the text of a
                    // recycled row.
                    if(item.createDate!=null){
                        findViewById<TextView>(R.id.date_tv).text = sdf!!.format(item.createDate)
                    }else
                        findViewById<TextView>(R.id.date_tv).text = ""

                    // Read state is per user: the key joins the user id and the notice id, so user
                    // 7 and notice 42 give "7_42". An unset key defaults to false, so an unseen
                    // notice shows its red dot. With no logged-in user the dot's visibility is
                    // left as it was.
                    if (MyApplication.loginUser != null) {
                        val isRead = SPUtils.get(
                            this@MessageCenterActivity.context,
                            "${MyApplication.loginUser!!.id!!}_${item.id}",
                            false
                        ) as Boolean
                        if (isRead)
                            // INVISIBLE rather than GONE keeps the dot's space, so the row layout
                            // does not shift once a notice is read.
                            findViewById<ImageView>(R.id.redp).visibility = View.INVISIBLE
                        else
                            findViewById<ImageView>(R.id.redp).visibility = View.VISIBLE
                    }

                    // If the image fails to load, the error_short mipmap is shown in its place.
                    Glide.with(this@MessageCenterActivity.context)
                        .load(item.image)
                        .error(R.mipmap.error_short)
                        .into(findViewById<RoundedImageView>(R.id.cover_riv))

                    // Marks the notice read before navigating, then redraws the list so its dot
                    // disappears. Only the types "app" and "html" navigate; any other type is just
                    // marked read. For "app" the content field carries the book id, and for "html"
                    // it carries the URL.
                    setOnClickListener {
                        if (MyApplication.loginUser != null) SPUtils.put(this@MessageCenterActivity.context,"${MyApplication.loginUser!!.id!!}_${item.id}", true)
                        notifyDataSetChanged()
                        if("app" == item.type)
                            this@MessageCenterActivity.context.startActivity(Intent(this@MessageCenterActivity.context, BookDetailActivity::class.java)
                                .putExtra("bookId",item.content))
                        else if("html" == item.type)
                            this@MessageCenterActivity.context.startActivity(Intent(this@MessageCenterActivity.context, StaticWebActivity::class.java)
                                .putExtra("type", "data").putExtra("title", item.name).putExtra("url",item.content))

                    }
                }

            }
        }

        findViewById<ListView>(R.id.common_list).adapter = adapter
    }

    /**
     * Refresh and load-more share this one request, so which page is fetched depends only on the
     * inherited pageNumber when the call is made.
     */
    private fun loadDataTask() {
        Api.getNotice( pageNumber, object : Cback<NoticeListEntity> {
            override fun onSuccess(data: NoticeListEntity) {

                // The work is posted with runOnUiThread because it stops the refresh indicator and
                // changes the list.
                runOnUiThread {
                    stopRefreshAndLoad()
                    // Only on page 1, and only when that page has items, is the id of its first
                    // notice stored under "mLast"; later pages leave that value as it is.
                    if(data.data!=null && data.data!!.isNotEmpty() && pageNumber == 1)
                        SPUtils.put(context,"mLast",data.data!![0].id)
                    updateData(data.data)
                }
            }

            // On failure the indicator is still stopped, so the list is not left spinning, and
            // then the error code and text are shown.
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

    override fun getLoadMoreData() {
        loadDataTask()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.right_btn -> {
                // Marks only the notices loaded so far in dataLists; pages not yet fetched are not
                // touched. With no logged-in user nothing is written, but the list is still
                // redrawn.
                for(msg in dataLists){
                    if (MyApplication.loginUser != null) SPUtils.put(context,"${MyApplication.loginUser!!.id!!}_${msg.id}", true)
                }
                adapter?.notifyDataSetChanged()
            }
            R.id.back_btn -> finish()

        }
    }

}
