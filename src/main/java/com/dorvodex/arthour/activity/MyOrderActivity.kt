/*
 * Shows the user's orders in three category tabs, each backed by a fragment in a ViewPager, with
 * the tab strip and pager kept in step both ways. The tab labels are set in initViews, but the
 * pager is set up in bindView. bindView is called once from initViews and again from
 * onRequestPermissionsResult when a result for request code 1 grants every permission. Each
 * bindView call builds new fragments and a new adapter, so a later call replaces the pages rather
 * than reusing them.
 */
package com.dorvodex.arthour.activity

import android.content.pm.PackageManager
import android.view.View
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.VTabEntity
import com.dorvodex.arthour.fragments.OrderListCourseFragment
import com.dorvodex.arthour.fragments.OrderListHanzFragment
import com.dorvodex.arthour.fragments.OrderListShopFragment
import com.dorvodex.arthour.util.CommonUtils
import kotlinx.android.synthetic.main.activity_my_order.*

class MyOrderActivity: BaseActivity() {

    private val mTabEntities = ArrayList<CustomTabEntity>()

    private lateinit var fragments: ArrayList<Fragment>
    private lateinit var adapter: FragAdapter
    // Request code checked in onRequestPermissionsResult; results for any other code are only
    // passed on to super.
    private val PERMISSIONS_REQUEST = 1

    override fun initViews() {
        setContentView(R.layout.activity_my_order)
        mTabEntities.add(VTabEntity("课程"))
        mTabEntities.add(VTabEntity("汉字"))
        mTabEntities.add(VTabEntity("妙铺"))
        tablayout.setTabData(mTabEntities)
        bindView()
    }

    // Counts granted entries and compares the count with the total. For example, [GRANTED, DENIED]
    // gives 1 against 2, so the message is shown. An empty grantResults gives 0 against 0, so
    // bindView runs.
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if(PERMISSIONS_REQUEST == requestCode){
            val granted = ArrayList<Int>()
            for(result in grantResults){
                if (result == PackageManager.PERMISSION_GRANTED){
                    granted.add(result)
                }
            }
            if(granted.size == grantResults.size){
                bindView()
            }else{
                showMessage("请打开权限")
            }
        }
        // Runs for every request code, after the handling above.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    // Fragment order matches the tab labels set in initViews. setOnTabSelectListener replaces any
    // earlier tab listener. addOnPageChangeListener adds another listener on each call, but every
    // one sets the same tab.
    private fun bindView(){
        fragments = arrayListOf(OrderListCourseFragment(), OrderListHanzFragment(), OrderListShopFragment())
        vp.adapter = FragAdapter(supportFragmentManager, fragments, null).also { adapter = it }
        tablayout.setOnTabSelectListener(object : OnTabSelectListener{
            override fun onTabSelect(position: Int) {
                vp.currentItem = position
            }

            override fun onTabReselect(position: Int) {
            }
        })
        // No offscreenPageLimit is set here, so ViewPager keeps its default of one page on each
        // side of the current one.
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
                tablayout.currentTab = position
            }

        })
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn -> finish()
            R.id.connect_us_btn -> CommonUtils.chatKEFU(this)
        }
    }
}
