/*
 * Builds a "my courses" screen with three sections: courses in progress, finished courses, and
 * recommended books that are handed to an ad banner view. setContentView inflates the layout and
 * covers it with a login overlay for guests. initMyViews binds adapters to the shared lists
 * studingData and endList. getRefreshData fires two independent requests whose callbacks refill
 * those lists on the UI thread, and the swipe indicator stops once both have succeeded or either
 * fails. Tapping a course in progress goes through jump, which fetches the book detail and picks a
 * study activity from its type.
 */
package com.dorvodex.arthour.fragments

import android.annotation.SuppressLint
import android.content.Intent
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.QualityBookActivity
import com.dorvodex.arthour.activity.StudyMenuActivity
import com.dorvodex.arthour.activity.StudyMenuSpecialActivity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.BookProgress
import com.dorvodex.arthour.bean.beans.QualityBookBean
import com.dorvodex.arthour.bean.entity.BookDetailEntity
import com.dorvodex.arthour.bean.entity.BookProgressEntity
import com.dorvodex.arthour.bean.entity.QualityBookEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.ADView
import com.dorvodex.arthour.view.NestedListView
import com.dorvodex.arthour.view.NestedRecyclerView
import com.dorvodex.arthour.view.RoundedImageView

class MyCourseFragment:BaseSwipeFragment<String>() {

    /**
     * Each flag is set by its own request callback and cleared at the start of getRefreshData, so
     * checkComplete only reports true after both responses of the current refresh have arrived.
     */
    private var progressLoaded = false
    private var qualityLoaded = false

    /**
     * Backs studyingAdapter and holds at most two unfinished entries, or the single "zz"
     * placeholder when nothing is in progress.
     */
    val studingData = ArrayList<BookProgress>()
    /**
     * Backs finishedAdapter, which shows these entries in a three-column grid.
     */
    private val endList = ArrayList<BookProgress>()
    /**
     * Holds at most six recommended books, which are passed to adView rather than to a list
     * adapter.
     */
    private val datas = ArrayList<QualityBookBean>()

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_my_course, null, false)
        // The overlay gets an empty click listener, which makes it clickable, so it absorbs taps
        // instead of letting them reach the content beneath it.
        if(MyApplication.isGuest){
            v.findViewById<FrameLayout>(R.id.nologin_layout).visibility = View.VISIBLE
            v.findViewById<FrameLayout>(R.id.nologin_layout).setOnClickListener {
            }
        }else{
            v.findViewById<FrameLayout>(R.id.nologin_layout).visibility = View.GONE
        }
        swipeLayout = v.findViewById(R.id.swipev)
        // Paging is off for this screen, and getLoadMoreData only stops the indicator.
        canLoadMore = false
    }

    private lateinit var adView:ADView
    private lateinit var studyingAdapter:CommonAdapter<BookProgress>
    private lateinit var finishedAdapter:BaseRecyclerAdapter<BookProgress>

    override fun initMyViews() {
        // adView must exist before getRefreshData, because the quality callback writes into it.
        adView = ADView(activity!!)
        val adcontainer = v.findViewById<FrameLayout>(R.id.container)
        adcontainer.addView(adView.rootView)

        v.findViewById<View>(R.id.studing).findViewById<TextView>(R.id.main_tv).text = "正在学"
        // These pixel sizes are computed once and captured by convert for every row.
        val dp10 = ScreenUtils.dp2px(activity!!, 10f)
        val dp35 = ScreenUtils.dp2px(activity!!, 35f)
        val dp17 = ScreenUtils.dp2px(activity!!, 17f)
        studyingAdapter = object : CommonAdapter<BookProgress>(activity!!, studingData, R.layout.item_course_list1) {
            @SuppressLint("SetTextI18n")
            override fun convert(helper: ViewHolder, item: BookProgress) {
                val view = helper.convertView
                // The first row gets 10dp of top padding and later rows get 35dp, which spaces the
                // second card below the first.
                view.findViewById<LinearLayout>(R.id.out_layout).setPadding(dp17,if(helper.position == 0) dp10 else dp35,dp17,0)
                // "zz" marks the placeholder entry shown when no course is in progress
                if(item.id == "zz"){
                    // The placeholder row switches CourseFragment to page 0 if that fragment
                    // exists. Real rows go through jump instead.
                    view.setOnClickListener {
                        if (CourseFragment.instance != null) {
                            CourseFragment.instance!!.turnPage(0)
                        }
                    }
                    Glide.with(activity!!).load(R.mipmap.new_default).error(R.mipmap.error_long).into(view.findViewById<RoundedImageView>(R.id.cover_riv1))
                }else {
                    Glide.with(activity!!).load(item.bookImage).error(R.mipmap.error_long).into(view.findViewById<RoundedImageView>(R.id.cover_riv1))
                    view.setOnClickListener {
                        jump(item.bookId!!)
                    }

                }
                // INVISIBLE keeps the text's space, so the placeholder row keeps the same height
                // even though its course name is hidden.
                if(item.id == "zz"){
                    view.findViewById<TextView>(R.id.cn_tv).visibility = View.INVISIBLE
                }else{
                    view.findViewById<TextView>(R.id.cn_tv).visibility = View.VISIBLE
                }
                // Line breaks are stripped so a multi-line course name stays on one line inside
                // the quotes.
                view.findViewById<TextView>(R.id.cn_tv).text = "上次学到《${item.lastCourseName}》".replace("\n","")

                // The divider is hidden under the last row: with two entries, only position 0
                // shows one.
                if(helper.position == studingData.size - 1){
                    helper.convertView.findViewById<View>(R.id.divider).visibility = View.GONE
                }else{
                    helper.convertView.findViewById<View>(R.id.divider).visibility = View.VISIBLE
                }
            }
        }

        val studyingList = v.findViewById<NestedListView>(R.id.list_stu)
        studyingList.adapter = studyingAdapter

        v.findViewById<View>(R.id.end).findViewById<TextView>(R.id.main_tv).text = "已学完"
        // Finished books open BookDetailActivity directly with their bookId, without the detail
        // request that jump makes.
        finishedAdapter = object : BaseRecyclerAdapter<BookProgress>(activity!!,R.layout.item_mcourse,endList){
            override fun bindData(holder: SuperHolder, position: Int, item: BookProgress?) {
                if(item != null){
                    val view = holder.convertView
                    Glide.with(activity!!).load(item.bookImage).error(R.mipmap.error_short).into(view.findViewById<RoundedImageView>(R.id.cover_riv2))
                    view.findViewById<TextView>(R.id.title_tv2).text = item.bookName
                    view.setOnClickListener {
                        startActivity(Intent(activity,BookDetailActivity::class.java).putExtra("bookId", item.bookId))
                    }
                }
            }
        }
        val finishedList = v.findViewById<NestedRecyclerView>(R.id.list_end)
        finishedList.layoutManager = GridLayoutManager(activity, 3)
        v.findViewById<NestedRecyclerView>(R.id.list_end).adapter = finishedAdapter


        v.findViewById<View>(R.id.tuijian).findViewById<TextView>(R.id.main_tv).text = "推荐学习"

        v.findViewById<View>(R.id.studing).findViewById<TextView>(R.id.sub_tv).visibility = View.GONE
        v.findViewById<View>(R.id.studing).findViewById<LinearLayout>(R.id.more_layout).visibility = View.GONE

        v.findViewById<View>(R.id.end).findViewById<TextView>(R.id.sub_tv).text = "太棒了！好孩子都要再学一遍"
        v.findViewById<View>(R.id.end).findViewById<LinearLayout>(R.id.more_layout).visibility = View.GONE

        v.findViewById<View>(R.id.tuijian).findViewById<TextView>(R.id.sub_tv).visibility = View.GONE
        // Only the recommended section keeps its "more" link, and it opens the full
        // QualityBookActivity list.
        v.findViewById<View>(R.id.tuijian).findViewById<LinearLayout>(R.id.more_layout).setOnClickListener {
            startActivity(Intent(activity, QualityBookActivity::class.java))
        }
    }

    /**
     * Blocks repeated taps from starting overlapping detail requests. Both callbacks reset it on
     * the UI thread.
     */
    var canJump = true

    /**
     * Does nothing while a request is pending. Otherwise it loads the book detail and starts a
     * study activity chosen from book.type.
     */
    fun jump(bookId:String){
        if(canJump){
            canJump = false
            Api.getBookDetail(bookId,object : Cback<BookDetailEntity>{
                override fun onSuccess(data: BookDetailEntity) {
                    activity?.runOnUiThread {
                        canJump = true
                        val book = data.data
                        // A trial unless boughtStatus is exactly "Bought". A missing book or
                        // status also counts as a trial.
                        val isTry = "Bought" != book?.boughtStatus
                        // "special" opens StudyMenuSpecialActivity with the computed isTry.
                        // "offline" opens the same activity with isTry forced to false. Any other
                        // type, including null, opens StudyMenuActivity and also passes the type.
                        when (book?.type) {
                            "special" -> {
                                startActivity(
                                    Intent(context, StudyMenuSpecialActivity::class.java).putExtra(
                                        "bookId",
                                        book.id
                                    ).putExtra("isTry", isTry).putExtra("bookName", book.bookName)
                                )
                            }
                            "offline" -> {
                                startActivity(
                                    Intent(context, StudyMenuSpecialActivity::class.java).putExtra(
                                        "bookId",
                                        book.id
                                    ).putExtra("isTry", false).putExtra("bookName", book.bookName)
                                )
                            }
                            else -> {
                                startActivity(
                                    Intent(context, StudyMenuActivity::class.java).putExtra(
                                        "bookId",
                                        book?.id
                                    ).putExtra("type", book?.type).putExtra("isTry", isTry).putExtra(
                                        "bookName",
                                        book!!.bookName
                                    )
                                )
                            }
                        }
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    activity?.runOnUiThread {
                        showErrMsg(errCode,errorDesc)
                        canJump = true
                    }
                }
            })
        }

    }

    override fun initArguments() {
    }
    override fun getLoadMoreData() {
        stopRefreshAndLoad()
    }

    /**
     * Both flags are cleared before the two requests go out. The requests run in parallel and may
     * finish in either order, so each success callback checks whether the other has finished too.
     */
    override fun getRefreshData() {
        progressLoaded = false
        qualityLoaded = false
        Api.getBookProgress(pageNumber,object : Cback<BookProgressEntity>{
            override fun onSuccess(data: BookProgressEntity) {
                activity?.runOnUiThread {
                    progressLoaded = true
                    val progressList = data.data
                    if(progressList != null){
                        // Only isFinished == true counts as finished; null or false entries fall
                        // into the in-progress list below.
                        val finished = progressList.filter {
                            it.isFinished == true
                        }
                        if(finished.isEmpty()){
                            v.findViewById<View>(R.id.end).visibility = View.GONE
                        }else{
                            v.findViewById<View>(R.id.end).visibility = View.VISIBLE
                        }
                        endList.clear()
                        endList.addAll(finished)
                        finishedAdapter.notifyDataSetChanged()

                        val list = progressList.filter {
                            it.isFinished != true
                        }
                        // The in-progress section is always shown once a progress list arrives,
                        // because it is filled with either real entries or the placeholder.
                        v.findViewById<View>(R.id.studing).visibility =View.VISIBLE
                        studingData.clear()
                        if(list.isNotEmpty()){
                            // With five unfinished entries only the first two are kept; with one,
                            // that one is kept; with none, a single placeholder with id "zz" is
                            // added.
                            if(list.size <= 2){
                                studingData.addAll(list)
                            }else{
                                studingData.add(list[0])
                                studingData.add(list[1])
                            }

                        }else{
                            val bookProgress = BookProgress()
                            bookProgress.id = "zz"
                            studingData.add(bookProgress)
                        }
                        studyingAdapter.notifyDataSetChanged()
                    }
                    // The indicator only stops here if the quality request has also succeeded.
                    if(checkComplete()){
                        stopRefreshAndLoad()
                    }
                }
            }

            // A failure stops the indicator at once without setting progressLoaded. The lists keep
            // whatever the previous refresh left in them.
            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode,errorDesc)
                }
            }
        })

        Api.getQualityList(object : Cback<QualityBookEntity>{
            override fun onSuccess(data: QualityBookEntity) {
                activity?.runOnUiThread {
                    datas.clear()
                    val list = data.data

                    if (list != null) {
                        // With ten books, indexes 0..5 copy the first six. With six or fewer, the
                        // whole list is copied.
                        if (list.size > 6) {
                            for (i in 0..5) {
                                datas.add(list[i])
                            }
                        } else {
                            datas.addAll(list)
                        }
                    }

                    // Runs even when the list is null, in which case adView receives an empty
                    // list.
                    adView.setBookCoverData(datas)
                    qualityLoaded = true
                    if(checkComplete()){
                        stopRefreshAndLoad()
                    }
                }
            }

            override fun onErr(errCode:Int, errorDesc: String) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * Returns true only when both flags are set. Both callers run inside runOnUiThread blocks.
     */
    private fun checkComplete():Boolean{
        synchronized("lock1"){
            if(progressLoaded && qualityLoaded){
                return true
            }else{
                return false
            }
        }
    }

    /**
     * Forwards pause, resume and destroy to the ad view before the base class handles them.
     */
    override fun onPause() {
        adView?.pause()
        super.onPause()
    }

    override fun onResume() {
        adView?.resume()
        super.onResume()
    }

    override fun onDestroy(){
        adView?.destroy()
        super.onDestroy()
    }
}
