/*
 * Generic RecyclerView adapter over one item layout, with an optional header row at position 0.
 * Subclasses implement bindData. The base class maps adapter positions to data indices, skipping
 * the header, and in a GridLayoutManager it makes the header span a full row.
 */
package com.dorvodex.arthour.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView

abstract class BaseRecyclerAdapter<T>(private val context: Context, private val layoutId: Int, val data: MutableList<T>) : RecyclerView.Adapter<SuperHolder>() {
    /**
     * -1 means there is no header; any other value is the header's layout resource.
     */
    private var headId = -1

    init {
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        val manager = recyclerView.layoutManager
        if (manager is GridLayoutManager) {
            // For example, with spanCount 2 the header takes both columns and every item takes
            // one.
            manager.spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int): Int {
                    return if (getItemViewType(position) == TYPE_HEADER) {
                        manager.spanCount
                    } else {
                        1
                    }
                }
            }
        }
    }

    /**
     * Only records the layout and does not notify, so call it before the adapter is attached.
     */
    fun addHeadView(layoutId: Int) {
        headId = layoutId
    }

    /**
     * Clears and refills the same list the constructor received, so the caller's list changes too.
     */
    fun setData(list: List<T>) {
        data.clear()
        data.addAll(list)
        notifyDataSetChanged()
    }

    fun addData(list: List<T>) {
        data.addAll(list)
        notifyDataSetChanged()
    }

    /**
     * Takes an index into data; indexes past the end are ignored.
     */
    fun removeData(position: Int) {
        if (position <= data!!.size - 1) {
            data.removeAt(position)
            notifyDataSetChanged()
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SuperHolder {
        val holder: SuperHolder
        if (viewType == TYPE_HEADER) {
            val view = LayoutInflater.from(context).inflate(headId, parent, false)
            holder = SuperHolder(view, viewType)
        } else {
            val view = LayoutInflater.from(context).inflate(layoutId, parent, false)

            holder = SuperHolder(view, viewType)
        }
        return holder
    }

    override fun onBindViewHolder(holder: SuperHolder, position: Int) {
        if (holder.TYPE == TYPE_HEADER) {
            // Header rows receive a null bean, so bindData must handle null.
            this.bindData(holder, position, null)
        } else if (headId == -1) {
            this.bindData(holder, position, data[position])
        } else {
            // The header occupies position 0, so with 3 items and a header, position 2 binds
            // data[1].
            this.bindData(holder, position, data[position - 1])
        }
    }

    protected val TYPE_HEADER = 1// 布局类型

    protected val TYPE_NORMAL = 2

    override fun getItemViewType(position: Int): Int {
        return if (headId == -1) {
            TYPE_NORMAL
        } else if (position == 0) {
            TYPE_HEADER
        } else {
            TYPE_NORMAL
        }
    }

    override fun getItemCount(): Int {
        return if (headId == -1) {
            data!!.size
        } else {
            // Adds one extra row for the header.
            data!!.size + 1
        }
    }

    abstract fun bindData(holder: SuperHolder, position: Int, bean: T?)
}
