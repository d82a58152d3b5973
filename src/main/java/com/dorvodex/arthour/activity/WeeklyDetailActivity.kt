/*
 * Shows one week's study record from the intent extras: the header shows the score and the week's
 * date span, and load() fetches that week's records. On success, a three-column grid gets one cell
 * per studied day, showing its weekday, score row and image. A four-column grid gets one blank
 * cell for each of the seven days left unstudied. Errors close the dialog and show the message on
 * the UI thread.
 */
package com.dorvodex.arthour.activity

import android.annotation.SuppressLint
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.WeeklyDetail
import com.dorvodex.arthour.bean.entity.WeeklyDetailListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.NestedRecyclerView
import java.util.Calendar

class WeeklyDetailActivity : BaseActivity() {
    private lateinit var yearWeek:String
    private lateinit var score:String
    /**
     * 20dp in pixels, computed on first use so the context is ready; it sets the star size and
     * spacing in addStar.
     */
    private val dp20 by lazy { ScreenUtils.dp2px(context, 20f) }
    @SuppressLint("SetTextI18n")
    override fun initViews() {
        setContentView(R.layout.activity_weekly_detail)
        yearWeek=intent.getStringExtra("yearWeek")?:""
        score=intent.getStringExtra("score")?:""
        findViewById<TextView>(R.id.score_tv).text=score
        // yearWeek must be two integers joined by '-', year first and week second; a missing or
        // non-numeric part makes toInt throw.
        findViewById<TextView>(R.id.week_tv).text=getTime(yearWeek.split("-")[0].toInt(),yearWeek.split("-")[1].toInt())
        load()
    }
    // Date range of the given week, from Sunday to Saturday
    private fun getTime(year: Int,week:Int):String{
        // Setting YEAR, then WEEK_OF_YEAR, then DAY_OF_WEEK makes Calendar resolve a day inside
        // that week under the default locale's week rules.
        val cal = Calendar.getInstance()
        cal[Calendar.YEAR] = year
        cal[Calendar.WEEK_OF_YEAR] = week
        cal[Calendar.DAY_OF_WEEK] = Calendar.SUNDAY
        // Calendar.MONTH is zero-based, so index 2 is shown as 3; the start and end months are
        // read separately because a week can cross a month boundary.
        val startMonth = cal[Calendar.MONTH] + 1
        val sDay = cal[Calendar.DATE]
        cal[Calendar.DAY_OF_WEEK] = Calendar.SATURDAY
        val eDay = cal[Calendar.DATE]
        val endMonth = cal[Calendar.MONTH] + 1
        return "${startMonth}月${sDay}日-${endMonth}月${eDay}日"
    }
    @SuppressLint("SetTextI18n")
    private fun load(){
        val weekdays = arrayOf("星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六")
        val calendar = Calendar.getInstance()
        Api.getWeeklyRecord(yearWeek,object : Cback<WeeklyDetailListEntity> {
            override fun onSuccess(data: WeeklyDetailListEntity) {
                runOnUiThread {
                    val list= data.data?: arrayListOf()
                    findViewById<TextView>(R.id.done_Tv).text="已学习${list.size}天"
                    findViewById<NestedRecyclerView>(R.id.list_stu).layoutManager=GridLayoutManager(context,3)
                    findViewById<NestedRecyclerView>(R.id.list_stu).adapter=object :BaseRecyclerAdapter<WeeklyDetail>(context,R.layout.item_week_done,list){
                        override fun bindData(holder: SuperHolder, position: Int, bean: WeeklyDetail?) {
                            holder.convertView.apply {
                                bean?.apply {
                                    // workDay holds epoch milliseconds as text and must be
                                    // non-null; the one shared calendar is reset for each bound
                                    // cell.
                                    calendar.timeInMillis=workDay!!.toLong()
                                    // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so
                                    // subtracting 1 indexes weekdays, which also starts on Sunday.
                                    val week=calendar.get(Calendar.DAY_OF_WEEK)-1
                                    findViewById<TextView>(R.id.done_tv).text=weekdays[if(week<0)0 else week]
                                    val rooms= arrayOf<LinearLayout>(findViewById(R.id.room_0_5),findViewById(R.id.room_1),findViewById(R.id.room_1_5),findViewById(R.id.room_2),findViewById(R.id.room_2_5),findViewById(R.id.room_3),findViewById(R.id.room_3_5),findViewById(R.id.room_4),findViewById(R.id.room_4_5),findViewById(R.id.room_5))
                                    if(score!=null){
                                        // only the row matching the score is shown
                                        val index=(score!!.toDouble()*2).toInt()-1
                                        for (n in 0..9){
                                            if(n==index){
                                                rooms[n].visibility=View.VISIBLE
                                            }else{
                                                rooms[n].visibility=View.GONE
                                            }
                                        }
                                    }else{
                                        for (n in 0..9){
                                            rooms[n].visibility=View.GONE
                                        }
                                    }
                                    // The activity is named explicitly because inside bean?.apply,
                                    // this is the bean.
                                    Glide.with(this@WeeklyDetailActivity.context).load(writingImages).into(findViewById<ImageView>(R.id.done_iv))
                                }
                            }
                        }
                    }
                    findViewById<NestedRecyclerView>(R.id.list_null).layoutManager=GridLayoutManager(context,4)
                    // The empty strings only set the unstudied grid's item count, and its bindData
                    // leaves each item layout unchanged.
                    val missingDays= arrayListOf<String>()
                    // Seven minus studied days: three records give four placeholders and 4天未学习.
                    // With seven or more records, neither the text nor this grid's adapter is set.
                    if(list.size<7){
                        for(n in 0 until (7-list.size)){
                            missingDays.add("")
                        }
                        findViewById<TextView>(R.id.didn_tv).text="${missingDays.size}天未学习"
                        findViewById<NestedRecyclerView>(R.id.list_null).adapter=object :BaseRecyclerAdapter<String>(context,R.layout.item_week_didnt,missingDays){ override fun bindData(holder: SuperHolder, position: Int, bean: String?) {} }
                    }
                }
            }
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
    private fun addStar(ll:LinearLayout, score:Float){
        ll.removeAllViews()
        val star=ImageView(context)
        star.layoutParams=LinearLayout.LayoutParams(dp20,dp20).apply { this.marginEnd=dp20/4 }
        // ll is cleared first, then n counts half points, truncated: 3.5 gives 7, so fullStars is
        // 3 and the odd remainder adds the dialog_m5 icon; 0.4 gives 0 and adds nothing.
        val n = (score * 2).toInt()
        val fullStars=n/2
        if(fullStars>0){
            for(index in 0 until fullStars){
                Glide.with(context).load(R.mipmap.dialog_m10).into(star)
                ll.addView(star)
            }
        }
        if(n%2>0){
            Glide.with(context).load(R.mipmap.dialog_m5).into(star)
            ll.addView(star)
        }
    }
    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_iv->{finish()}
        }
    }
}
