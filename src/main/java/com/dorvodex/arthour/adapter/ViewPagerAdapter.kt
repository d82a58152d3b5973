package com.dorvodex.arthour.adapter

import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.PagerAdapter

/**
 * Pages are the caller's views. The list is kept by reference: refill it and call
 * notifyDataSetChanged to show new pages.
 */
class ViewPagerAdapter(private val views: List<View>) : PagerAdapter() {

    override fun getCount(): Int = views.size

    override fun isViewFromObject(view: View, obj: Any): Boolean = view === obj

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = views[position]
        // A view still attached elsewhere (e.g. kept after a refill) is moved here.
        (view.parent as? ViewGroup)?.removeView(view)
        container.addView(view)
        return view
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    // Every page is rebuilt after notifyDataSetChanged, so a refilled list shows at once.
    override fun getItemPosition(obj: Any): Int = POSITION_NONE
}
