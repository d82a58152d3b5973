package com.dorvodex.arthour.dialog

import android.app.Application

import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.bean.beans.HanzViewData
import com.dorvodex.arthour.view.MyHanzView1

class HanzResultAdapter(private val dialog: HanzSearchResultDialog,app: Application, list: ArrayList<HanzViewData>?) : BaseRecyclerAdapter<HanzViewData>(app, R.layout.item_search_frequency, list ?: arrayListOf()) {
    override fun bindData(holder: SuperHolder, position: Int, bean: HanzViewData?) {
        bean?.let {
            holder.convertView.findViewById<MyHanzView1>(R.id.hanz1).setData(bean)
            // Only a non-empty character gets a click handler, which keeps the !! below from
            // failing; a recycled row loses the handler of its earlier item.
            if(!bean.character.isNullOrEmpty()){
                holder.convertView.setOnClickListener {
                    // Reports the character before dismissing, so the listener sees it while the
                    // dialog still exists.
                    dialog.resp?.response(bean.character!!)
                    dialog.dismiss()
                }
            } else {
                holder.convertView.setOnClickListener(null)
            }
        }
    }
}
