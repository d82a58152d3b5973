/*
 * Hosts three fragments in a ViewPager under a three-tab CommonTabLayout and keeps the two in
 * step. Tapping a tab moves the pager, and swiping the pager moves the tab highlight. Tab i and
 * page i are paired only by position, so the order of mTabEntities and fragments must match.
 */
package com.dorvodex.arthour.activity

import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.VTabEntity
import com.dorvodex.arthour.fragments.MissionCompleteFragment
import com.dorvodex.arthour.fragments.MissionDuringFragment
import com.dorvodex.arthour.fragments.MissionFailFragment

/**
 * 任务
 */
class MissionActivity : BaseActivity(){
    private lateinit var fragments: ArrayList<Fragment>
    private val mTabEntities = ArrayList<CustomTabEntity>()
    private lateinit var adapter: FragAdapter

    override fun initViews() {
        setContentView(R.layout.activity_mission)
        // Labels are added in display order, and their count must equal the number of fragments
        // below, because each listener passes only an index to the other view.
        mTabEntities.add(VTabEntity("课程"))
        mTabEntities.add(VTabEntity("汉字"))
        mTabEntities.add(VTabEntity("妙铺"))
        findViewById<CommonTabLayout>(R.id.tablayout).tabData = mTabEntities

        // Page 0 is MissionDuringFragment, page 1 is MissionCompleteFragment and page 2 is
        // MissionFailFragment, matching tab positions 0 to 2.
        fragments = arrayListOf<Fragment>(
            MissionDuringFragment(),
            MissionCompleteFragment(),
            MissionFailFragment()
        )

        adapter = FragAdapter(supportFragmentManager, fragments, null)
        findViewById<ViewPager>(R.id.vp).adapter = adapter
        // A tab tap sets the pager's current item to the same index; reselecting the current tab
        // does nothing.
        findViewById<CommonTabLayout>(R.id.tablayout).setOnTabSelectListener(object :
            OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                findViewById<ViewPager>(R.id.vp).currentItem = position
            }

            override fun onTabReselect(position: Int) {

            }
        })

        findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Only this callback acts. It copies the settled page index back to the tab bar, so a
            // swipe to page 2 highlights the third tab.
            override fun onPageSelected(position: Int) {
                findViewById<CommonTabLayout>(R.id.tablayout).currentTab = position
            }

        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> this.finish()
        }
    }
}
