/*
 * Shows the user's saved courses and works as two pages of a ViewPager with a CommonTabLayout on
 * top. Choosing a tab moves the pager, and swiping to a page selects the matching tab, so the two
 * stay at the same index.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.VTabEntity
import com.dorvodex.arthour.fragments.CollectionCourseListFragment
import com.dorvodex.arthour.fragments.CollectionFriendListFragment
import com.dorvodex.arthour.util.CommonUtils

class MyCollectionActivity:BaseActivity(){

    private val mTabEntities = ArrayList<CustomTabEntity>()
    private lateinit var fragments:ArrayList<Fragment>
    private lateinit var adapter:FragAdapter
    override fun initViews() {
        // Reuses the order screen layout, which provides the title8_tv, vp and tablayout views
        // used below.
        setContentView(R.layout.activity_my_order)
        findViewById<TextView>(R.id.title8_tv).text="我的收藏"

        // Fragment order must match the tab order added below: index 0 is courses, index 1 is
        // works.
        fragments= arrayListOf(CollectionCourseListFragment(), CollectionFriendListFragment())
        adapter=FragAdapter(supportFragmentManager,fragments,null)
        findViewById<ViewPager>(R.id.vp).adapter=adapter
        mTabEntities.add(VTabEntity("课程"))
        mTabEntities.add(VTabEntity("作品"))
        findViewById<CommonTabLayout>(R.id.tablayout).setTabData(mTabEntities)
        // Tab taps set the pager page at the same index, and re-tapping the current tab does
        // nothing.
        findViewById<CommonTabLayout>(R.id.tablayout).setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                findViewById<ViewPager>(R.id.vp).currentItem = position
            }

            override fun onTabReselect(position: Int) {}
        })

        findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // Keeps the tab bar in step with swipes, matching the tab listener above.
            override fun onPageSelected(position: Int) {
                findViewById<CommonTabLayout>(R.id.tablayout).currentTab = position
            }

        })
    }
    /**
     * Back closes the screen and the right button opens customer support chat.
     */
    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn->{
                finish()
            }
            R.id.right_btn->{
                CommonUtils.chatKEFU(this)
            }
        }
    }
}
