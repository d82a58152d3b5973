/*
 * Shows the user's group-buying orders in three status tabs, with each tab backed by a fragment in
 * a ViewPager. initViews builds the tab labels and the fragment list in the same order, so tab i
 * always shows fragment i. The tab strip and the pager are kept in step both ways: tapping a tab
 * sets the pager's current item, and swiping the pager sets the strip's current tab. The back and
 * contact buttons are handled in clickButton.
 */
package com.dorvodex.arthour.activity

import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.VTabEntity
import com.dorvodex.arthour.fragments.GroupedFragment
import com.dorvodex.arthour.fragments.GroupingCancelFragment
import com.dorvodex.arthour.fragments.GroupingFragment
import com.dorvodex.arthour.util.CommonUtils
import kotlinx.android.synthetic.main.activity_my_order.*

class MyGroupingActivity: BaseActivity() {

    // Labels for the tab strip; their order must match the fragments list built in initViews.
    private val mTabEntities = ArrayList<CustomTabEntity>()

    private lateinit var fragments: ArrayList<Fragment>
    private lateinit var adapter: FragAdapter

    override fun initViews() {
        setContentView(R.layout.activity_my_order)
        findViewById<TextView>(R.id.title8_tv).text = "我的拼团"
        mTabEntities.add(VTabEntity("正在拼"))
        mTabEntities.add(VTabEntity("已成团"))
        mTabEntities.add(VTabEntity("未成团"))
        tablayout.setTabData(mTabEntities)
        // Same order as the three tab labels above, so tab position maps straight to page index.
        fragments = arrayListOf(GroupingFragment(), GroupedFragment(), GroupingCancelFragment())
        vp.adapter = FragAdapter(supportFragmentManager, fragments, null).also { adapter = it }
        // With three pages and a limit of 2, every page stays within range of the current one, so
        // ViewPager keeps all three fragments alive while switching.
        vp.offscreenPageLimit = 2
        tablayout.setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabSelect(position: Int) {
                vp.currentItem = position
            }

            override fun onTabReselect(position: Int) {
            }
        })
        vp.addOnPageChangeListener(object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                // Moves the tab indicator when the user swipes rather than taps.
                tablayout.currentTab = position
            }

        })
    }

    // Only these two ids are acted on; clicks from any other view are ignored.
    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn -> finish()
            R.id.connect_us_btn -> CommonUtils.chatKEFU(this)
        }
    }
}
