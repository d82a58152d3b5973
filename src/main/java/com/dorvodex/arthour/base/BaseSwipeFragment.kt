/*
 * Base for a fragment that shows a paged list inside a SuperSwipeRefreshLayout, with pull-down
 * refresh and push-up load-more. The subclass's setContentView must assign swipeLayout, because
 * initViews calls initSwipeLayout right after it and every access uses !!. A pull clears
 * dataLists, resets pageNumber to 1 and calls getRefreshData, while a push bumps pageNumber and
 * calls getLoadMoreData. Subclasses pass results to updateData and then call stopRefreshAndLoad to
 * hide the spinners.
 */
package com.dorvodex.arthour.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

abstract class BaseSwipeFragment<T> : BaseFragment() {
    /**
     * Only mutated in place here; every change is followed by adapter?.notifyDataSetChanged().
     */
    protected var dataLists: ArrayList<T> = ArrayList()
    protected var adapter: CommonAdapter<T>? = null
    protected var swipeLayout: SuperSwipeRefreshLayout? = null
    /**
     * Assigned only in initSwipeLayout, so calling stopRefreshAndLoad before initViews throws
     * UninitializedPropertyAccessException.
     */
    protected lateinit var headPb: ProgressBar
    /**
     * Cleared when a page comes back empty or null; while false, a push only resets isLoadMore and
     * the footer shows the end-of-list text.
     */
    protected var canLoadMore = true
    protected var pageNumber = 1
    /**
     * When true, both the first load in initViews and the reload in onResume are skipped.
     */
    protected var mSwitch = false//页卡切换
    protected var alwaysRefresh = false//重新获得焦点是否刷新


    override fun onResume() {
        super.onResume()
        if (!mSwitch && alwaysRefresh) {
            // Back to page 1 first, so updateData replaces the list instead of appending to it.
            pageNumber = 1
            getRefreshData()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // initArguments runs only when an arguments bundle was supplied.
        if (arguments != null) {
            initArguments()
        }
    }

    override fun initViews() {
        setContentView()
        initSwipeLayout()
        initMyViews()
        // With alwaysRefresh set, loading is left to onResume.
        if (!alwaysRefresh && !mSwitch) {
            getRefreshData()
        }
    }


    private fun initSwipeLayout() {
        //swipeRefresh 的头布局
        val headView = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
        headPb = headView.findViewById(R.id.pb_view)
        val headText = headView.findViewById<TextView>(R.id.text_view)
        headText.text = "下拉刷新"
        val headImage = headView.findViewById<ImageView>(R.id.image_view)
        headImage.visibility = View.VISIBLE
        headImage.setImageResource(R.mipmap.down_arrow)
        headPb.visibility = View.GONE
        swipeLayout!!.setHeaderView(headView)
        swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                headText.text = "正在刷新"
                headImage.visibility = View.GONE
                headPb.visibility = View.VISIBLE
                // Emptying the list before the request clears the screen at once, and pageNumber 1
                // makes updateData replace rather than append.
                dataLists.clear()
                adapter?.notifyDataSetChanged()
                pageNumber = 1
                getRefreshData()
            }

            override fun onPullDistance(distance: Int) {
            }

            override fun onPullEnable(enable: Boolean) {
                // enable reports whether releasing now would refresh; the arrow is flipped 180
                // degrees to match.
                headText.text = if (enable) "松开刷新" else "下拉刷新"
                headImage.visibility = View.VISIBLE
                headImage.rotation = if (enable) 180f else 0f
            }
        })
        //swipeRefresh 的底布局
        val footView = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
        val footTv = footView.findViewById<TextView>(R.id.text_view)
        val footPb = footView.findViewById<ProgressBar>(R.id.pb_view)
        swipeLayout!!.setFooterView(footView)
        swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener {
            override fun onPushDistance(distance: Int) {
            }

            override fun onLoadMore() {
                // Example: page 1 has loaded, so a push makes pageNumber 2 and requests it; if
                // that page is empty, updateData clears canLoadMore and later pushes request
                // nothing.
                if (canLoadMore) {
                    pageNumber++
                    getLoadMoreData()
                } else {
                    // Closes the footer without a request, so the layout does not stay in loading
                    // state.
                    swipeLayout!!.isLoadMore = false
                }
            }

            override fun onPushEnable(enable: Boolean) {
                // The enable flag is ignored; the footer text and spinner follow canLoadMore only.
                if (canLoadMore) {
                    footTv.text = "加载中..."
                    footPb.visibility = View.VISIBLE
                } else {
                    footTv.text = "没有更多数据了~"
                    footPb.visibility = View.GONE
                }
            }
        })
    }

    protected fun stopRefreshAndLoad() {
        swipeLayout!!.isRefreshing = false
        swipeLayout!!.isLoadMore = false
        // onRefresh made headPb visible, so it is hidden here; the header text and arrow are
        // restored by onPullEnable on the next pull.
        headPb.visibility = View.GONE
    }

    /**更新列表数据，第一页时先清空；为 null 时清空列表并停止加载更多
     */
    protected fun updateData(data: ArrayList<T>?) {
        if (data == null) {
            canLoadMore = false
            dataLists.clear()
            adapter?.notifyDataSetChanged()
            return
        }
        // An empty page stops further load-more; a page with any items keeps it on.
        canLoadMore = !data.isEmpty()
        if (pageNumber == 1) {
            dataLists.clear()
        }
        dataLists.addAll(data)
        adapter?.notifyDataSetChanged()
    }

    protected abstract fun getLoadMoreData()

    protected abstract fun setContentView()

    protected abstract fun initArguments()

    protected abstract fun initMyViews()

    protected abstract fun getRefreshData()


}
