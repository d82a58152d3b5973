/*
 * Lists failed missions by pushing five empty strings through updateData whenever refresh or
 * load-more fires, then ending the swipe indicator at once. Rows use item_mission_fail and stay
 * unbound because convert does nothing.
 */
package com.dorvodex.arthour.fragments

import android.widget.ListView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment

class MissionFailFragment : BaseSwipeFragment<String>() {

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        swipeLayout = v.findViewById(R.id.swipev)
    }

    override fun initArguments() {
    }

    override fun initMyViews() {
        // Rows are drawn from dataLists, which belongs to the base fragment.
        adapter = object : CommonAdapter<String>(activity!!, dataLists, R.layout.item_mission_fail) {
            override fun convert(vh: ViewHolder, entity: String) {
            }
        }
        v.findViewById<ListView>(R.id.listv).adapter = adapter
    }

    private fun loadDataTask() {
        // Each call adds the same five blank rows, and no value from them is shown.
        val data = arrayListOf("", "", "", "", "")
        updateData(data)
        stopRefreshAndLoad()
    }

    override fun getRefreshData() {
        // The page reset does not influence loadDataTask, which uses no page number.
        pageNumber = 1
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }
}
