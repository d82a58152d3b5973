/*
 * ListView-style holder that inflates a row once and stores itself in the row's tag. It also
 * caches child view lookups by id.
 */
package com.dorvodex.arthour.adapter

import android.content.Context
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

class ViewHolder private constructor(context: Context, parent: ViewGroup, layoutId: Int, var position: Int) {
    private val mViews: SparseArray<View> = SparseArray()
    val convertView: View

    fun <T : View> getView(viewId: Int): T {
        // Each id is looked up with findViewById once; later calls return the cached view.
        var view: View? = mViews.get(viewId)
        if (view == null) {
            view = convertView.findViewById(viewId)
            mViews.put(viewId, view)
        }
        return view as T
    }

    companion object {
        /**
         * A null convertView inflates a new row. Otherwise the holder is read back from the view's
         * tag and given the new position, so convertView must have been created by this class.
         */
        fun get(context: Context, convertView: View?, parent: ViewGroup, layoutId: Int, position: Int): ViewHolder {
            if (convertView == null) {
                return ViewHolder(context, parent, layoutId, position)
            } else {
                val holder = convertView.tag as ViewHolder
                holder.position = position
                return holder
            }
        }
    }

    init {
        this.convertView = LayoutInflater.from(context).inflate(layoutId, parent, false)
        this.convertView.tag = this
    }
}
