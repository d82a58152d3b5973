/*
 * Screen with pull-to-refresh and load-more hooks inherited from BaseSwipeCommonActivity. Both
 * hooks go through loadData, and a refresh first resets pageNumber to 1.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.view.View
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

class WorksAwardListActivity : BaseSwipeCommonActivity<String>() {

    override fun initMyViews() {

    }

    override fun setContentView() {
        setContentView(R.layout.activity_works_award_list)
        // swipeLayout is assigned right after the layout is set, because the view exists only once
        // the layout is inflated.
        swipeLayout = findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun getRefreshData() {
        pageNumber = 1
        loadData()
    }

    override fun getLoadMoreData() {
        loadData()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_ib -> {
                finish()
            }
            R.id.add_ib -> {
                // RESULT_OK tells the starting screen that the add button closed this one, not
                // back.
                setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }

    private fun loadData() {

    }

}
