package com.dorvodex.arthour.bean.entity

import com.flyco.tablayout.listener.CustomTabEntity

/**
 * One text-only tab of a CommonTabLayout: the title, and no icons.
 */
class VTabEntity(private val title: String) : CustomTabEntity {
    override fun getTabTitle(): String = title

    override fun getTabSelectedIcon(): Int = 0

    override fun getTabUnselectedIcon(): Int = 0
}
