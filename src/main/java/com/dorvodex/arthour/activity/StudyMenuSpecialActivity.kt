/*
 * Shows a book's courses as a horizontally scrolling row, keeps one course highlighted, and opens
 * the video player when the already highlighted cell is tapped again. Each onResume starts a chain
 * of three requests. The course list comes first, then the book's progress, which fills dataList
 * and pList and picks the course to highlight, and then the trial data, which fills tried and
 * limit. Each step ends with notifyDataSetChanged. Tapping a cell sets targetCid and grows the
 * cell with a ValueAnimator, while lastView and lastRing let the previous cell shrink and lose its
 * ring. Scrolling moves the background image's left margin in proportion to offsetX.
 */
package com.dorvodex.arthour.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.app.AlertDialog
import android.content.Intent
import android.os.Handler
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.CourseList
import com.dorvodex.arthour.bean.beans.CourseProgress
import com.dorvodex.arthour.bean.entity.CourseListEntity
import com.dorvodex.arthour.bean.entity.CourseProgressEntity
import com.dorvodex.arthour.bean.entity.PlayAuthEntity
import com.dorvodex.arthour.bean.entity.UserTryDataEntity
import com.dorvodex.arthour.dialog.GameShareDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.RoundedImageView

//专题模式课程列表，横向的列表
class StudyMenuSpecialActivity : BaseHorizActivity() {
    /**
     * Courses bound by the adapter, sorted by courseOrder; cleared when a course response arrives
     * and refilled only when the progress response arrives.
     */
    val dataList = arrayListOf<CourseList>()
    private var bookId = ""
    private var bookName = ""
    private var cid: String? = null
    private lateinit var adapter : BaseRecyclerAdapter<CourseList>
    private var anim: Animation? = null
    /**
     * Running sum of every horizontal dx the list has scrolled, so it equals the list's current
     * scroll offset in pixels.
     */
    private var offsetX = 0
    /**
     * Taken as the background image's width in pixels; the parallax keeps the image's right edge
     * from coming inside the screen.
     */
    private val dp1578 by lazy { ScreenUtils.dp2px(MyApplication.appContext, 1578f) }
    /**
     * Estimated total width of the scrollable row: 220dp per course plus 200dp, set once the
     * course list arrives.
     */
    private var sum = 0
    private var bookSize = 0
    /**
     * Trial mode: hides lock icons, shows finish marks from progress, and makes jump check the
     * trial allowance before opening a course.
     */
    private var isTry = false
    /**
     * Course ids already opened as trials, parsed from the comma-separated specialBookCourseIds;
     * only filled in trial mode.
     */
    private val tried = arrayListOf<String>()
    /**
     * Progress entries of the book; bindData looks up each course here by courseId to decide the
     * finish mark.
     */
    val pList = arrayListOf<CourseProgress>()
    private var targetCid : String? = null //特定跳到的课程ID
    private var cname: String? = null
    private var animator: ValueAnimator? = null
    /**
     * Scaled container of the highlighted cell; startAnim compares a tapped container against it
     * to choose between opening the course and moving the highlight.
     */
    var lastView: View? = null
    var lastRing: View? = null
    /**
     * Index in dataList of the first progress entry's course, used once to scroll there; stays -1
     * if that course is not in the list.
     */
    private var targetPosition = -1
    /**
     * Guards the one-time steps of the first progress response: choosing targetCid from progress
     * and scrolling to it.
     */
    private var firstLoad = true

    override fun initViews() {
        setContentView(R.layout.activity_study_menu_special)
        firstLoad = true
        // Trial mode defaults to false when the extra is absent.
        isTry = intent.getBooleanExtra("isTry", isTry)
        // bookName and bookId must be passed in the intent; a missing extra throws
        // NullPointerException here.
        bookName = intent.getStringExtra("bookName")!!
        bookId = intent.getStringExtra("bookId")!!
        val bname_tv = findViewById<TextView>(R.id.bname_tv)
        bname_tv.text = bookName
        val mL = LinearLayoutManager(context)
        mL.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<RecyclerView>(R.id.recyc).layoutManager = mL
        // Cells are recycled, so bindData sets every visibility and scale on each bind instead of
        // relying on the previous state.
        adapter = object : BaseRecyclerAdapter<CourseList>(context, R.layout.item_inner, dataList) {
            override fun bindData(holder: SuperHolder, position: Int, bean: CourseList?) {
                if (bean == null)return
                //位置错开
                val v = holder.convertView
                v.findViewById<TextView>(R.id.cname_tv).text = bean.courseName
                Glide.with(context).load(bean.courseImage).error(R.mipmap.error_short).into(v.findViewById<RoundedImageView>(R.id.content_v))
                // Both connectors start visible; the first cell then swaps its left connector for
                // lv_ and the last cell swaps its right one for rv_, so a single-course list gets
                // both swaps.
                v.findViewById<View>(R.id.lv).visibility = View.VISIBLE
                v.findViewById<View>(R.id.rv).visibility = View.VISIBLE
                v.findViewById<View>(R.id.lv_).visibility = View.GONE
                v.findViewById<View>(R.id.rv_).visibility = View.GONE
                if (position == 0) {
                    v.findViewById<View>(R.id.lv).visibility = View.INVISIBLE
                    v.findViewById<View>(R.id.lv_).visibility = View.VISIBLE
                }
                if (position == dataList.size-1) {
                    v.findViewById<View>(R.id.rv).visibility = View.INVISIBLE
                    v.findViewById<View>(R.id.rv_).visibility = View.VISIBLE
                }
                // targetCid is set before the animation so later rebinds keep this course
                // highlighted; the tap opens the course only if this container is already
                // lastView.
                v.setOnClickListener {
                    targetCid = bean.id
                    val container = v.findViewById<FrameLayout>(R.id.container_f)
                    startAnim(container, bean, true)
                }
                // Outside trial mode fin_iv and lock_iv keep whatever visibility the layout or a
                // recycled cell gave them.
                if (isTry) {
                    //试学模式
                    v.findViewById<FrameLayout>(R.id.lock_iv).visibility = View.GONE
                    //表示只要视频完成，就显示完成标志
                    val progress = pList.firstOrNull { it.courseId == bean.id }
                    // A course with no progress entry counts as not finished; only isFinished ==
                    // true shows the mark.
                    if (progress == null) {
                        v.findViewById<ImageView>(R.id.fin_iv).visibility = View.GONE
                    } else if (progress.isFinished == true) {
                        v.findViewById<ImageView>(R.id.fin_iv).visibility = View.VISIBLE
                    } else {
                        v.findViewById<ImageView>(R.id.fin_iv).visibility = View.GONE
                    }
                }
                // Rebinding the target cell restores the highlight without animation: the old ring
                // is stopped, the old cell is reset to scale 1, and this container becomes
                // lastView at 1.2 with a new pulsing ring.
                if (targetCid == bean.id) {
                    anim?.cancel()
                    lastRing?.visibility = View.GONE
                    lastView?.scaleX = 1f
                    lastView?.scaleY = 1f
                    lastView = v.findViewById(R.id.container_f)
                    v.findViewById<FrameLayout>(R.id.container_f).scaleX = 1.2f
                    v.findViewById<FrameLayout>(R.id.container_f).scaleY = 1.2f
                    lastRing = lastView?.findViewById<ImageView>(R.id.circlev)
                    lastRing?.visibility = View.VISIBLE
                    anim = AnimationUtils.loadAnimation(context, R.anim.heavy_scale)
                    anim?.interpolator = DecelerateInterpolator()
                    lastRing?.startAnimation(anim)
                } else {
                    // Any other cell is reset to scale 1 so a recycled, previously highlighted
                    // view does not stay enlarged.
                    v.findViewById<FrameLayout>(R.id.container_f).scaleX = 1f
                    v.findViewById<FrameLayout>(R.id.container_f).scaleY = 1f
                }
            }
        }
        findViewById<RecyclerView>(R.id.recyc).adapter = adapter
        val scW = ScreenUtils.getScreenWidth(MyApplication.appContext)
        findViewById<RecyclerView>(R.id.recyc).addOnScrollListener(object :RecyclerView.OnScrollListener(){
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Background parallax: the margin is offsetX scaled by (image width − screen
                // width) / (row width − screen width). Example at 3 px/dp with 10 courses and a
                // 1080 px screen: dp1578 = 4734 and sum = 7200, so the ratio is 3654 / 6120 ≈
                // 0.597, and offsetX = 1000 gives leftMargin −597.
                offsetX += dx
                /**
                 * 屏幕宽度 scW
                 * 图片宽度 dp1578
                 * 屏幕总宽度 sum
                 * 偏移宽度 offsetX
                 * 需要偏移的量 end
                 *
                 * end + scW <=dp1578
                 */
                val layoutParams = findViewById<ImageView>(R.id.bg_iv).layoutParams as FrameLayout.LayoutParams
                val end = Math.round(-offsetX * ((dp1578 * 1.0 - scW)/(sum - scW))).toInt()
                // The margin is only written while screen width plus end stays within the image
                // width; otherwise the previous margin stays.
                if (scW + end <= dp1578) {
                    layoutParams.leftMargin = end
                    findViewById<ImageView>(R.id.bg_iv).layoutParams = layoutParams
                }
            }
        })
    }

    /**
     * The progress dialog opened here is closed by whichever request callback ends the chain or
     * fails.
     */
    private fun loadData() {
        showProgressDialog(false)
        getAsyncCourse()
    }

    /**
     * First step of the load chain; its success hands the sorted list to getCourseProgress, and
     * its failure ends the chain with an error message.
     */
    private fun getAsyncCourse() {
        Api.getAsyncCourse(bookId, object : Cback<CourseListEntity> {
            override fun onSuccess(data: CourseListEntity) {
                runOnUiThread {
                    Glide.with(context).load(data.data?.backgroundImage).error(R.mipmap.longbg).into(findViewById<ImageView>(R.id.bg_iv))
                    // A missing data object or course list counts as zero courses, which makes sum
                    // only the 200dp padding.
                    bookSize = data.data?.courseInBookList?.size ?: 0
                    findViewById<TextView>(R.id.c_tv).text = "$bookSize"+"课"
                    val l = data.data?.courseInBookList
                    l?.run {
                        // Sorting happens in place on the response list, before it is copied into
                        // dataList.
                        if (l.size > 1)l.sortWith { o1, o2 -> compareValues(o1.courseOrder, o2.courseOrder) }
                    }
                    // dataList is emptied here but refilled only in the progress callback, so the
                    // adapter is not notified until then.
                    dataList.clear()
                    sum = ScreenUtils.dp2px(context, (220f)) * bookSize + ScreenUtils.dp2px(context, 200f)
                    getCourseProgress(l)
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

    /**
     * Second step: merges course list and progress into the adapter state, then always continues
     * to getTryData on success.
     */
    private fun getCourseProgress(l: MutableList<CourseList>?) {
        Api.getCourseProgressByBook(bookId, object: Cback<CourseProgressEntity>{
            override fun onSuccess(data: CourseProgressEntity) {
                runOnUiThread {
                    dialogCancel()
                    //以进度列表中的第一个课程作为目标位置
                    if (data.data.isNullOrEmpty()) {
                        // Without progress entries no course is made the target on this path,
                        // finished and fin_tv are not updated, and no scroll happens.
                        l?.let { dataList.addAll(it) }
                        adapter.notifyDataSetChanged()
                        getTryData()
                    } else {
                        pList.clear()
                        // The first entry of the progress response is the course to highlight and
                        // scroll to.
                        val unStudied = data.data!![0].courseId
                        // `firstLoad` is true only until the first progress response that has data. Later
                        // reloads from onResume keep the course the user last tapped as the
                        // highlight, instead of resetting it to the first progress entry.
                        if (firstLoad) targetCid = unStudied
                        l?.let { dataList.addAll(it) }
                        val endIndex = dataList.size - 1
                        // Linear search for the target course; the first match wins.
                        for (i in 0..endIndex) {
                            if (dataList[i].id == unStudied) {
                                targetPosition = i
                                break
                            }
                        }
                        //计算一下已完成的课程数量
                        finished = 0
                        for (progress in data.data!!) {
                            if (progress.isFinished == true)finished++
                        }
                        findViewById<TextView>(R.id.fin_tv).text = "$finished"
                        // pList was cleared above, so it holds only this response's entries.
                        pList.addAll(data.data!!)
                        adapter.notifyDataSetChanged()
                        if (firstLoad) {
                            // Posting waits until the RecyclerView has laid out the new items
                            // before scrolling.
                            findViewById<RecyclerView>(R.id.recyc).post {
                                if (targetPosition != -1) {
                                    findViewById<RecyclerView>(R.id.recyc).smoothScrollToPosition(targetPosition)
                                }
                            }
                        }
                        firstLoad = false
                        getTryData()
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        }
        )
    }

    /**
     * Last step of the chain. A failure is ignored, so the list stays as bound from the progress
     * step.
     */
    private fun getTryData() {
        Api.getUserTryData(object : Cback<UserTryDataEntity> {
            override fun onSuccess(data: UserTryDataEntity) {
                runOnUiThread {
                    // Updates the app-wide userTryData only when the response carries data, so a
                    // null response keeps the earlier value.
                    if (data.data != null) MyApplication.userTryData = data.data
                    // limit and tried are only filled in trial mode; outside it jump never reads
                    // them.
                    if (isTry) {
                        limit = CommonUtils.specialLimit
                        CommonUtils.canTrySpecialCount(bookId)
                        tried.clear()
                        val userTryData = MyApplication.userTryData
                        val s = userTryData?.userTryLearning?.specialBookCourseIds
                        if (!s.isNullOrEmpty()) {
                            // Example: "c1,c7" gives tried = [c1, c7].
                            val ids = s.split(",")
                            tried.addAll(ids)
                        }
                    }
                    // Rebinds so trial-mode marks reflect the latest data.
                    adapter.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {

            }
        }
        )
    }

    /**
     * Maximum number of distinct courses that may be opened as trials, taken from
     * CommonUtils.specialLimit.
     */
    private var limit = 0
    /**
     * Reloading on every resume refreshes progress and finish marks after returning from the
     * player.
     */
    override fun onResume() {
        super.onResume()
        loadData()
    }

    /**
     * Count of finished progress entries shown in fin_tv.
     */
    private var finished = 0

    /**
     * Example with limit 2 and tried = [a, b]: tapping a opens it through getAuth, and tapping c
     * shows the limit dialog. With tried = [a], tapping c uses addTry.
     */
    private fun jump(bean: CourseList) {
        when {
            !isTry || bean.id in tried -> getAuth(bean)
            tried.size < limit -> addTry(bean)
            else -> showLimitDialog()
        }
    }

    /**
     * The positive button closes this activity; the negative button only dismisses the dialog.
     */
    private fun showLimitDialog() {
        val res = AlertDialog.Builder(context).create()
        res.setTitle("本课程是非免费学习课程，请购买课程继续学习")
        res.setButton(AlertDialog.BUTTON_POSITIVE, "去购买") { _, _ ->
            finish()
        }
        res.setButton(AlertDialog.BUTTON_NEGATIVE, "取消") { _, _ ->
        }
        res.show()
    }

    /**
     * Both animations are cancelled before the activity is destroyed so their listeners stop
     * touching the views.
     */
    override fun onDestroy() {
        animator?.cancel()
        anim?.cancel()
        super.onDestroy()
    }

    /**
     * Chooses between opening and moving the highlight: a tap on lastView opens the course at once
     * when jump is true, and any other view first grows from scale 1 to 1.2 over 300 ms and
     * becomes lastView when the growth ends.
     */
    fun startAnim(v: View, data: CourseList, jump: Boolean) {
        // The pulsing ring is stopped and hidden on every tap; only a completed growth or a rebind
        // shows a ring again.
        anim?.cancel()
        lastRing?.visibility = View.GONE
        if (v == lastView) {
            if (jump) {
                jump(data)
            }
        } else {
            // The old highlighted cell shrinks back at once, before the new one starts growing.
            lastView?.scaleX = 1f
            lastView?.scaleY = 1f
            // Cancelling an unfinished growth runs its onAnimationCancel, which returns that view
            // to scale 1 and keeps it from becoming lastView.
            animator?.cancel()
            animator = ValueAnimator.ofFloat(1f, 1.2f)
            animator?.duration = 300
            //从最小到最大，不停的赋值
            animator?.addUpdateListener {  valueAnimator ->
                val value = valueAnimator.animatedValue as Float
                // Each animated value from 1.0 to 1.2 is applied to both axes so the cell grows
                // evenly.
                runOnUiThread {
                    v.scaleX = value
                    v.scaleY = value
                }
            }
            animator?.addListener(object : Animator.AnimatorListener {
                // cancel() also calls onAnimationEnd: a cancelled growth neither marks nor opens
                // its course, and its cell goes back to scale 1.
                private var cancelled = false

                override fun onAnimationStart(animation: Animator) {
                }

                override fun onAnimationEnd(animation: Animator) {
                    // Only a growth that finished makes v the new lastView, shows its ring and may
                    // open the course.
                    if (cancelled) return
                    lastView = v
                    lastRing = lastView?.findViewById(R.id.circlev)
                    lastRing?.visibility = View.VISIBLE
                    anim = AnimationUtils.loadAnimation(context, R.anim.heavy_scale)
                    anim?.interpolator = DecelerateInterpolator()
                    lastRing?.startAnimation(anim)
                    if (jump) jump(data)
                }

                override fun onAnimationCancel(animation: Animator) {
                    cancelled = true
                    v.scaleX = 1f
                    v.scaleY = 1f
                }

                override fun onAnimationRepeat(animation: Animator) {
                }
            })
            animator?.start()
        }
    }

    /**
     * Opens a course as a new trial; bookId, id and video must all be present or only an error
     * message is shown.
     */
    private fun addTry(bean: CourseList) {
        if (bean.bookId == null || bean.id == null || bean.video == null) {
            showMessage("数据异常")
            return
        }
        showProgressDialog(true)
        Api.addTryCourse("special", bean.bookId!!, bean.id!!, bean.video!!, object : Cback<PlayAuthEntity> {
            override fun onSuccess(data: PlayAuthEntity) {
                runOnUiThread {
                    dialogCancel()
                    // cid and cname are kept for onActivityResult, which uses them after the
                    // player returns.
                    cid = bean.id
                    cname = bean.courseName
                    // Request code 5 is what onActivityResult checks to react to the player's
                    // result.
                    startActivityForResult(Intent(context, VideoPlayerActivity::class.java).putExtra("vid", "${bean.video}").putExtra("auth", "${data.data?.playAuth}").putExtra("courseId", bean.id).putExtra("bookId", bookId).putExtra("bookSize", dataList.size).putExtra("special", true), 5)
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

    /**
     * After a successful return from the player, the share dialog appears once per course id: the
     * first time the stored flag is false, it is set to true and the dialog is shown 300 ms later.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 5 && resultCode == RESULT_OK) {
            if (!cid.isNullOrEmpty()) {
                val hasDone = SPUtils.get(context, cid!!, false) as Boolean
                if (!hasDone) {
                    SPUtils.put(context, cid!!, true)
                    Handler().postDelayed({
                        val gsd = GameShareDialog()
                        gsd.courseName = cname
                        gsd.resp = object : ResponseListener<Boolean> {
                            override fun response(data: Boolean) {
                                startActivity(Intent(context, ShareActivity::class.java).putExtra("courseName", cname).putExtra("courseId", cid))
                            }
                        }
                        // Confirming in the dialog opens ShareActivity with the course name and id
                        // recorded when the player was launched.
                        gsd.show(fragmentManager, "gsd")
                    }, 300)
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Opens a course that needs no trial slot: fetches play auth for its video and launches the
     * player with the same extras as addTry.
     */
    private fun getAuth(bean: CourseList) {
        // A course without a video does nothing, with no message and no dialog.
        if (bean.video == null)return
        showProgressDialog(false)
        Api.getCourseAuth(bean.video!!, "", object : Cback<PlayAuthEntity> {
            override fun onSuccess(data: PlayAuthEntity) {
                runOnUiThread {
                    dialogCancel()
                    cid = bean.id
                    cname = bean.courseName
                    startActivityForResult(Intent(context, VideoPlayerActivity::class.java).putExtra("vid", "${bean.video}").putExtra("auth", "${data.data?.playAuth}").putExtra("courseId", bean.id).putExtra("bookId", bookId).putExtra("bookSize", dataList.size).putExtra("special", true), 5)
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

    /**
     * Only the back button is handled, and it closes the activity.
     */
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
        }
    }
}
