/*
 * Shows a paged list of weekly scores inside a swipe layout handed to the base activity.
 * initMyViews binds each row to a StudyHistory item. getRefreshData and getLoadMoreData both run
 * the same request with the current pageNumber and pass the returned list to updateData.
 */
package com.dorvodex.arthour.activity

import android.annotation.SuppressLint
import android.view.View
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.StudyHistory
import com.dorvodex.arthour.bean.entity.StudyHistoryEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import kotlinx.android.synthetic.main.activity_common_list.*
import kotlinx.android.synthetic.main.item_study_history.view.*

class StudyHistoryActivity : BaseSwipeCommonActivity<StudyHistory>() {

    override fun setContentView() {
        setContentView(R.layout.activity_common_list)
        // Gives the inflated swipe layout to the inherited swipeLayout field; this must follow
        // setContentView, since common_swipe can only be found once the layout is inflated.
        swipeLayout = common_swipe
    }

    override fun initMyViews() {

        title_tv.text = "历史成绩"
        adapter = object : CommonAdapter<StudyHistory>(context, dataLists, R.layout.item_study_history) {
            override fun convert(helper: ViewHolder, item: StudyHistory) {

                val itemView = helper.convertView

                itemView.time_tv.text = "${item.yearWeek}周"
                itemView.score_tv.text = "${item.sumScore}"
            }
        }
        common_list.adapter = adapter
    }


    private fun loadDataTask() {

        // Both callbacks post their work with runOnUiThread, so stopping the spinner and showing
        // the list or the error happen on the main thread, whichever thread runs the callback.
        Api.getHistoryEfficiency(pageNumber, object : Cback<StudyHistoryEntity> {
            override fun onSuccess(data: StudyHistoryEntity) {
                runOnUiThread {

                    stopRefreshAndLoad()

                    updateData(data.data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {

                    showErrMsg(errCode, errorDesc)

                    stopRefreshAndLoad()
                }
            }
        })
    }

    @SuppressLint("CheckResult")
    override fun getRefreshData() {

        // Refresh and load-more share one loader, so the page fetched depends only on pageNumber
        // at the moment of the call.
        loadDataTask()
    }

    @SuppressLint("CheckResult")
    override fun getLoadMoreData() {

        loadDataTask()
    }

    override fun clickButton(v: View) {

        when (v.id) {

            R.id.back_iv -> finish()
        }
    }

}
