package com.dorvodex.arthour.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter

/**
 * ListView adapter over the caller's list (kept by reference, so notifyDataSetChanged shows its
 * changes). Rows come from layoutId through ViewHolder and are filled by convert.
 */
abstract class CommonAdapter<T>(private val context: Context, private val datas: List<T>, private val layoutId: Int) : BaseAdapter() {

    abstract fun convert(helper: ViewHolder, item: T)

    override fun getCount(): Int = datas.size

    override fun getItem(position: Int): T = datas[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val helper = ViewHolder.get(context, convertView, parent, layoutId, position)
        convert(helper, getItem(position))
        return helper.convertView
    }
}
