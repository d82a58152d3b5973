/*
 * Builds a home screen with three three-column book grids, two featured covers chosen by the
 * user's grade, and a vertically auto-scrolling list of bought-book notices. A refresh starts five
 * network requests at once through loadDataTask. Each callback switches to the UI thread before it
 * updates its own section. Four of these callbacks set a loaded flag and call loadComplete, which
 * stops the refresh indicator only when all four flags are true. The notice list is advanced by a
 * Timer every three seconds, and that Timer is cancelled in onDestroy.
 */
package com.dorvodex.arthour.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.CourseSpecialListActivity
import com.dorvodex.arthour.activity.CourseSyncListActivity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.HomeVerticalPagerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.BookByType
import com.dorvodex.arthour.bean.entity.BookByTypeEntity
import com.dorvodex.arthour.bean.entity.BookCommonListEntity
import com.dorvodex.arthour.bean.entity.BoughtBookEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.NestedRecyclerView
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.VerticalViewPager
import java.util.Timer
import java.util.TimerTask

/**
 * 首页
 */
class PrimarySchoolFragment : BaseSwipeFragment<String>() {

    //---------- 自定义成员变量 ----------
    private var boughtLoaded = false //已购课程加载完成
    /**
     * Like normalLoaded and specialLoaded, these flags are cleared when their request starts and
     * set on success or on error, so checkComplete counts a request as finished whatever its
     * outcome.
     */
    private var gradeLoaded = false //年级课程加载完成

    /**
     * normalLoaded tracks the "normal" by-type request and specialLoaded the "special" one.
     */
    private var normalLoaded = false
    private var specialLoaded = false

    private lateinit var adapterSync: BaseRecyclerAdapter<BookByType>
    /**
     * The adapter keeps this same list, so callbacks change it in place and then call
     * notifyDataSetChanged; after a load it holds at most three books.
     */
    private val syncData = ArrayList<BookByType>()

    private lateinit var adapterAsync: BaseRecyclerAdapter<BookByType>
    /**
     * Backing list for the "special" grid, filled the same way as syncData and also capped at
     * three books.
     */
    private val asyncData = ArrayList<BookByType>()

    private lateinit var adapterOffline: BaseRecyclerAdapter<BookByType>
    /**
     * Backing list for the "offline" grid; its request does not touch any loaded flag.
     */
    private val offlineData = ArrayList<BookByType>()

    /**
     * Stays null until a bought-books response has at least one book; the timer reads it with !!,
     * and setNewsTimerTask is only called after it is assigned.
     */
    private var verticalAdapter: HomeVerticalPagerAdapter? = null
    //---------- 自定义成员变量 ----------

    override fun setContentView() {
        // The view is inflated without a parent; swipeLayout must be set here because the base
        // class drives refresh through it.
        v = inflater.inflate(R.layout.fragment_primary_school_course, null, false)

        swipeLayout = v.findViewById(R.id.swipev)

        // Paging is turned off; getLoadMoreData only clears the indicator.
        canLoadMore = false
    }

    override fun initArguments() {

    }

    override fun initMyViews() {

        // activity!! throws if the fragment is detached. The three grids are wired the same way: a
        // three-column GridLayoutManager and an adapter that passes binding to bindView.
        activity!!.let {

            v.findViewById<NestedRecyclerView>(R.id.sync_list).layoutManager = GridLayoutManager(it, 3)
            adapterSync = object :
                BaseRecyclerAdapter<BookByType>(it, R.layout.item_course_fragment_list, syncData) {
                override fun bindData(holder: SuperHolder, position: Int, bean: BookByType?) {
                    bindView(holder, bean)
                }
            }
            v.findViewById<NestedRecyclerView>(R.id.sync_list).adapter = adapterSync

            v.findViewById<NestedRecyclerView>(R.id.async_list).layoutManager = GridLayoutManager(it, 3)
            adapterAsync = object :
                BaseRecyclerAdapter<BookByType>(it, R.layout.item_course_fragment_list, asyncData) {
                override fun bindData(holder: SuperHolder, position: Int, bean: BookByType?) {
                    bindView(holder, bean)
                }
            }
            v.findViewById<NestedRecyclerView>(R.id.async_list).adapter = adapterAsync

            v.findViewById<NestedRecyclerView>(R.id.offline_list).layoutManager = GridLayoutManager(it, 3)
            adapterOffline = object :
                BaseRecyclerAdapter<BookByType>(it, R.layout.item_course_fragment_list, offlineData) {
                override fun bindData(holder: SuperHolder, position: Int, bean: BookByType?) {
                    bindView(holder, bean)
                }
            }
            v.findViewById<NestedRecyclerView>(R.id.offline_list).adapter = adapterOffline
            // Every section header uses the same included layout with sub_tv, main_tv and
            // more_layout. The subtitle is hidden, the title is set, and "more" opens a list
            // screen. The offline header opens the same special-list activity as the special
            // header, adding "offline" = true.
            v.findViewById<View>(R.id.sync_title).findViewById<TextView>(R.id.sub_tv).visibility = View.GONE
            v.findViewById<View>(R.id.sync_title).findViewById<TextView>(R.id.main_tv).text = "同步课程"
            v.findViewById<View>(R.id.sync_title).findViewById<LinearLayout>(R.id.more_layout).setOnClickListener {
                startActivity(Intent(activity, CourseSyncListActivity::class.java))
            }
            v.findViewById<View>(R.id.async_title).findViewById<TextView>(R.id.sub_tv).visibility = View.GONE
            v.findViewById<View>(R.id.async_title).findViewById<TextView>(R.id.main_tv).text = "专题课程"
            v.findViewById<View>(R.id.async_title).findViewById<LinearLayout>(R.id.more_layout).setOnClickListener {
                startActivity(Intent(activity, CourseSpecialListActivity::class.java))
            }
            v.findViewById<View>(R.id.offline_title).findViewById<TextView>(R.id.sub_tv).visibility = View.GONE
            v.findViewById<View>(R.id.offline_title).findViewById<TextView>(R.id.main_tv).text = "妙笔云课堂"
            v.findViewById<View>(R.id.offline_title).findViewById<LinearLayout>(R.id.more_layout).setOnClickListener {
                startActivity(Intent(activity, CourseSpecialListActivity::class.java).putExtra("offline", true))
            }
        }
    }

    /**
     * When bean is null the holder is left untouched. When bean is set, a null browse count shows
     * as 0, and a click opens the detail screen with bean.id as "bookId".
     */
    fun bindView(holder: SuperHolder, bean: BookByType?) {
        holder.convertView.let {
            if (bean != null) {
                Glide.with(activity!!).load(bean.bookSmallImage).error(R.mipmap.error_short).into(it.findViewById<RoundedImageView>(R.id.cover_riv))
                it.findViewById<TextView>(R.id.title_tv).text = bean.bookName
                it.findViewById<TextView>(R.id.bf_tv).text = bean.brief
                it.findViewById<TextView>(R.id.times_tv).text = (bean.browseCount ?: 0).toString()
                it.setOnClickListener {
                    startActivity(Intent(activity, BookDetailActivity::class.java).putExtra("bookId", bean.id))
                }
            }
        }
    }

    /**
     * A swipe refresh reloads every section through loadDataTask.
     */
    override fun getRefreshData() {
        loadDataTask()
    }

    /**
     * Because canLoadMore is false there is nothing to page, so this only stops the indicator.
     */
    override fun getLoadMoreData() {
        stopRefreshAndLoad()
    }

    //---------- 加载数据 ----------
    private fun loadDataTask() {
        // The requests are started one after another without waiting, so their callbacks can
        // arrive in any order.
        getBookByGrade()
        getBookByType()
        getBoughtBook()
    }

    private fun getPageView(bookName: String): View {
        // Each notice row shows the logged-in user's portrait and nickname, followed by "购买了" and
        // the given book name.
        val pageView: View = inflater.inflate(R.layout.item_scrolling, null, false)
        Glide.with(activity!!).load(MyApplication.loginUser?.userPortrait).into(pageView.findViewById<RoundedImageView>(R.id.p_riv))
        pageView.findViewById<TextView>(R.id.content_tv).text = StringBuilder().append(MyApplication.loginUser?.nickName).append("购买了").append(bookName).toString()
        return pageView
    }

    private fun getBoughtBook() {
        boughtLoaded = false
        // Only page 1 of bought books is requested. If activity is null when a callback arrives,
        // that callback does nothing and boughtLoaded stays false.
        Api.getBoughtBooks(1, object : Cback<BoughtBookEntity> {
            override fun onSuccess(data: BoughtBookEntity) {
                activity?.runOnUiThread {
                    boughtLoaded = true
                    loadComplete()

                    val books = data.data
                    val pages = ArrayList<View>()
                    // One page is built per bought book. An empty or null list hides the pager and
                    // does not start the timer.
                    if (books != null && books.isNotEmpty()) {
                        books.forEach {
                            pages.add(getPageView("${it.bookName}"))
                        }
                        v.findViewById<VerticalViewPager>(R.id.vvp).visibility = View.VISIBLE
                        verticalAdapter = HomeVerticalPagerAdapter(pages)
                        v.findViewById<VerticalViewPager>(R.id.vvp).adapter = verticalAdapter
                        // With five books the limit is set to 4, which keeps every page alive.
                        // With one or two books the pager's default limit is left as it is.
                        if (books.size >= 3) {
                            v.findViewById<VerticalViewPager>(R.id.vvp).offscreenPageLimit = books.size - 1
                        }
                        setNewsTimerTask()
                    } else {
                        v.findViewById<VerticalViewPager>(R.id.vvp).visibility = View.GONE
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    boughtLoaded = true
                    loadComplete()

                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    var mNewsTimer: Timer? = null
    /**
     * Any earlier timer is cancelled so that repeated refreshes never run two tickers. The task
     * first fires after 3000 ms and then every 3000 ms on a Timer thread, so the page change is
     * posted to the UI thread.
     */
    private fun setNewsTimerTask() {
        if (mNewsTimer != null) {
            mNewsTimer?.cancel()
        }

        mNewsTimer = Timer()
        mNewsTimer?.schedule(object : TimerTask() {
            override fun run() {
                (context as Activity).runOnUiThread {
                    val currentItem = v.findViewById<VerticalViewPager>(R.id.vvp).currentItem
                    // Example with four pages: lastItem is 3, so pages go 0→1→2→3 and then wrap
                    // back to 0.
                    val lastItem = verticalAdapter!!.size() - 1
                    v.findViewById<VerticalViewPager>(R.id.vvp).currentItem = if (currentItem == lastItem) {
                        0
                    } else {
                        currentItem + 1
                    }
                }
            }
        }, 3000, 3000)
    }

    /**
     * The timer is cancelled before the base class tears the fragment down.
     */
    override fun onDestroy() {
        if (mNewsTimer != null)
            mNewsTimer?.cancel()
        super.onDestroy()
    }

    private fun getBookByGrade() {
        gradeLoaded = false
        // When there is no logged-in user or no grade, grade 1 is requested.
        Api.getBooksByGrade(MyApplication.loginUser?.grade ?: 1, object : Cback<BookCommonListEntity> {
            override fun onSuccess(data: BookCommonListEntity) {
                activity?.runOnUiThread {
                    gradeLoaded = true
                    loadComplete()

                    val books = data.data
                    if (books != null) {
                        // Only the first "normal" book is featured. Its click uses bookId, while
                        // the grid items use id.
                        val syncBookList = books.filter { it.type == "normal" }
                        if (syncBookList.isNotEmpty()) {
                            v.findViewById<View>(R.id.sync).visibility = View.VISIBLE
                            Glide.with(context!!).load(syncBookList[0].bookBigImage).into(v.findViewById<View>(R.id.sync).findViewById<RoundedImageView>(R.id.cover_riv2))
                            v.findViewById<View>(R.id.sync).setOnClickListener {
                                startActivity(Intent(activity, BookDetailActivity::class.java).putExtra("bookId", syncBookList[0].bookId))
                            }
                        } else {
                            v.findViewById<View>(R.id.sync).visibility = View.GONE
                        }
                        // The "special" cover follows the same rule as the sync cover: first match
                        // shown, or the block hidden when there is none.
                        val asyncBookList = books.filter { it.type == "special" }
                        if (asyncBookList.isNotEmpty()) {
                            v.findViewById<View>(R.id.async).visibility = View.VISIBLE
                            Glide.with(context!!).load(asyncBookList[0].bookBigImage).into(v.findViewById<View>(R.id.async).findViewById<RoundedImageView>(R.id.cover_riv2))
                            v.findViewById<View>(R.id.async).setOnClickListener {
                                startActivity(Intent(activity, BookDetailActivity::class.java).putExtra("bookId", asyncBookList[0].bookId))
                            }
                        } else {
                            v.findViewById<View>(R.id.async).visibility = View.GONE
                        }
                    } else {
                        v.findViewById<View>(R.id.sync).visibility = View.GONE
                        v.findViewById<View>(R.id.async).visibility = View.GONE
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    gradeLoaded = true
                    loadComplete()

                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    private fun getBookByType() {
        normalLoaded = false
        specialLoaded = false
        // Each by-type request asks for page 1 and keeps only the first three books. With seven
        // results, subList(0, 3) keeps indices 0 to 2; with two results, both are kept.
        Api.getBooksByType(1, "normal", object : Cback<BookByTypeEntity> {
            override fun onSuccess(data: BookByTypeEntity) {
                activity?.runOnUiThread {
                    normalLoaded = true
                    loadComplete()

                    // Clearing before addAll stops repeated refreshes from piling up items. Null
                    // data leaves the grid empty.
                    syncData.clear()
                    data.data?.let {
                        if (it.size <= 3) {
                            syncData.addAll(it)
                        } else {
                            syncData.addAll(it.subList(0, 3))
                        }
                    }
                    adapterSync.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    normalLoaded = true
                    loadComplete()

                    showErrMsg(errCode, errorDesc)
                }
            }
        })
        // This request updates specialLoaded the same way the "normal" request updates
        // normalLoaded, and it fills asyncData.
        Api.getBooksByType(1, "special", object : Cback<BookByTypeEntity> {
            override fun onSuccess(data: BookByTypeEntity) {
                activity?.runOnUiThread {
                    specialLoaded = true
                    loadComplete()

                    asyncData.clear()
                    data.data?.let {
                        if (it.size <= 3) {
                            asyncData.addAll(it)
                        } else {
                            asyncData.addAll(it.subList(0, 3))
                        }
                    }
                    adapterAsync.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    specialLoaded = true
                    loadComplete()

                    showErrMsg(errCode, errorDesc)
                }
            }
        })

        // This request neither resets nor sets a loaded flag, so the refresh indicator can stop
        // before it returns.
        Api.getBooksByType(1, "offline", object : Cback<BookByTypeEntity> {
            override fun onSuccess(data: BookByTypeEntity) {
                activity?.runOnUiThread {
                    offlineData.clear()
                    data.data?.let {
                        if (it.size <= 3) {
                            offlineData.addAll(it)
                        } else {
                            offlineData.addAll(it.subList(0, 3))
                        }
                    }
                    adapterOffline.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * Each of the four tracked callbacks calls this, whether it succeeded or failed. Only the call
     * that finds every flag set stops the indicator.
     */
    private fun loadComplete() {
        if (checkComplete()) {
            stopRefreshAndLoad()
        }
    }

    private fun checkComplete(): Boolean {
        // For example, with grade, normal and bought done but special still pending, this returns
        // false, and the refresh keeps spinning until the special callback arrives.
        synchronized("lock") {
            return gradeLoaded && normalLoaded && specialLoaded && boughtLoaded
        }
    }
    //---------- 加载数据 ----------
}
