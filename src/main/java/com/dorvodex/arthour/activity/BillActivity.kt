/*
 * Shows a paged, swipe-refreshable list of the user's coin ledger entries, with a title bar whose
 * right button opens a customer-service chat. The base activity calls setContentView and
 * initMyViews to build the screen, and calls getRefreshData or getLoadMoreData to fetch data. Both
 * fetch methods run the same Api.getBill request, and its result is passed back to the base
 * through updateData or showErrMsg. Each row shows a date, a label chosen from the entry's name, a
 * colored signed amount, and the balance.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeCommonActivity
import com.dorvodex.arthour.bean.beans.BillList
import com.dorvodex.arthour.bean.entity.BillListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import java.text.SimpleDateFormat

class BillActivity : BaseSwipeCommonActivity<BillList>() {

    /**
     * Both colors are resolved once, from the application context, when the activity is built;
     * they mark credits (green) and debits (red).
     */
    val green = ContextCompat.getColor(MyApplication.appContext, R.color.green1)
    val red = ContextCompat.getColor(MyApplication.appContext, R.color.red)
    /**
     * The pattern has no year, so a date shows as month/day hour:minute, for example "03/07
     * 14:05".
     */
    private val sdf by lazy {
        SimpleDateFormat("MM/dd HH:mm")
    }

    override fun setContentView() {
        setContentView(R.layout.activity_common_list)
        Glide.with(context).load(R.mipmap.kf_ic).into(findViewById<ImageView>(R.id.right_btn))
        // swipeLayout must be assigned here, because the base class works with it after the layout
        // is set.
        swipeLayout = findViewById(R.id.common_swipe)
    }

    override fun initMyViews() {
        findViewById<TextView>(R.id.title_tv).text = "妙币账单"
        findViewById<ImageView>(R.id.right_btn).visibility = View.VISIBLE
        adapter = object : CommonAdapter<BillList>(context, dataLists, R.layout.item_bill_list) {
            override fun convert(helper: ViewHolder, item: BillList) {
                val v = helper.convertView
                // The date text is written only when createDate is present.
                if (item.createDate != null)
                    v.findViewById<TextView>(R.id.date_tv).text = sdf.format(item.createDate)
                // Any name outside these six maps to an empty label.
                v.findViewById<TextView>(R.id.type_tv).text = when (item.name) {
                    "System" -> "系统赠送"
                    "BuyWord" -> "购买字"
                    "BuyGoods" -> "购买商品"
                    "Recharge" -> "充值"
                    "RecommendReward" -> "推荐注册"
                    "RecommendBuyReward" -> "推荐购买"
                    else -> ""
                }
                // Only strictly positive amounts get a "+" and green, so 5 shows "+5". Zero shows
                // "0" in red, and -3 shows "-3" in red, with the minus sign coming from toString.
                if (item.modifyAmount > 0) {
                    v.findViewById<TextView>(R.id.modify_tv).setTextColor(green)
                    v.findViewById<TextView>(R.id.modify_tv).text = "+" + item.modifyAmount
                } else {
                    v.findViewById<TextView>(R.id.modify_tv).setTextColor(red)
                    v.findViewById<TextView>(R.id.modify_tv).text = item.modifyAmount.toString()
                }
                v.findViewById<TextView>(R.id.balance_tv).text = item.balance.toString()
            }
        }
        findViewById<ListView>(R.id.common_list).adapter = adapter
    }

    private fun loadDataTask() {
        // Both outcomes switch to the UI thread before touching views. Both call
        // stopRefreshAndLoad first, then either hand data.data to updateData or report the error
        // code and text.
        Api.getBill(pageNumber, object : Cback<BillListEntity> {
            override fun onSuccess(data: BillListEntity) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * Refresh and load-more send the identical request, so which page comes back depends only on
     * pageNumber at call time.
     */
    override fun getRefreshData() =
        loadDataTask()

    override fun getLoadMoreData() =
        loadDataTask()

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_ll -> finish()
            R.id.right_btn -> CommonUtils.chatKEFU(this)

        }
    }
}
