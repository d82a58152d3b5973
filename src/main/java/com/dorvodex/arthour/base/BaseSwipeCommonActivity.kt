/*
 * Builds a paged list screen on top of BaseActivity. The subclass supplies the layout, the views
 * and the two data requests, while this class wires the swipe layout's pull-to-refresh header and
 * push-to-load-more footer. A pull resets pageNumber to 1 and empties the list before
 * getRefreshData. A push raises pageNumber before getLoadMoreData. updateData then replaces or
 * extends dataLists and decides canLoadMore, and stopRefreshAndLoad closes both indicators.
 */
package com.dorvodex.arthour.base

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

/**
 * 未使用Databinding
 * 基类swipe-活动
 */
abstract class BaseSwipeCommonActivity<T> : BaseActivity() {
    /**
     * The subclass must assign this in setContentView, because initSwipeLayout dereferences it
     * with !! straight afterwards.
     */
    protected var swipeLayout: SuperSwipeRefreshLayout? = null
    protected lateinit var headPb: ProgressBar

    protected var dataLists = ArrayList<T>()
    protected var adapter: CommonAdapter<T>? = null
    protected var canLoadMore = true
    /**
     * The page number starts at 1. It is reset to 1 on a pull and raised by one before each
     * load-more request.
     */
    protected var pageNumber = 1
    // 为true时每次onResume都刷新，否则只在initViews时刷新一次
    protected var alwaysRefresh = false

    protected abstract fun setContentView()// init layout

    protected abstract fun initMyViews()// init view

    protected abstract fun getRefreshData()

    protected abstract fun getLoadMoreData()

    /**
     * With alwaysRefresh set to true, the first load is left to onResume, which also runs after
     * creation, so the data is not requested twice.
     */
    override fun initViews() {
        setContentView()
        initSwipeLayout()
        initMyViews()
        if (!alwaysRefresh) {
            getRefreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        if (alwaysRefresh) {
            getRefreshData()
        }
    }

    private fun initSwipeLayout() {
        val view = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
        headPb = view.findViewById(R.id.pb_view)
        val tvView = view.findViewById<TextView>(R.id.text_view)
        tvView.text = "下拉刷新"
        val imageView = view.findViewById<ImageView>(R.id.image_view)
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(R.mipmap.down_arrow)
        headPb.visibility = View.GONE
        swipeLayout!!.setHeaderView(view)
        swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            // down pull to refresh after
            override fun onRefresh() {
                tvView.text = "正在刷新"
                imageView.visibility = View.GONE
                headPb.visibility = View.VISIBLE
                // The list is emptied and the adapter notified before the request, so stale rows
                // are not shown while page 1 loads.
                dataLists.clear()
                if (adapter != null) {
                    adapter!!.notifyDataSetChanged()
                }
                pageNumber = 1
                getRefreshData()
            }

            // down pull to refresh before
            override fun onPullEnable(enable: Boolean) {
                tvView.text = if (enable) "松开刷新" else "下拉刷新"
                imageView.visibility = View.VISIBLE
                // The arrow turns 180 degrees when releasing would trigger a refresh, and returns
                // to 0 otherwise.
                imageView.rotation = (if (enable) 180 else 0).toFloat()
            }

            override fun onPullDistance(distance: Int) {}
        })
        val footView = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
        val loadTv = footView.findViewById<TextView>(R.id.text_view)
        val loadPb = footView.findViewById<ProgressBar>(R.id.pb_view)
        swipeLayout!!.setFooterView(footView)
        swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener {
            // up push to load more after
            override fun onLoadMore() {
                if (canLoadMore) {
                    // The page number is raised before the request so that getLoadMoreData reads
                    // the page it should fetch; for example, 1 becomes 2 on the first push.
                    pageNumber++
                    getLoadMoreData()
                } else {
                    // When there is no more data, the footer is closed at once and no request is
                    // made.
                    swipeLayout!!.setLoadMore(false)
                }
            }

            // up push to load more before
            override fun onPushEnable(enable: Boolean) {
                if (canLoadMore) {
                    loadTv.text = "加载中..."
                    loadPb.visibility = View.VISIBLE
                } else {
                    loadTv.text = "没有更多数据了~"
                    loadPb.visibility = View.GONE
                }
            }

            override fun onPushDistance(distance: Int) {}
        })
    }

    protected fun updateData(data: List<T>?) {
        // Any null or empty page ends paging. For example, page 1 returns 10 items (list size 10)
        // and page 2 returns 10 (list size 20). Page 3 then returns none, so canLoadMore becomes
        // false, the list stays at 20, and later pushes only show the no-more text.
        canLoadMore = (data != null && data.isNotEmpty())
        // On page 1 the result replaces the list; later pages are appended to it.
        if (pageNumber == 1) {
            dataLists.clear()
        }
        if (data != null && data.isNotEmpty()) {
            dataLists.addAll(data)
        }
        if (adapter != null) {
            adapter!!.notifyDataSetChanged()
        }
    }

    protected fun stopRefreshAndLoad() {
        // Both states are cleared together, so one call works for whichever gesture started the
        // request. headPb is lateinit, so this must not run before initViews.
        swipeLayout!!.setRefreshing(false)
        swipeLayout!!.setLoadMore(false)
        headPb.visibility = View.GONE
    }
}
