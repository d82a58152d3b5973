/*
 * Shows the user's homework as a pull-to-refresh list and lets them open a row's submission
 * screen, scored work or course video. Refresh and load-more both go through loadData, which
 * fetches a page, marks one item with showMark and passes the list to updateData; the adapter's
 * convert then styles each row. The row's state comes from homeworkStatus, writingShowId and
 * score. Playing a video chains two API calls and passes their results to the player, with
 * processing blocking repeat taps. The values now and referenceTime are fixed on first use, so
 * they do not advance while this fragment instance lives.
 */
package com.dorvodex.arthour.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.AddNewWorkActivity
import com.dorvodex.arthour.activity.MyWorkActivity
import com.dorvodex.arthour.activity.StudyPlanActivity
import com.dorvodex.arthour.activity.StudyRecordActivity
import com.dorvodex.arthour.activity.VideoPlayerActivity
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.Homework
import com.dorvodex.arthour.bean.entity.CourseListEntity
import com.dorvodex.arthour.bean.entity.HomeworkListEntity
import com.dorvodex.arthour.bean.entity.PlayAuthEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class ExerciseFragment : BaseSwipeFragment<Homework>() {

    /**
     * Set only in getAuth, and cleared in the second request's success callback or in onAuthErr,
     * so a failure never leaves the video button locked.
     */
    private var processing = false

    /**
     * Frame background for rows with no writingShowId and for rows still being edited; scored rows
     * use edited instead.
     */
    private val undo by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.stroke_homework_undo)
    }

    private val edited by lazy {
        ContextCompat.getDrawable(
            MyApplication.appContext,
            R.drawable.stroke_homework_done
        )
    }

    /**
     * Year and unpadded week number, compared by plain string equality with Homework.yearWeek in
     * both convert and loadData.
     */
    private val now by lazy {
        val calendar = Calendar.getInstance()
        "${calendar.get(Calendar.YEAR)}-${calendar.get(Calendar.WEEK_OF_YEAR)}"
    }

    private val weekdayFormat by lazy {
        // Items in the current week show their weekday name. Older or later items use month and
        // day from dateFormat. Both use the default locale.
        SimpleDateFormat("EEE的作业")
    }

    private val dateFormat by lazy {
        SimpleDateFormat("MM月dd日的作业")
    }

    /**
     * Captured once, so a homework whose workDay passes while the list stays open keeps its submit
     * button disabled until the fragment is recreated.
     */
    private val referenceTime by lazy { Date() }

    /**
     * Background for the go_tv button when checkSubmitEnable allows submitting; disableBg is used
     * otherwise.
     */
    private val enableBg by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.blue_radius_dp10)
    }

    private val disableBg by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.gray_radius_dp10)
    }

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_exercise, null, false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initMyViews() {
        v.findViewById<LinearLayout>(R.id.plan_layout).setOnClickListener {
            startActivity(Intent(context, StudyPlanActivity::class.java))
        }
        v.findViewById<LinearLayout>(R.id.brief_layout).setOnClickListener {
            startActivity(Intent(context, StudyRecordActivity::class.java))
        }
        // Converted to pixels once and reused as the left, right and bottom padding of every row.
        val dp17 = ScreenUtils.dp2px(MyApplication.appContext, 17f)

        adapter = object : CommonAdapter<Homework>(activity!!, dataLists, R.layout.item_homework) {
            override fun convert(helper: ViewHolder, item: Homework) {
                val v = helper.convertView
                // Status 1 and 2 get their own label and drawable; any other value falls through
                // to the third label.
                when (item.homeworkStatus) {
                    1 -> {
                        v.findViewById<TextView>(R.id.state).text = "按时完成"
                        v.findViewById<TextView>(R.id.state)
                            .background = resources.getDrawable(R.drawable.radius_state_1)
                    }
                    2 -> {
                        v.findViewById<TextView>(R.id.state).text = "延时完成"
                        v.findViewById<TextView>(R.id.state)
                            .background = resources.getDrawable(R.drawable.radius_state_2)
                    }
                    else -> {
                        v.findViewById<TextView>(R.id.state).text = "未完成"
                        v.findViewById<TextView>(R.id.state)
                            .background = resources.getDrawable(R.drawable.radius_state_0)
                    }
                }
                Glide.with(this@ExerciseFragment).load(item.courseImage).into(v.findViewById<ImageView>(R.id.cover_iv))
                v.findViewById<TextView>(R.id.course_tv).text = item.courseName
                // The label uses the weekday format only when yearWeek equals now exactly; every
                // other week, past or future, gets the month and day format.
                v.findViewById<TextView>(R.id.time_tv).text =
                    when(item.yearWeek){
                        now -> weekdayFormat.format(item.workDay)
                        else -> dateFormat.format(item.workDay)
                    }
                v.findViewById<TextView>(R.id.latest_mark).visibility =
                    if (item.showMark) View.VISIBLE else View.GONE
                //线线颜色
                if (item.writingShowId == null) {
                    //未完成
                    v.findViewById<LinearLayout>(R.id.undo_layout).visibility = View.VISIBLE
                    // The branch is picked by writingShowId first and score second, so a row with
                    // no writingShowId is shown as undone even if it has a score. Each branch sets
                    // all three layouts and the frame, so what is shown does not depend on an
                    // earlier bind.
                    v.findViewById<LinearLayout>(R.id.done_layout).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.edit_layout).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.kuangkuang).background = undo

                    // Evaluated at bind time and captured by the click listener below; it is not
                    // checked again when the button is tapped.
                    val enable = checkSubmitEnable(item.workDay)
                    //去完成
                    v.findViewById<LinearLayout>(R.id.go_tv).background =
                        if (enable) enableBg else disableBg
                    // A tap on a disabled button does nothing. Request code 1 is the one
                    // onActivityResult watches for to refresh the list.
                    v.findViewById<LinearLayout>(R.id.go_tv).setOnClickListener {
                        if (enable)
                            startActivityForResult(
                                Intent(context, AddNewWorkActivity::class.java)
                                    .putExtra("homework", true).putExtra("id", item.id), 1
                            )
                    }
                    //课程视频
                    v.findViewById<LinearLayout>(R.id.study_tv).setOnClickListener {
                        // Both the null-video check and the repeat-tap guard are in getAuth, so
                        // the listener is attached even for rows without a video.
                        getAuth(item)
                    }
                } else if (item.score != null) {
                    //已打分
                    v.findViewById<LinearLayout>(R.id.undo_layout).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.done_layout).visibility = View.VISIBLE
                    v.findViewById<LinearLayout>(R.id.edit_layout).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.kuangkuang).background = edited

                    val stars = arrayOf(
                        v.findViewById<ImageView>(R.id.iv0),
                        v.findViewById<ImageView>(R.id.iv1),
                        v.findViewById<ImageView>(R.id.iv2),
                        v.findViewById(R.id.iv3),
                        v.findViewById(R.id.iv4)
                    )
                    // Math.round rounds half up, so 3.5 becomes 4 and 3.4 becomes 3. A score of 4
                    // fills stars 0 to 3 with dialog_m10 and leaves star 4 on dialog_m0. Values
                    // above 5 fill all five stars, and 0 or less fills none.
                    val score = Math.round(item.score!!.toDouble())
                    var i = 0
                    while (i < 5) {
                        // The index is increased inside the test, so the current ImageView is
                        // stars[i - 1].
                        if (i++ < score) {
                            Glide.with(this@ExerciseFragment).load(R.mipmap.dialog_m10)
                                .dontAnimate()
                                .into(stars[i - 1])
                        } else {
                            Glide.with(this@ExerciseFragment).load(R.mipmap.dialog_m0).dontAnimate()
                                .into(stars[i - 1])
                        }
                    }

                    // Opens the scored work by its writingShowId.
                    v.findViewById<LinearLayout>(R.id.comment_tv).setOnClickListener {
                        startActivity(
                            Intent(context, MyWorkActivity::class.java)
                                .putExtra("writingShowId", item.writingShowId)
                        )
                    }
                } else {
                    //编辑中
                    v.findViewById<LinearLayout>(R.id.undo_layout).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.done_layout).visibility = View.GONE
                    v.findViewById<LinearLayout>(R.id.edit_layout).visibility = View.VISIBLE
                    // Rows in editing get no click listeners here.
                    v.findViewById<LinearLayout>(R.id.kuangkuang).background = undo
                }
                v.setPadding(dp17, 0, dp17, dp17)
            }
        }
        v.findViewById<ListView>(R.id.listv).adapter = adapter
    }

    /**
     * True only when time is strictly earlier than referenceTime in epoch milliseconds. A workDay
     * equal to referenceTime, or any later one, returns false.
     */
    private fun checkSubmitEnable(time: Long): Boolean {
        return referenceTime.time - time > 0
    }

    /**
     * No arguments are read; this fragment needs none.
     */
    override fun initArguments() {

    }

    private fun getAuth(bean: Homework) {
        // Blocks a second tap while the two chained requests are running. The flag is cleared only
        // when the second request succeeds or when either request fails, in onAuthErr.
        if (processing) return
        // An item without a video does nothing when tapped, and no progress dialog is shown.
        if (bean.video == null) return
        // The flag is set before the dialog appears, so a second tap during the requests returns
        // at the first check.
        processing = true
        showProgressDialog(false)

        // Written by the first callback and read inside the second. It stays null if the first
        // response has no data.
        var auth: String? = null
        MyApplication.loginUser

        // The video was checked above. The play auth from this first call is stored in auth and
        // read later in the second call's callback.
        Api.getCourseAuth(bean.video!!, "", object : Cback<PlayAuthEntity> {
            override fun onSuccess(data: PlayAuthEntity) {
                auth = data.data?.playAuth

                // The course list request starts only after the auth request succeeds. It is keyed
                // by bookId as a string, and only the size of its course list is used.
                Api.getAsyncCourse(bean.bookId.toString(), object : Cback<CourseListEntity> {
                    override fun onSuccess(data: CourseListEntity) {
                        processing = false
                        // Callbacks may arrive off the main thread, and the activity may be gone.
                        // When it is gone, processing is still cleared but no screen is opened.
                        activity?.runOnUiThread {
                            dialogCancel()
                            // bookSize falls back to 0 when the response has no data or no course
                            // list. The video id is passed with toString.
                            startActivity(
                                Intent(context, VideoPlayerActivity::class.java)
                                    .putExtra("vid", bean.video.toString())
                                    .putExtra("auth", auth)
                                    .putExtra("courseId", bean.courseId)
                                    .putExtra("bookId", bean.bookId)
                                    .putExtra("bookSize", data.data?.courseInBookList?.size ?: 0)
                                    .putExtra("special", true)
                            )
                        }
                    }

                    // Both requests' failures go to onAuthErr, so the flag and dialog are reset
                    // the same way whichever one fails.
                    override fun onErr(errCode: Int, errorDesc: String) {
                        onAuthErr(errCode, errorDesc)
                    }
                })
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                onAuthErr(errCode, errorDesc)
            }
        })
    }

    /**
     * Clears processing at once, on the callback's thread, and closes the dialog and shows the
     * error only while an activity is attached.
     */
    private fun onAuthErr(errCode: Int, errorDesc: String) {
        processing = false
        activity?.runOnUiThread {
            dialogCancel()
            showErrMsg(errCode, errorDesc)
        }
    }

    /**
     * Requests the page held in pageNumber. Both outcomes end the refresh or load indicator on the
     * UI thread.
     */
    private fun loadData() {
        Api.getHomeworkList(
            pageNumber, object : Cback<HomeworkListEntity> {
                override fun onSuccess(data: HomeworkListEntity) {
                    activity?.runOnUiThread {
                        val list = data.data
                        if (!list.isNullOrEmpty()) {
                            // Only one item per response gets showMark: the first one in the
                            // current week, or the first item if none match. For yearWeeks [A,
                            // now, now], only index 1 is marked.
                            val thisWeek = list.firstOrNull { it.yearWeek ==now }
                            if (thisWeek == null) {
                                list[0].showMark = true
                            }else{
                                for (i in 0..list.size-1){
                                    if (list.get(i).yearWeek == now){
                                        list.get(i).showMark = true
                                        break
                                    }
                                }
                            }
                        }
                        // Called even when the list is null or empty, so updateData receives the
                        // response exactly as returned.
                        updateData(list)
                        stopRefreshAndLoad()
                    }
                }

                // On failure the indicator is stopped before the error is shown, and the existing
                // rows are left as they were.
                override fun onErr(errCode: Int, errorDesc: String) {
                    activity?.runOnUiThread {
                        stopRefreshAndLoad()
                        showErrMsg(errCode, errorDesc)
                    }
                }
            }
        )
    }

    /**
     * Resets to the first page before fetching.
     */
    override fun getRefreshData() {
        pageNumber = 1
        loadData()
    }

    /**
     * Fetches whatever page pageNumber currently holds; this method does not change it.
     */
    override fun getLoadMoreData() {
        loadData()
    }

    /**
     * Refreshes only when the submission screen opened by go_tv returns RESULT_OK. Other results
     * still reach super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            getRefreshData()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }
}
