/*
 * Shows a book's courses as a horizontal list of units, each holding a nested horizontal list of
 * course cells, and opens a chosen course in StudySelectActivity. Loading runs as a chain of
 * callbacks that each switch to the UI thread. First the course list is grouped into units. Then
 * progress records pick the target course and the finished marks. Then try data is fetched, and
 * only after that are the views bound. Scrolling the outer list moves the background in parallax
 * and fades a cover for the current unit, using per-unit pixel ranges computed once at bind time;
 * the target course is enlarged and pulsed, and returning to the screen refetches progress and
 * rebinds.
 */
package com.dorvodex.arthour.activity

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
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
import com.dorvodex.arthour.bean.beans.UnitBean
import com.dorvodex.arthour.bean.entity.CourseListEntity
import com.dorvodex.arthour.bean.entity.CourseProgressEntity
import com.dorvodex.arthour.bean.entity.UserTryDataEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.NestedRecyclerView
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.layoutmanager.MyLinearLayoutManager
import kotlinx.android.synthetic.main.activity_study_menu.*

class StudyMenuActivity : BaseHorizActivity() {

    // -1 until the target course has been highlighted once, then 0; bindData reads it to choose
    // between the delayed animation and the immediate highlight.
    private var highlightState = -1
    // Units built by loadData, sorted by order, each holding its courses sorted by courseOrder;
    // the outer adapter, the width arrays and the cover all index into it by the same position.
    val units = arrayListOf<UnitBean>()
    private lateinit var adapter: BaseRecyclerAdapter<UnitBean>
    // Index in units of the unit holding targetCid, or -1 when no unit holds it, in which case no
    // scroll to a unit is made.
    private var targetPosition = -1
    // Id of the highlighted course: first the course of the first progress record, later whichever
    // cell startAnim last began growing.
    private var targetCid: String? = null
    private lateinit var bookName: String
    private lateinit var bookId: String
    private lateinit var type: String
    // Progress records for this book; a course shows the finished mark when a record with its
    // courseId has isFinished true.
    val plist = arrayListOf<CourseProgress>()
    // Extra inset added, with dp100, to the start of each unit's visible range.
    private val dp30 = ScreenUtils.dp2px(MyApplication.appContext, 30f)
    // Background width in pixels; the parallax maps the whole scrollable width of the list onto
    // this width.
    private val dp1578 by lazy { ScreenUtils.dp2px(MyApplication.appContext, 1578f) }
    var itemW: Int = 0
    // Number of courses in the book, shown as the course count.
    private var count: Int = 0
    private var finished = 0
    var itTitleWidth = 0
    // Course count of the book, passed on to StudySelectActivity.
    private var bookSize = 0
    private var isTry: Boolean = false
    // Set once bindView has run; onPause arms a refresh only after that, because the refresh calls
    // notifyDataSetChanged on the lateinit adapter.
    private var loadData = false
    // Once true it stays true, so every later onResume refetches progress.
    private var ready2update = false

    override fun initViews() {
        // Resetting highlightState lets the target course be animated again after the activity is recreated.
        highlightState = -1
        setContentView(R.layout.activity_study_menu)
        type = intent.getStringExtra("type") ?: ""
        bookName = intent.getStringExtra("bookName") ?: ""
        isTry = intent.getBooleanExtra("isTry", false)
        bname_tv.text = bookName
        debug_tv.text = if (isTry) "试学" else "已购买"
        // Starts the chain loadData, getCourseProgress(true), getTryData(true), bindView; the
        // lists stay empty until it ends.
        loadData()
    }

    override fun onPause() {
        if (loadData)
            ready2update = true
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        if (ready2update) {
            // Refresh path: merges new progress and rebinds, without rebuilding the layout or the
            // scroll ranges.
            getCourseProgress(false)
        }
    }

    // 构建单元列表与内层课程列表，并让背景和封面随横向滑动联动
    @SuppressLint("SetTextI18n")
    private fun bindView() {
        loadData = true
        // Outer adapter binds one unit per item: its number from position + 1, its name and image,
        // and a new horizontal inner adapter over the unit's courses.
        adapter = object : BaseRecyclerAdapter<UnitBean>(context, R.layout.item_study_menu, units) {
            override fun bindData(holder: SuperHolder, position: Int, bean: UnitBean?) {
                val convertView = holder.convertView
                bean?.run {
                    convertView.findViewById<TextView>(R.id.uni_tv).text = "第" + (position + 1) + "单元"
                    convertView.findViewById<TextView>(R.id.title_v).text = unitName ?: ""
                    Glide.with(this@StudyMenuActivity.context).load(this.unitImage).into(convertView.findViewById<RoundedImageView>(R.id.title_iv))
                    val llm = LinearLayoutManager(this@StudyMenuActivity.context)
                    llm.orientation = RecyclerView.HORIZONTAL
                    convertView.findViewById<NestedRecyclerView>(R.id.innerlist).layoutManager = llm
                    // The unit's list must be non-null here; loadData sets it for every unit it
                    // builds.
                    convertView.findViewById<NestedRecyclerView>(R.id.innerlist).adapter = object : BaseRecyclerAdapter<CourseList>(context, R.layout.item_inner, this@run.list!!) {
                        override fun bindData(holder: SuperHolder, coursePosition: Int, course: CourseList?) {
                            val courseView = holder.convertView
                            course?.run {
                                if (isTry && (position > 0)) {
                                    for (i in units.indices) {
                                        val i2 = units[i].list?.size ?: 0
                                        if (i == position)
                                            break
                                    }
                                }
                                //lock要么不显示要么0透明度
                                courseView.findViewById<FrameLayout>(R.id.lock_iv).visibility = View.GONE

                                // The finished mark shows only when a progress record for this
                                // course has isFinished true; a missing record or any other value
                                // hides it, which also clears marks left on recycled views.
                                plist.firstOrNull { it.courseId == id }?.run {
                                    if (this.isFinished == true)
                                        courseView.findViewById<ImageView>(R.id.fin_iv).visibility = View.VISIBLE
                                    else
                                        courseView.findViewById<ImageView>(R.id.fin_iv).visibility = View.GONE
                                } ?: run { courseView.findViewById<ImageView>(R.id.fin_iv).visibility = View.GONE }
                                // A tap always goes through startAnim with jump true: a new cell
                                // grows and then opens, while the already highlighted cell opens
                                // at once.
                                courseView.setOnClickListener {
                                    if (isTry) {
                                        startAnim(courseView.findViewById<FrameLayout>(R.id.container_f), this, true)
                                    } else {
                                        startAnim(courseView.findViewById<FrameLayout>(R.id.container_f), this, true)
                                    }
                                }
                                courseView.findViewById<TextView>(R.id.cname_tv).text = this.courseName
                                Glide.with(context).load(this.courseImage).into(courseView.findViewById<RoundedImageView>(R.id.content_v))
                                // lv is hidden at the first course of the unit and rv at the last;
                                // e.g. with three courses, lv hides at 0 and rv at 2.
                                courseView.findViewById<View>(R.id.lv).visibility = if (coursePosition == 0) View.INVISIBLE else View.VISIBLE
                                courseView.findViewById<View>(R.id.rv).visibility =
                                        if (coursePosition != bean!!.list!!.size - 1) View.VISIBLE else View.INVISIBLE
                                if (targetCid == id) {
                                    // highlightState = -1 means the target course has not been highlighted yet.
                                    // Its first bind schedules the animated highlight after 300 ms
                                    // and moves highlightState to 0. Later binds of the target apply the 1.2
                                    // scale and restart the pulse at once, without animating.
                                    if (highlightState == -1) {
                                        highlightState = 0
                                        courseView.postDelayed(
                                                {
                                                    // A tap's growth still running is not
                                                    // cancelled: it goes on to open its course.
                                                    if (this@StudyMenuActivity.animator?.isRunning != true) startAnim(
                                                            courseView.findViewById<FrameLayout>(R.id.container_f),
                                                            this, false
                                                    )
                                                }, 300
                                        )
                                    } else if (highlightState == 0) {
                                        this@StudyMenuActivity.anim?.cancel()
                                        this@StudyMenuActivity.lastRing?.visibility = View.GONE
                                        this@StudyMenuActivity.lastView?.scaleX = 1f
                                        this@StudyMenuActivity.lastView?.scaleY = 1f
                                        // Because this cell becomes lastView, a later tap on it
                                        // takes startAnim's same-view path and opens the course
                                        // with no growth.
                                        this@StudyMenuActivity.lastView = courseView.findViewById(R.id.container_f)
                                        courseView.findViewById<FrameLayout>(R.id.container_f).scaleX = 1.2f
                                        courseView.findViewById<FrameLayout>(R.id.container_f).scaleY = 1.2f
                                        this@StudyMenuActivity.lastRing = this@StudyMenuActivity.lastView?.findViewById<ImageView>(
                                                R.id.circlev
                                        )
                                        this@StudyMenuActivity.lastRing?.visibility = View.VISIBLE
                                        this@StudyMenuActivity.anim = AnimationUtils.loadAnimation(
                                                context, R.anim.heavy_scale
                                        )
                                        anim?.interpolator = DecelerateInterpolator()
                                        lastRing?.startAnimation(anim)
                                    } else {}
                                } else {
                                    // Recycled cells may still carry the 1.2 scale of an earlier
                                    // target, so every non-target cell is reset.
                                    courseView.findViewById<FrameLayout>(R.id.container_f).scaleX = 1f
                                    courseView.findViewById<FrameLayout>(R.id.container_f).scaleY = 1f
                                }
                            }
                        }
                    }
                }
            }
        }

        //滑动复位设置
        dp100 = ScreenUtils.dp2px(MyApplication.appContext, 100f)
        // Pixel sizes for the width and range calculations below; they must be set before itWidths
        // and calculate() run.
        dp350 = ScreenUtils.dp2px(MyApplication.appContext, 350f)
        dp960 = ScreenUtils.dp2px(MyApplication.appContext, 960f)
        lMargin = ScreenUtils.dp2px(context, 80f)
        itemW = ScreenUtils.dp2px(context, 220f)
        itTitleWidth = ScreenUtils.dp2px(context, 450f)
        // Each unit's width is its course count times itemW plus lMargin, but never below
        // itTitleWidth; computed once here, so later refreshes keep these widths.
        itWidths = Array(units.size) { getItemRealWidth(it) }
        val llayoutmanager = MyLinearLayoutManager(this)
        llayoutmanager.orientation = RecyclerView.HORIZONTAL
        recycler_h.layoutManager = llayoutmanager
        recycler_h.adapter = adapter
        // Fills visibleArea and alphaArea from itWidths; the scroll listener reads both by unit
        // index.
        calculate()
        //总宽度&屏幕宽度
        val total = itWidths.sum()
        // total is the sum of unit widths, the content width that the parallax maps onto the
        // background.
        val sWidth = ScreenUtils.getScreenWidth(MyApplication.appContext)
        recycler_h.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                val fvi = llayoutmanager.findFirstVisibleItemPosition()
                // offsetX accumulates every dx since binding, so it tracks the absolute horizontal
                // scroll in pixels.
                offsetX += dx
                bg_iv.layoutParams.let {
                    val l = it as FrameLayout.LayoutParams
                    // Maps scroll to background offset linearly: e.g. sWidth 1000, dp1578 3000 and
                    // total 5000 give a factor of 2000 / 4000 = 0.5, so offsetX 400 moves the
                    // background left by 200, and at the end of the list (offsetX 4000) its right
                    // edge meets the screen edge.
                    val realLeftMargin = Math.round((-offsetX).toDouble() * ((dp1578 * 1.0 - sWidth) / (total - sWidth))).toInt()
                    // The margin is applied only while the screen edge stays within the background
                    // width.
                    if ((sWidth + realLeftMargin) <= dp1578) {
                        l.leftMargin = realLeftMargin
                        bg_iv.layoutParams = l
                    }
                }
                // Cover state for the first visible unit: outside its visible range the cover is
                // hidden; inside it but before the fade range it shows fully; in the fade range it
                // fades with the distance from the fade start.
                visibleArea[fvi].let {
                    if ((offsetX >= it[0]) && (offsetX <= it[1])) {
                        //还在前面的item里，限制显示paper
                        alphaArea[fvi].let {
                            if ((offsetX >= it[0]) && (offsetX <= it[1])) {
                                cover_tv.text = units[fvi].unitName
                                cuni_tv.text = "第${fvi + 1}单元"
                                Glide.with(context).load(units[fvi].unitImage).into(cover_iv)
                                // E.g. fade range [840, 1190] and offsetX 1015 give hideP(175),
                                // which with dp350 = 350 leaves alpha 0.5.
                                hideP(offsetX - it[0])
                            } else {
                                showP(fvi)
                            }
                        }

                    } else
                        hideP(dp350)
                }
            }
        })

        // Posted so that it runs after the adapter and layout manager set above have been
        // attached.
        recycler_h.post {
            if (targetPosition != -1) {
                val bean = units[targetPosition]
                with(recycler_h.layoutManager as MyLinearLayoutManager) {
                    // immIndex stays 1 when the target course is not found in the unit's list;
                    // setSize gets 1 when the list is null.
                    var immIndex = 1
                    this.setSize(bean.list?.size ?: 1)
                    bean.list?.let {
                        for (i in it.indices)
                            if (it[i].id == targetCid) {
                                immIndex = i
                                break
                            }
                    }
                    (recycler_h.layoutManager as MyLinearLayoutManager).setIndex(immIndex)
                    // Scrolls the outer list to the unit that holds the target course.
                    recycler_h.smoothScrollToPosition(targetPosition)
                }
            }
        }
    }

    //首次拉回课程数据
    @SuppressLint("SetTextI18n")
    private fun loadData() {
        // bookId is read here because loadData is its first user; later requests reuse it.
        bookId = intent.getStringExtra("bookId") ?: ""
        showProgressDialog(false)
        // Both callbacks switch to the UI thread before touching views and the shared lists.
        Api.getCourseByBook(bookId, object : Cback<CourseListEntity> {
            override fun onSuccess(data: CourseListEntity) {
                this@StudyMenuActivity.runOnUiThread {
                    dialogCancel()
                    // With no data the dialog closes and nothing else runs, so progress and try
                    // data are not fetched and the list stays unbound.
                    if (data.data != null) {
                        Glide.with(context).load(data.data?.backgroundImage).error(R.mipmap.longbg).into(bg_iv)
                        count = data.data?.courseInBookList?.size ?: 0
                        c_tv.text = "${count}课"
                        // One unit is built per course and the set merges them; merging depends on
                        // UnitBean's equals and hashCode.
                        val unitSet = hashSetOf<UnitBean>()
                        bookSize = data.data?.courseInBookList?.size ?: 0
                        data.data?.run {
                            for (course in this.courseInBookList ?: arrayListOf<CourseList>()) {
                                //跳过没有单元 id 的课程
                                if (course.unitId.isNullOrEmpty()) continue
                                unitSet.add(UnitBean().apply {
                                    id = course.unitId
                                    order = course.unitOrder
                                    unitName = course.unitName
                                    unitImage = course.unitImage
                                })
                            }
                        }
                        // units is rebuilt from scratch on each load.
                        units.clear()
                        unitSet.forEach {
                            units.add(it)
                        }
                        //排序
                        if (units.size > 1) units.sortBy { it.order }
                        //排序&整列表
                        units.forEach {
                            // Each unit gets a new list of the courses whose unitId equals its id,
                            // sorted by courseOrder; e.g. orders 3, 1, 2 become 1, 2, 3.
                            with(data.data?.courseInBookList?.let { s -> s.filter { i -> it.id == i.unitId } }) {
                                if (this != null)
                                    arrayListOf<CourseList>().apply {
                                        this.addAll(this@with)
                                        if (size > 1) this.sortBy { it.courseOrder }
                                        it.list = this
                                    }
                            }
                        }
                        // Next step of the chain; the views are bound only after progress and try
                        // data arrive.
                        getCourseProgress(true)
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                // On failure the chain stops here, so the views are never bound.
                this@StudyMenuActivity.runOnUiThread { dialogCancel();showErrMsg(errCode, errorDesc) }
            }

        })
    }

    // isInit true takes the progress as the initial state and picks the target; false merges it
    // into plist and rebinds. Both paths end in getTryData with the same flag.
    private fun getCourseProgress(isInit: Boolean) {
        Api.getCourseProgressByBook(bookId, object : Cback<CourseProgressEntity> {
            override fun onSuccess(data: CourseProgressEntity) {
                this@StudyMenuActivity.runOnUiThread {
                    if (isInit) {
                        plist.clear()
                        data.data?.run {
                            if (isNotEmpty()) {
                                plist.addAll(this)
                                // The first record in the order the server returns picks the
                                // target course.
                                val cid = plist[0].courseId
                                targetCid = cid
                                //找出 cid 所在的单元
                                for (z in units.indices) {
                                    if (units[z].list?.firstOrNull {
                                                it.id == cid
                                            } != null) {
                                        targetPosition = z
                                        break
                                    }
                                }
                                // The count starts at zero and counts the records with isFinished
                                // true.
                                finished = 0
                                for (it in this)
                                    if (it.isFinished == true)
                                        finished++
                                fin_tv.text = "$finished"
                            }
                        }
                        // Reached even when the progress list is empty or null, so the chain still
                        // gets to bindView.
                        getTryData(true)
                    } else {
                        data.data?.run {
                            if (isNotEmpty()) {
                                // Each known record takes isFinished from the new record with the
                                // same id, or false when none matches; e.g. known a and b with new
                                // a finished and c give a finished, b not finished, and c
                                // appended.
                                plist.forEach { x ->
                                    this.firstOrNull { x.id == it.id }?.isFinished.also {
                                        x.isFinished = it ?: false
                                    }
                                }
                                // Records made since the last load (a course finished for the
                                // first time) are added, and the finished count follows.
                                plist.addAll(filter { n -> plist.none { it.id == n.id } })
                                finished = plist.count { it.isFinished == true }
                                fin_tv.text = "$finished"
                                // Setting highlightState to 0 makes the rebind below take the immediate
                                // highlight path, not the delayed animation.
                                highlightState = 0
                                adapter.notifyDataSetChanged()
                            }
                        }
                        // getTryData(false) notifies the adapter once more after the try data
                        // returns.
                        getTryData(false)
                    }

                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                this@StudyMenuActivity.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    // Stores the try data globally when present; in try mode it also fills tried from a
    // comma-separated id string, e.g. "a,b" gives a and b. isInit true binds the views, false only
    // rebinds.
    private fun getTryData(isInit: Boolean) {
        Api.getUserTryData(object : Cback<UserTryDataEntity> {
            override fun onSuccess(data: UserTryDataEntity) {
                this@StudyMenuActivity.runOnUiThread {
                    data.data?.run {
                        MyApplication.userTryData = this
                    }
                    if (isTry) {
                        limit = CommonUtils.normalLimit
                        CommonUtils.canTryNormalCount(bookId)
                        if (tried == null)
                            tried = arrayListOf()
                        // tried is emptied before the refill, so repeated refreshes do not pile up
                        // ids.
                        tried?.clear()
                        MyApplication.userTryData?.run {
                            userTryLearning?.normalBookCourseIds.let {
                                if (!it.isNullOrEmpty()) {
                                    val l = it.split(",")
                                    tried?.addAll(l)
                                }
                            }
                        }
                    }
                    if (isInit) {
                        bindView()
                    } else {
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                this@StudyMenuActivity.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    // Shows the cover for unit i fully opaque and unshifted, with its number, name and image.
    private fun showP(i: Int) {
        cuni_tv.text = "第${i + 1}单元"
        cover_layout.translationX = 0f
        cover_layout.alpha = 1f
        cover_tv.text = units[i].unitName
        Glide.with(context).load(units[i].unitImage).into(cover_iv)
    }

    // Fades the cover linearly over dp350 pixels of offset and shifts it left by the same amount;
    // at dp350 or more it only sets alpha 0 and leaves translationX as it was.
    private fun hideP(offset: Int) {
        if (offset >= this@StudyMenuActivity.dp350) {
            cover_layout.alpha = 0f
        } else {
            cover_layout.alpha = (1f * dp350 - offset) / dp350
            cover_layout.translationX = -offset * 1f
        }
    }

    // Pixel sizes filled in bindView; zero until then.
    var dp100 = 0
    var lMargin = 0
    var dp350 = 0
    var dp960 = 0

    var offsetX = 0

    //key[0]封面开始消失；[1]封面完全消失
    val alphaArea = arrayListOf<Array<Int>>()
    //key[0]图片开始展示；[1]图片完全展示
    val visibleArea = arrayListOf<Array<Int>>()

    // For each unit the visible range runs from its left edge plus dp100 + dp30 to its right edge;
    // the fade range is its last dp350 pixels, or the whole visible range when that is dp350 or
    // shorter.
    private fun calculate() {
        alphaArea.clear()
        visibleArea.clear()
        for (pos in units.indices) {
            val offset = calculateVisible(pos)
            val visible = arrayOf(offset[0], offset[1])
            // E.g. visible [580, 1190] with dp350 350: 610 > 350, so fade is [840, 1190]; visible
            // [580, 800] keeps fade [580, 800].
            val fade = arrayOf(if (offset[1] - offset[0] > dp350) offset[1] - dp350 else offset[0], offset[1])
            alphaArea.add(fade)
            visibleArea.add(visible)
        }
    }

    // left is the sum of the widths of all earlier units; e.g. widths 450 and 740 give unit 1 left
    // 450 and right 1190, so with dp100 100 and dp30 30 it returns [580, 1190].
    private fun calculateVisible(position: Int): Array<Int> {
        var left = 0
        if (position > 0) for (i in 0 until position) left += itWidths[i]
        val right = left + itWidths[position]
        return arrayOf(left + dp100 + dp30, right)
    }

    // The positive button closes this activity; the negative one closes only the dialog.
    fun showLimitDialog() {
        val dialog = android.app.AlertDialog.Builder(context).create()
        dialog.setTitle("本课程是非免费学习课程，请购买课程继续学习")
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "去购买") { _: DialogInterface?, _: Int ->
            this@StudyMenuActivity.finish()
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "取消") { _: DialogInterface?, _: Int -> }
        dialog.show()
    }

    //各单元的宽度
    private lateinit var itWidths: Array<Int>

    // With itemW 220, lMargin 80 and itTitleWidth 450, one course gives max(300, 450) = 450 and
    // three give 740. The unit's list must be non-null.
    private fun getItemRealWidth(pos: Int): Int {
        return Math.max(
                (units[pos].list!!.size * itemW + lMargin), itTitleWidth
        )
    }

    // Only finish_btn is handled, and it closes the activity; any other id is ignored.
    override fun clickButton(v: View) {
        when (v.id) {
            R.id.finish_btn -> finish()
            else -> {
            }
        }
    }

    // Growth animator of the cell last tapped or highlighted; startAnim cancels the previous one
    // before starting a new one.
    private var animator: ValueAnimator? = null
    // Pulse animation running on lastRing.
    private var anim: Animation? = null
    // Cell currently enlarged to 1.2; startAnim compares the tapped cell with it by identity.
    private var lastView: View? = null
    private var lastRing: View? = null
    internal fun startAnim(v: View, bean: CourseList, jump: Boolean) {
        anim?.cancel()
        lastRing?.visibility = View.GONE
        // Same cell as the highlighted one: open it when jump is true, else do nothing; the pulse
        // has already been stopped and the ring hidden in both cases.
        if (v === lastView) {
            if (jump) jump(bean)
            else
                return
        } else {
            // The target moves to this course at once, so rebinds during the growth treat it as
            // the target.
            targetCid = bean.id
            lastView?.scaleX = 1f
            lastView?.scaleY = 1f
            // Cancelling the previous growth runs its cancel callback, which resets its cell to
            // scale 1 and keeps it from opening its course.
            animator?.cancel()
            animator = ValueAnimator.ofFloat(1f, 1.2f).apply { duration = 300 }
            animator?.addUpdateListener {
                val s = it.animatedValue as Float
                // runOnUiThread runs the block at once when it is called on the UI thread.
                runOnUiThread {
                    v.scaleX = s
                    v.scaleY = s
                }
            }
            animator?.addListener(object : Animator.AnimatorListener {
                // cancel() also calls onAnimationEnd: a cancelled growth neither marks nor opens
                // its course, and its cell goes back to scale 1.
                private var cancelled = false

                override fun onAnimationRepeat(animation: Animator?) {
                }

                override fun onAnimationEnd(animation: Animator?) {
                    if (cancelled) return
                    lastView = v
                    lastRing = lastView?.findViewById<ImageView>(R.id.circlev)
                    lastRing?.visibility = View.VISIBLE

                    anim = AnimationUtils.loadAnimation(context, R.anim.heavy_scale)
                    anim?.interpolator = DecelerateInterpolator()
                    lastRing?.startAnimation(anim)
                    // Opens the course only after the growth has finished.
                    if (jump)
                        jump(bean)
                }

                override fun onAnimationCancel(animation: Animator?) {
                    cancelled = true
                    v.scaleX = 1f
                    v.scaleY = 1f
                }

                override fun onAnimationStart(animation: Animator?) {
                }
            })
            animator?.start()
        }
    }

    override fun onDestroy() {
        // Cancelling here makes a growth in flight skip onAnimationEnd's work, so no course opens
        // after destroy.
        animator?.cancel()
        anim?.cancel()
        super.onDestroy()
    }

    // Course ids already tried, filled by getTryData in try mode.
    private var tried: ArrayList<String>? = null

    // In try mode the course opens only once MyApplication.userTryData is loaded; otherwise a
    // message is shown. Both modes start StudySelectActivity with the course id, name and image,
    // the book name, type, try flag and book size.
    private fun jump(bean: CourseList) {
        if (isTry) {
            if (MyApplication.userTryData == null) {
                showMessage("数据加载中")
                return
            }
            startActivity(
                    Intent(
                            this@StudyMenuActivity,
                            StudySelectActivity::class.java
                    )
                            .putExtra("courseId", bean.id)
                            .putExtra("bookName", bookName)
                            .putExtra("type", type)
                            .putExtra("isTry", isTry)
                            .putExtra("bookSize", bookSize)
                            .putExtra("courseName", bean.courseName)
                            .putExtra("img", bean.courseImage)
            )
        } else {
            startActivity(
                    Intent(
                            this@StudyMenuActivity,
                            StudySelectActivity::class.java
                    )
                            .putExtra("courseId", bean.id)
                            .putExtra("bookName", bookName)
                            .putExtra("type", type)
                            .putExtra("isTry", isTry)
                            .putExtra("bookSize", bookSize)
                            .putExtra("courseName", bean.courseName)
                            .putExtra("img", bean.courseImage)
            )
        }
    }

    // Set to CommonUtils.normalLimit by getTryData in try mode.
    private var limit = 0
}
