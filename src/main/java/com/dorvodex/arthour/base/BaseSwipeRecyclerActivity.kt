/*
 * Base for an activity showing a paged list in a SuperSwipeRefreshLayout, with pull-down refresh
 * and push-up load-more. The subclass's setContentView must assign swipeLayout before
 * initSwipeLayout runs, since it is dereferenced with !!. Pull resets pageNumber to 1 and calls
 * getRefreshData; push increments it and calls getLoadMoreData. Results go through updateData,
 * then stopRefreshAndLoad closes both indicators.
 */
package com.dorvodex.arthour.base

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

abstract class BaseSwipeRecyclerActivity<T> : BaseActivity() {
    protected var dataLists: ArrayList<T> = ArrayList()
    protected var adapter: BaseRecyclerAdapter<T>? = null
    protected lateinit var headPb: ProgressBar
    protected var swipeLayout: SuperSwipeRefreshLayout? = null
    protected var canLoadMore = true
    /**
     * Public, unlike the other fields; updateData treats value 1 as a fresh list and anything else
     * as an appended page.
     */
    var pageNumber = 1
    protected var alwaysRefresh = false//重新获得焦点是否刷新

    override fun initViews() {
        setContentView()
        initSwipeLayout()
        initMyViews()
        // With alwaysRefresh set, the first load is left to onResume.
        if (!alwaysRefresh) { //默认刷新数据
            getRefreshData()
        }
    }

    override fun onResume() {
        super.onResume()
        if (alwaysRefresh) { //重新获得焦点刷新数据
            // Back to page 1 first, so updateData replaces the list instead of appending to it.
            pageNumber = 1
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
                // Clearing first empties the visible list immediately; pageNumber 1 then makes
                // updateData replace.
                dataLists.clear()
                adapter?.notifyDataSetChanged()
                pageNumber = 1
                getRefreshData()
            }

            override fun onPullDistance(distance: Int) {
            }

            // The header arrow turns 180 degrees while release would trigger a refresh.
            override fun onPullEnable(enable: Boolean) {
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
                // Example: after page 3, a push sets pageNumber to 4 and loads it; an empty page 4
                // clears canLoadMore so the next push only closes the footer.
                if (canLoadMore) {
                    pageNumber++
                    getLoadMoreData()
                } else {
                    swipeLayout!!.isLoadMore = false
                }
            }

            // Footer text depends only on canLoadMore, not on enable.
            override fun onPushEnable(enable: Boolean) {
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
     * 更新列表数据，第一页时先清空
     */
    protected fun updateData(data: List<T>) {
        // Unlike the fragment version this takes no null; an empty list is the end-of-data signal.
        canLoadMore = !data.isEmpty()
        if (pageNumber == 1)
            dataLists.clear()
        dataLists.addAll(data)
        adapter?.notifyDataSetChanged()
    }
    /**
     * 刷新加载完成
     */
    protected fun stopRefreshAndLoad() {
        // Call after every request, success or failure, or the header or footer stays open.
        swipeLayout!!.isRefreshing = false
        swipeLayout!!.isLoadMore = false
        headPb.visibility = View.GONE
    }

    protected abstract fun setContentView()
    /**
     * 获取刷新数据
     */
    protected abstract fun getRefreshData()

    /**
     * 初始化数据布局
     */
    protected abstract fun initMyViews()

    /**
     * 加载更多数据
     */
    protected abstract fun getLoadMoreData()
}
