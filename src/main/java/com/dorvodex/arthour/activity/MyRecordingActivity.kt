/*
 * Lists the user's check-in records in a swipe-to-refresh list whose adapter, data list, page
 * number and refresh hooks come from BaseSwipeCommonActivity. setContentView inflates the layout
 * and assigns swipeLayout. initMyViews builds the row adapter over dataLists and attaches it to
 * the list. Both the refresh and the load-more hooks call loadDataTask, which asks
 * Api.getRecording for the page in pageNumber. On success it hands the page to updateData on the
 * UI thread; on failure it shows the error there.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.UserWritingShare
import com.dorvodex.arthour.bean.entity.UserWritingShareEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.RoundedImageView
import java.text.SimpleDateFormat

class MyRecordingActivity: BaseSwipeCommonActivity<UserWritingShare>() {

    override fun setContentView() {
        setContentView(R.layout.activity_common_list)
        swipeLayout = findViewById(R.id.common_swipe)
    }

    override fun initMyViews() {
        findViewById<TextView>(R.id.title_tv).text = "我的打卡"
        // One formatter shared by every row, giving month and day only. A null createDate falls
        // back to 0L, which formats as the 1970 epoch day in the device time zone.
        val sdf = SimpleDateFormat("MM月dd日")
        adapter = object : CommonAdapter<UserWritingShare>(context, dataLists, R.layout.item_daka){
            override fun convert(helper: ViewHolder, item: UserWritingShare) {
                val view = helper.convertView
                view.findViewById<TextView>(R.id.date_tv).text = "我在${sdf.format(item.createDate?: 0L)}打了卡"
                view.findViewById<TextView>(R.id.content_tv).text = "学完了《${item.courseName}》的必学生字"
                // Only the first writing image is loaded into the row; if that load fails, the
                // error placeholder is shown.
                if(!item.writingImages.isNullOrEmpty()){
                    Glide.with(context)
                        .load(item.writingImages!![0])
                        .error(R.mipmap.error_short)
                        .into(view.findViewById<RoundedImageView>(R.id.img_riv))
                }
            }
        }
        findViewById<ListView>(R.id.common_list).adapter = adapter
    }

    private fun loadDataTask(){
        // Both callbacks move to the UI thread before touching the refresh indicators or the
        // adapter data.
        Api.getRecording(pageNumber, object : Cback<UserWritingShareEntity>{
            override fun onSuccess(data: UserWritingShareEntity) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }

            // The refresh and load indicators are stopped on failure too, and the list data is
            // left unchanged.
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
    /**
     * Refresh and load more share one request, which reads only pageNumber, so that value at call
     * time is the only thing that differs between them.
     */
    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn -> finish()
        }
    }


}
