/*
 * Shows a wrap-sized grid of character results and reports the picked character through resp,
 * which the adapter calls before dismissing. setData refills the same list instance the adapter
 * was given, so the adapter always reads current data and only needs to be notified.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.WindowManager
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.bean.beans.HanzViewData
import com.dorvodex.arthour.interfaces.ResponseListener

class HanzSearchResultDialog: BaseDialogFragment(Gravity.CENTER) {
    var resp:ResponseListener<in String>?=null
    private val data = ArrayList<HanzViewData>()
    /**
     * Built lazily on first use, in setData or initViews, with this dialog passed in so rows can
     * reach resp and dismiss.
     */
    private val adapter by lazy {
        HanzResultAdapter(this, MyApplication.appContext, data)
    }
    fun setData(vData:ArrayList<HanzViewData>){
        // Clearing before adding replaces old results; an empty vData leaves an empty grid.
        data.clear()
        data.addAll(vData)
        adapter.notifyDataSetChanged()
    }
    override fun initViews() {
        val v = inflater.inflate(R.layout.dialog_hanz_search_result, null, false)
        this.v = v
        // Five columns, so 12 results fill three rows of 5, 5 and 2.
        v.findViewById<RecyclerView>(R.id.result_list).layoutManager = GridLayoutManager(activity, 5)
        v.findViewById<RecyclerView>(R.id.result_list).adapter = adapter
    }

    override fun getCustomHeight(): Int = WindowManager.LayoutParams.WRAP_CONTENT

    override fun getCustomWidth(): Int = WindowManager.LayoutParams.WRAP_CONTENT
}
