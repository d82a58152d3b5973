/*
 * Holder that keeps its row view and the view type it was created with, so onBindViewHolder can
 * tell a header from an item.
 */
package com.dorvodex.arthour.adapter

import android.view.View
import androidx.recyclerview.widget.RecyclerView

class SuperHolder(view: View, viewType: Int) : RecyclerView.ViewHolder(view) {
     var TYPE: Int = viewType
     var convertView: View
        internal set

    init {
        this.convertView = view
    }

    /**
     * The cast is unchecked, so T must match the view's real type.
     */
    fun <T : View> getView(viewId: Int): T {
        return convertView.findViewById<View>(viewId) as T
    }
}
