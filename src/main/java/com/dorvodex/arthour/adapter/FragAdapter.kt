/*
 * Pager adapter that serves a fixed list of fragments with optional tab titles. When titles is
 * null or shorter than the fragment list, the missing titles fall back to the default page title.
 */
package com.dorvodex.arthour.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

class FragAdapter(fm: FragmentManager, private val fragments: List<Fragment>, private val titles: List<String>?) : FragmentPagerAdapter(fm) {

    override fun getItem(position: Int): Fragment {
        return fragments[position]
    }

    override fun getPageTitle(position: Int): CharSequence? {
        return if (titles != null && position < titles.size) titles[position] else super.getPageTitle(position)
    }

    override fun getCount(): Int {
        return fragments.size
    }
}
