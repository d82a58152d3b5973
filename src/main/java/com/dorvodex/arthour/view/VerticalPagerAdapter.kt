package com.dorvodex.arthour.view

import androidx.viewpager.widget.PagerAdapter

/**
 * Base for the adapters of VerticalViewPager. Paging direction is the pager's concern, so this
 * adds nothing to PagerAdapter.
 */
abstract class VerticalPagerAdapter : PagerAdapter()
