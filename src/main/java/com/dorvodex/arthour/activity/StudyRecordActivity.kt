/*
 * Shows a history of weekly study reports grouped by year. Each loaded record carries a yearWeek
 * string of the form year-week, and records are bucketed into one HomeworkRecordBrief per year.
 * The inherited refresh and load-more hooks both call loadData, which fetches the records, groups
 * them, sorts weeks and years newest first and passes the groups to updateData on the UI thread.
 * The outer ListView adapter draws one row per year, and each row holds a three-column grid of
 * week cards labelled by getTime. Tapping a card opens WeeklyDetailActivity with that week's
 * yearWeek and score.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.HomeworkRecord
import com.dorvodex.arthour.bean.beans.HomeworkRecordBrief
import com.dorvodex.arthour.bean.entity.HomeworkRecordListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.NestedRecyclerView
import java.util.Calendar

class StudyRecordActivity : BaseSwipeCommonActivity<HomeworkRecordBrief>() {
    override fun setContentView() {
        setContentView(R.layout.activity_study_record)
        swipeLayout = findViewById(R.id.swipev)
    }
    /**
     * Builds the week's span by moving one Calendar to Sunday, then to Saturday, of the given
     * week; which days fall in that week follows the default Calendar's week rules. MONTH is
     * zero-based, hence the +1.
     */
    fun getTime(year:Int, week:Int):String{
        var cal= Calendar.getInstance()
        cal.set(Calendar.YEAR, year)
        cal.set(Calendar.WEEK_OF_YEAR, week)

        cal.set(Calendar.DAY_OF_WEEK, Calendar.SUNDAY)
        val start= "" + (cal.get(Calendar.MONTH) + 1) + "月" +cal.get(Calendar.DAY_OF_MONTH)+ "日"
        cal.set(Calendar.DAY_OF_WEEK, Calendar.SATURDAY)
        return start + "-" + (cal.get(Calendar.MONTH) + 1) + "月" +cal.get(Calendar.DAY_OF_MONTH)+ "日"
    }
    override fun initMyViews() {
        findViewById<TextView>(R.id.title_tv).text="历史学习周报"
        adapter = object : CommonAdapter<HomeworkRecordBrief>(context, dataLists, R.layout.item_homework_record) {
            override fun convert(helper: ViewHolder, item: HomeworkRecordBrief) {
                val convertView = helper.convertView
                convertView.findViewById<TextView>(R.id.year_tv).text = item.year + "年"
                // The layout manager and inner adapter are set on every bind, since ListView
                // recycles row views across different years.
                convertView.findViewById<NestedRecyclerView>(R.id.inner_list).layoutManager = GridLayoutManager(context,  3)
                convertView.findViewById<NestedRecyclerView>(R.id.inner_list).adapter = object : BaseRecyclerAdapter<HomeworkRecord>(this@StudyRecordActivity, R.layout.item_record_inner, item.records!!) {
                    override fun bindData(holder: SuperHolder, position: Int, bean: HomeworkRecord?) {
                        val convertView = holder.convertView
                        convertView.findViewById<TextView>(R.id.in_score_tv).text = bean?.avgScore
                        // yearWeek is split on '-': the first part is the year and the second is
                        // the week number, and both are parsed as Int.
                        val yearWeek=bean!!.yearWeek!!.split("-")
                        val period=getTime(yearWeek[0].toInt(),yearWeek[1].toInt())
                        convertView.findViewById<TextView>(R.id.in_content_tv).text = period
                        // Passes yearWeek and avgScore to the detail screen as strings.
                        convertView.setOnClickListener { v -> startActivity(Intent(convertView.context, WeeklyDetailActivity::class.java).putExtra("yearWeek", bean?.yearWeek.toString()).putExtra("score",bean?.avgScore.toString())) }
                    }
                }
            }
        }
        findViewById<ListView>(R.id.listv).adapter = adapter

    }

    private fun loadData() {
        Api.getHomeworkRecord(object: Cback<HomeworkRecordListEntity>{
            override fun onSuccess(data: HomeworkRecordListEntity) {
                // View updates and stopping the refresh indicator are posted with runOnUiThread,
                // so they run on the main thread.
                runOnUiThread {
                    stopRefreshAndLoad()
                    val recs=data.data
                    if(recs!=null) {
                        if(recs.size>0) {
                            // group records by year, skipping duplicate ids
                            val recordList = ArrayList<HomeworkRecordBrief>()
                            // The first record seeds the first group. When the loop reaches it
                            // again, the id check below finds it already present and skips it.
                            recordList.add(newBrief(recs!![0].yearWeek!!,recs[0]))
                            for (it in recs!!) {
                                var found = false
                                val year =it.yearWeek!!.split("-")
                                for (group in recordList) {
                                    if (group.year == year[0]) {
                                        // A record whose id is already in its year group is
                                        // dropped, so a duplicate keeps only its first copy.
                                        if(group.records!!.filter { record -> record.id==it.id}.count()==0) {
                                            group.records!!.add(it)
                                        }
                                        found=true
                                        break
                                    }
                                }
                                if(!found){
                                    recordList.add(newBrief(it.yearWeek!!,it))
                                }
                            }
                            for (group in recordList) {
                                // Weeks sort as integers, newest first.
                                if(group.records!=null&&group.records!!.size>1) {
                                    // Sorts descending by parsed week number. Weeks 10 and 9 come
                                    // out as 10 then 9, where a string comparison would put "9"
                                    // first.
                                    group.records!!.sortWith(kotlin.Comparator { first, second ->
                                        second.yearWeek!!.split("-")[1].toInt().compareTo(first.yearWeek!!.split("-")[1].toInt())
                                    })
                                }
                            }
                            if(recordList.size>1){
                                // Years also sort descending as integers, so the newest year is
                                // the top row.
                                recordList.sortWith(kotlin.Comparator { first, second ->
                                    second.year!!.toInt().compareTo(first.year!!.toInt())
                                })
                            }
                            updateData(recordList)
                        }
                        // All records arrive in one response, so load-more is turned off once any
                        // non-null list comes back, even an empty one.
                        canLoadMore = false
                    }
                }
            }

            // On failure the indicator is stopped and the error is shown, and the list keeps the
            // data it already had.
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }
    /**
     * record may be null; the group is then created with an empty record list.
     */
    private fun newBrief(yearWeek:String,record:HomeworkRecord?):HomeworkRecordBrief{
        val brief=HomeworkRecordBrief()
        // The group's year is the part of yearWeek before the first '-'.
        brief.year=yearWeek.split("-")[0]
        brief.records= ArrayList()
        if(record!=null)brief.records!!.add(record)
        return brief
    }

    override fun getRefreshData() {
        pageNumber = 1
        loadData()
    }

    override fun getLoadMoreData() {
        // Load-more reruns the same full fetch.
        loadData()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_ll -> finish()
            else -> {
            }
        }
    }

}
