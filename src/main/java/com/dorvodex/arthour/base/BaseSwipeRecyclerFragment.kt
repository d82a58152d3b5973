/*
 * Base fragment for a paged list inside a SuperSwipeRefreshLayout, with a pull-to-refresh header
 * and a push-to-load-more footer built in code. Subclasses supply setContentView, initMyViews and
 * the two fetch methods, then report results back through updateData and stopRefreshAndLoad.
 * pageNumber, canLoadMore and dataLists are shared between the swipe listeners and updateData. A
 * refresh resets the page to 1, a load-more increments it, and updateData replaces or appends
 * items depending on that page.
 */
package com.dorvodex.arthour.base

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

abstract class BaseSwipeRecyclerFragment<T> : BaseFragment() {
    /**为 true 时不自动请求数据*/
    protected var mSwitch: Boolean = false
    protected var adapter: BaseRecyclerAdapter<T>? = null
    /**是否每次 onResume 都刷新数据*/
    protected var alwaysRefresh: Boolean = false
    protected var pull: Boolean = false
    protected var dataLists = ArrayList<T>()
    protected var canLoadMore = true
    protected var pageNumber = 1
    protected var swipeLayout: SuperSwipeRefreshLayout? = null
    protected lateinit var headPb: ProgressBar

    override fun onResume() {
        super.onResume()
        // With alwaysRefresh set, this is where the first request comes from instead of initViews,
        // and it runs again every time the fragment resumes.
        if (!mSwitch && alwaysRefresh) getRefreshData()
    }
    override fun onDestroy() {
        super.onDestroy()
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null)
            initArguments()
    }

    protected abstract fun setContentView()

    protected abstract fun initArguments()

    protected abstract fun initMyViews()

    protected abstract fun getRefreshData()

    protected abstract fun getLoadMoreData()

    override fun initViews() {
        // setContentView must run first and assign swipeLayout, because initSwipeLayout
        // dereferences it with !! and throws if it is still null.
        setContentView()
        initSwipeLayout()
        initMyViews()
        /**不是每次 onResume 刷新时，在这里首次请求数据*/
        if (!alwaysRefresh && !mSwitch) getRefreshData()
    }

    private fun initSwipeLayout() {
        val headView = LayoutInflater.from(context).inflate(R.layout.content_swipe_head, null)
        headPb = headView.findViewById(R.id.pb_view)
        val headTv = headView.findViewById<TextView>(R.id.text_view)
        headTv.text = "下拉刷新"
        val imageView = headView.findViewById<ImageView>(R.id.image_view)
        imageView.visibility = View.VISIBLE
        imageView.setImageResource(R.mipmap.down_arrow)
        headPb!!.visibility = View.GONE
        swipeLayout!!.setHeaderView(headView)
        swipeLayout!!.setOnPullRefreshListener(object : SuperSwipeRefreshLayout.OnPullRefreshListener {
            override fun onRefresh() {
                pull = true
                headTv.text = "正在刷新"
                imageView.visibility = View.GONE
                headPb!!.visibility = View.VISIBLE
                // The list and page are reset before fetching so that updateData treats the
                // response as page 1 and replaces the list rather than appending to it.
                dataLists.clear()
                adapter?.notifyDataSetChanged()
                pageNumber = 1
                getRefreshData()
            }

            override fun onPullDistance(distance: Int) {}
            override fun onPullEnable(enable: Boolean) {
                headTv.text = if (enable) "松开刷新" else "下拉刷新"
                imageView.visibility = View.VISIBLE
                imageView.rotation = if (enable) 180f else 0f
            }
        })


        val footView = LayoutInflater.from(context).inflate(R.layout.content_swipe_foot, null)
        val footTv = footView.findViewById<TextView>(R.id.text_view)
        val footPb = footView.findViewById<ProgressBar>(R.id.pb_view)
        swipeLayout!!.setFooterView(footView)
        swipeLayout!!.setOnPushLoadMoreListener(object : SuperSwipeRefreshLayout.OnPushLoadMoreListener {
            override fun onLoadMore() {
                // When the previous page came back empty, no request is made and the footer's
                // loading state is ended at once.
                if (canLoadMore) {
                    pageNumber++
                    getLoadMoreData()
                }else
                    swipeLayout!!.isLoadMore = false

            }

            override fun onPushDistance(distance: Int) {}
            override fun onPushEnable(enable: Boolean) {
                // The footer text reflects canLoadMore as it stands after the last response, so it
                // reads "no more data" once an empty page has arrived.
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

    /**
     * Subclasses call this after a fetch finishes, whether it succeeds or fails, to hide both the
     * refresh indicator and the load-more indicator.
     */
    protected fun stopRefreshAndLoad() {
        swipeLayout!!.isRefreshing = false
        swipeLayout!!.isLoadMore = false
        headPb.visibility = View.GONE
    }

    protected fun updateData(data: ArrayList<T>?) {
        // A null response is treated as no data at all: the list is emptied and load-more is
        // disabled.
        if (data == null) {
            canLoadMore = false
            dataLists.clear()
            adapter!!.notifyDataSetChanged()
            return
        }
        // An empty page marks the end of the data. For example, if page 3 returns 0 items,
        // canLoadMore becomes false and the next push does no request.
        canLoadMore = data.isNotEmpty()
        // Page 1 replaces the current items, and any later page appends to them.
        if (pageNumber == 1)
            dataLists.clear()
        dataLists.addAll(data)
        adapter?.notifyDataSetChanged()
    }

}
