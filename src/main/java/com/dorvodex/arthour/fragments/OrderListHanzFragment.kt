/*
 * Shows a paged list of the word orders returned by Api.getBoughtWord, and draws each character's
 * strokes in a MyHanzView1. The list is not bound in initMyViews. Instead a MyDbHelper is created
 * there with a callback, and its onSuccess posts to a main-looper handler. That handler builds the
 * adapter and makes the first request, so nothing is loaded before the helper reports success. On
 * each reply, orders that lack stroke data are filled from the helper's queryStroke before
 * updateData runs. The helper is closed in onDestroy.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.WordDetail1Activity
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.HanzViewData
import com.dorvodex.arthour.bean.beans.WordOrder
import com.dorvodex.arthour.bean.entity.WordOrderEntity
import com.dorvodex.arthour.db.MyDbHelper
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.MyHanzView1
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.text.SimpleDateFormat

class OrderListHanzFragment : BaseSwipeFragment<WordOrder>() {
    /**
     * Worked out once, when the fragment is constructed, and used as both the width and the height
     * passed to transfer2ViewData, so every character is drawn in a 54dp square.
     */
    private val dp54 = ScreenUtils.dp2px(MyApplication.appContext, 54f)
    private lateinit var handler: Handler
    private lateinit var dbHelper: MyDbHelper

    override fun initArguments() {}

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initMyViews() {
        mSwitch = true
        // The callback ignores the message's contents, so any message posted here rebuilds the
        // adapter and starts a refresh. Returning true marks the message as handled.
        handler = Handler(Looper.getMainLooper(), Handler.Callback {
            bindView()
            true
        })
        val cback = object : Cback<String> {
            override fun onSuccess(data: String) {
                // Sending through the main-looper handler means bindView runs on the UI thread,
                // whatever thread the helper calls this from.
                handler.sendEmptyMessage(1)
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        }
        // loadDataTask and onDestroy both use dbHelper, so they depend on this assignment having
        // happened.
        dbHelper = MyDbHelper(activity!!, cback)
    }

    private fun bindView() {
        // A new formatter is made for each bindView call and shared by all rows of that adapter.
        val sdf = SimpleDateFormat("yyyy/MM/dd HH:mm")

        adapter = object : CommonAdapter<WordOrder>(activity!!, dataLists, R.layout.item_order_hanzi) {
            override fun convert(helper: ViewHolder, item: WordOrder) {
                helper.convertView?.apply {
                    // There is no currency sign here, and the value is cut down to a whole number,
                    // so 12.5 shows as "12".
                    findViewById<TextView>(R.id.price_tv).text = "" + (item.boughtPrice?.toInt() ?: 0)
                    if (item.hanzData != null) {
                        findViewById<MyHanzView1>(R.id.hanzv).setData(Color.BLACK, item.hanzData!!)
                    } else {
                        // Passing empty stroke data wipes a drawing left over from a recycled row,
                        // so a row with no data shows an empty grid.
                        findViewById<MyHanzView1>(R.id.hanzv).setData(Color.BLACK, HanzViewData(arrayListOf(), null, null, null))
                    }
                    // INVISIBLE hides the name but still keeps its space in the row layout.
                    findViewById<TextView>(R.id.bname_tv).visibility = View.INVISIBLE
                    findViewById<TextView>(R.id.identify_tv).text = item.id
                    //date
                    if (item.createDate != null) {
                        findViewById<TextView>(R.id.start_tv).text = sdf.format(item.createDate!!)
                    } else {
                        // The empty string is set explicitly so that a recycled row does not show
                        // the date of an earlier order.
                        findViewById<TextView>(R.id.start_tv).text = ""
                    }
                    if (item.validDate != null) {
                        findViewById<TextView>(R.id.end_tv).text = sdf.format(item.validDate!!)
                    } else {
                        findViewById<TextView>(R.id.end_tv).text = ""
                    }
                    // A tap passes the character's wordName under the "key" extra.
                    findViewById<LinearLayout>(R.id.wprd_layout).setOnClickListener {
                        this@OrderListHanzFragment.startActivity(
                            Intent(this@OrderListHanzFragment.context, WordDetail1Activity::class.java)
                                .putExtra("key", item.wordName)
                        )
                    }
                }
            }
        }
        v.findViewById<ListView>(R.id.listv).adapter = adapter
        // The first load starts only here, after the adapter is attached, so its reply always has
        // an adapter to update.
        getRefreshData()
    }

    private fun loadDataTask() {
        Api.getBoughtWord(this.pageNumber, object : Cback<WordOrderEntity> {
            override fun onSuccess(data: WordOrderEntity) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    // When the reply has no list, the spinner stops and the current rows stay
                    // unchanged.
                    if (data.data != null) {
                        //transform the stroke data into hanzData objects
                        for (order in data.data!!) {
                            // Only orders that have no hanzData but do have a wordName are looked
                            // up. The lookup runs on the UI thread, once for each such order in
                            // the page.
                            if (order.hanzData == null && !order.wordName.isNullOrEmpty()) {
                                var strokes = dbHelper.queryStroke(order.wordName!!)
                                // If queryStroke returns null, hanzData stays null and the row
                                // shows an empty grid.
                                order.hanzData = strokes?.transfer2ViewData(dp54, dp54)
                            }
                        }
                        updateData(data.data)
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    override fun getRefreshData() {
        loadDataTask()
    }

    override fun getLoadMoreData() {
        loadDataTask()
    }

    override fun onDestroy() {
        // The helper is closed before the base class tears down, and it is not used after this.
        dbHelper.close()
        super.onDestroy()
    }
}
