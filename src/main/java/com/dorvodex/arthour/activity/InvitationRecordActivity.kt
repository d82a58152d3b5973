/*
 * Shows two tabs over a ViewPager that holds two fragments, one for invited friends who registered
 * and one for invited friends who bought a course. The tab bar and the pager each push their
 * selection to the other, so tapping a tab or swiping a page keeps both on the same index. As a
 * ResponseListener, the activity closes whenever it receives a response.
 */
package com.dorvodex.arthour.activity

import android.view.View

import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager

import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.VTabEntity
import com.dorvodex.arthour.fragments.InvitedBoughtListFragment
import com.dorvodex.arthour.fragments.InvitedRegisteredListFragment
import com.dorvodex.arthour.interfaces.ResponseListener

import kotlinx.android.synthetic.main.activity_invitation_record.*

class InvitationRecordActivity : BaseActivity(), ResponseListener<Boolean> {
    // The value is ignored, so true and false both close the screen.
    override fun response(data: Boolean) {
        finish()
    }

    override fun initViews() {
        setContentView(R.layout.activity_invitation_record)
        // Tab order must match the fragment order below, because the listeners map each tab index
        // directly to a page index.
        mTabEntities.add(VTabEntity("邀请的注册好友"))
        mTabEntities.add(VTabEntity("邀请的购课好友"))
        tablayout.setTabData(mTabEntities)
        fragments = arrayListOf(InvitedRegisteredListFragment(), InvitedBoughtListFragment())
        // The third argument is passed as null here.
        adapter = FragAdapter(supportFragmentManager, fragments, null)
        vp.adapter = adapter
        tablayout.setOnTabSelectListener(object : OnTabSelectListener {
            override fun onTabSelect(position: Int) {
                // Together with onPageSelected, this keeps the tab bar and the pager in step in
                // both directions.
                vp.currentItem = position
            }

            override fun onTabReselect(position: Int) {}
        })
        vp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
            override fun onPageSelected(position: Int) {
                tablayout.currentTab = position
            }

            override fun onPageScrollStateChanged(state: Int) {}
        })
    }

    private val mTabEntities = ArrayList<CustomTabEntity>()
    private lateinit var fragments: ArrayList<Fragment>
    private lateinit var adapter: FragAdapter
    override fun clickButton(v: View) {
        if (v.id == R.id.left_btn) finish()
    }
}
