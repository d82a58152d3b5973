/*
 * Shows the user's coin balance and a three-column grid of recharge tiers, and turns a chosen tier
 * plus a chosen payment method into an Alipay or WeChat payment. initViews builds the adapter over
 * dataList, then loadDetail fills the balance and loadMenu appends the tiers, while a tap on a
 * tier stores its index in ck. The recharge button opens PayWayChooseDialog, whose answer leads to
 * createOrder, which sends the tier at ck to Api.recharge and passes the returned payment data to
 * payUtil. When payUtil reports success the balance is reloaded, and onDestroy releases payUtil.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.graphics.drawable.Drawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.ChargeScale
import com.dorvodex.arthour.bean.entity.BalanceEntity
import com.dorvodex.arthour.bean.entity.ChargeScaleEntity
import com.dorvodex.arthour.bean.entity.StrEntity
import com.dorvodex.arthour.dialog.PayWayChooseDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.PayUtil
import com.dorvodex.arthour.view.NestedRecyclerView

/**
 * 我的妙币
 */
class MyCoinsActivity:BaseActivity() {

    /**
     * Backing list handed to the adapter, so loadMenu appends to this same instance and then only
     * needs notifyDataSetChanged.
     */
    private var dataList=ArrayList<ChargeScale>()
    private lateinit var adapter:BaseRecyclerAdapter<ChargeScale>
    private lateinit var payUtil:PayUtil

    override fun initViews() {
        setContentView(R.layout.activity_my_coins)
        findViewById<ImageView>(R.id.right_btn).visibility= View.VISIBLE
        Glide.with(context).load(R.mipmap.kf_ic).into(findViewById<ImageView>(R.id.right_btn))
        findViewById<TextView>(R.id.title_tv).text="我的妙币"

        val manager = GridLayoutManager(context,3)
        val menuList = findViewById<NestedRecyclerView>(R.id.menu_list)
        menuList.layoutManager = manager

        // Each item shows a base coin count, the tier number and an optional gift line, and takes
        // the highlighted style when its position equals ck.
        adapter=object :BaseRecyclerAdapter<ChargeScale>(context,R.layout.item_charge,dataList){
            override fun bindData(holder: SuperHolder, position: Int, bean: ChargeScale?) {
                if(bean!=null){
                    val views=arrayOf(holder.convertView.findViewById<TextView>(R.id.remark_tv),
                        holder.convertView.findViewById(R.id.value_tv),
                        holder.convertView.findViewById(R.id.yuan),
                        holder.convertView.findViewById(R.id.z_tv),
                        holder.convertView.findViewById(R.id.gift_tv))
                    val bgLayout=holder.convertView.findViewById<LinearLayout>(R.id.bg)
                    // Placeholder text that is overwritten with the base count whenever the tier
                    // number is present.
                    holder.convertView.findViewById<TextView>(R.id.remark_tv).text=bean.value.toString()
                    // Strips the tier prefix, so a scaleType of "coin_recharge_6" shows "6", and a
                    // null scaleType leaves null.
                    val scaleType = bean.scaleType?.replace("coin_recharge_","")
                    holder.convertView.findViewById<TextView>(R.id.value_tv).text=scaleType
                    if(scaleType.isNullOrEmpty()){
                        holder.convertView.findViewById<TextView>(R.id.gift_tv).text=""
                    }else{
                        // 档位数字乘以10为基础妙币数，超出部分显示为赠送
                        val baseCoins = scaleType.toInt()*10
                        // Example: tier "6" with value 70 gives a base of 60 and a gift of 10,
                        // shown as "+赠送10妙币". toInt throws if the stripped text is not a number.
                        val gift=bean.value-baseCoins
                        holder.convertView.findViewById<TextView>(R.id.remark_tv).text=baseCoins.toString()
                        if(gift!=0){
                            holder.convertView.findViewById<TextView>(R.id.gift_tv).text="+赠送${gift}妙币"
                        }else{
                            holder.convertView.findViewById<TextView>(R.id.gift_tv).text=""
                        }
                    }
                    // Rows are recycled, so both branches must set the colours and background, or
                    // an old highlight would stay on a reused row.
                    if(ck==position){
                        views.forEach {
                            it.setTextColor(ckTextcolor)
                        }
                        bgLayout.background=ckBg
                    }else{
                        views.forEach {
                            it.setTextColor(ucTextcolor)
                        }
                        bgLayout.background=ucBg
                    }
                    // Saves the tapped position as the selection and rebinds every row, so the
                    // highlight moves to the new tier.
                    holder.convertView.setOnClickListener {
                        ck=position
                        notifyDataSetChanged()
                    }
                }
            }
        }
        findViewById<NestedRecyclerView>(R.id.menu_list).adapter=adapter
        loadDetail()
        loadMenu()
        // Payment success reloads the balance on the UI thread. Payment errors are ignored here.
        payUtil= PayUtil.getInstance(context,object : Cback<String>{
            override fun onSuccess(data: String) {
                runOnUiThread {
                    loadDetail()
                }
            }
            override fun onErr(errCode: Int, errorDesc: String) {
            }

        })
    }

    /**
     * Appends without clearing, so it is only run once, from initViews.
     */
    private fun loadMenu() {
        Api.getChargeMenu(object : Cback<ChargeScaleEntity>{
            override fun onSuccess(data: ChargeScaleEntity) {
                runOnUiThread {
                    if(data.data!=null){
                        dataList.addAll(data.data!!)
                        adapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {showErrMsg(errCode,errorDesc) }
            }

        })
    }

    /**
     * Puts the server balance into balance_tv, or shows a message when the response carries no
     * data.
     */
    private fun loadDetail() {
        Api.getBalance(object : Cback<BalanceEntity>{
            override fun onSuccess(data: BalanceEntity) {
                runOnUiThread {
                    val balance = data.data
                    if(balance!=null){
                        findViewById<TextView>(R.id.balance_tv).text= balance.balance.toString()
                    }else{
                        showMessage("数据异常")
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {showErrMsg(errCode,errorDesc) }
            }

        })
    }
    /**
     * Opens the payment chooser with balanceEnable turned off. Choice 1 creates an Alipay order,
     * choice 2 a WeChat order, and any other value does nothing.
     */
    private fun showDialog() {
        val dialog=PayWayChooseDialog()
        dialog.balanceEnable = false
        dialog.resp = object : ResponseListener<Any?>{
            override fun response(data: Any?) {
                // The dialog returns an untyped value, which is cast to Number and passed to the
                // Int overload below. A null or non-numeric value throws here.
                response((data as Number).toInt())
            }

            fun response(data: Int) {
                when(data){
                    1->{
                        createOrder("alipay")
                    }
                    2->{
                        createOrder("weixin")
                    }
                }
            }
        }
        dialog.show(fragmentManager,"pcd")
    }
    /**
     * Index into dataList of the selected tier, starting at the first one. It is only set from a
     * bound row position, so it stays inside the list.
     */
    var ck=0
    private fun createOrder(type: String) {
        // With no tiers loaded, no order is created and no progress dialog is shown.
        if(dataList.isEmpty()) return
        showProgressDialog(false)
        // Api.recharge takes two callbacks: the first gets an order string for Alipay, the second
        // a parameter map for WeChat. Each one closes the progress dialog before going on. The !!
        // throws if the selected tier has no scaleType.
        Api.recharge(dataList[ck].scaleType!!,type,object :Cback<StrEntity>{
            override fun onSuccess(data: StrEntity) {
                runOnUiThread {
                    dialogCancel()
                    // A success with no order string only closes the progress dialog.
                    if(data.data!=null){
                        payUtil.callAliPay(data.data!!)
                    }
                }
            }
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }
        },object :Cback<Map<String,String>>{
            override fun onSuccess(data: Map<String, String>) {
                runOnUiThread {
                    dialogCancel()
                    payUtil.callWxPay(data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode,errorDesc)
                }
            }
        })
    }
    /**
     * Selected and unselected row styles, loaded once from the application context when the
     * activity is constructed and reused by every bind.
     */
    val ucBg: Drawable? = ContextCompat.getDrawable(MyApplication.appContext,R.drawable.radius_e8)
    val ucTextcolor= ContextCompat.getColor(MyApplication.appContext,R.color.gray13)
    val ckBg: Drawable? = ContextCompat.getDrawable(MyApplication.appContext,R.drawable.radius_orange2_dp6)
    val ckTextcolor= ContextCompat.getColor(MyApplication.appContext,R.color.white)
    /**
     * Routes the back, support, recharge and bill buttons.
     */
    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn->{
                finish()
            }
            R.id.right_btn-> CommonUtils.chatKEFU(this)
            R.id.recharge_btn->{
                //充值
                showDialog()
            }
            R.id.bill_layout->{
                //账单
                startActivity(Intent(this,BillActivity::class.java))
            }
        }
    }

    override fun onDestroy() {
        // Releases payUtil before the base teardown runs.
        payUtil.release()
        super.onDestroy()
    }
}
