/*
 * Builds a course screen where a tab strip and a ViewPager stay in step, each moving the other
 * when its selection changes. The tab titles and the page fragments are built from the same check
 * on the logged-in user's school name, giving three pages (with the exercise book in the middle)
 * or two. initViews stores the fragment in a static instance, which onDestroy clears, so other
 * code can switch pages through turnPage. When the fragment is shown again and the MainActivity
 * flag is set, it consumes the flag and returns to the first page.
 */
package com.dorvodex.arthour.fragments

import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.viewpager.widget.ViewPager
import com.flyco.tablayout.CommonTabLayout
import com.flyco.tablayout.listener.CustomTabEntity
import com.flyco.tablayout.listener.OnTabSelectListener
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseFragment
import com.dorvodex.arthour.bean.entity.VTabEntity
import com.dorvodex.arthour.util.CommonUtils

class CourseFragment : BaseFragment() {
    private lateinit var tablayout: CommonTabLayout
    /**
     * Only appended to, in initViews; entry i must title fragments[i], so titles and pages are
     * added in the same order under the same condition.
     */
    private val mTabEntities = ArrayList<CustomTabEntity>()
    private lateinit var mvp: ViewPager
    private lateinit var fragments: ArrayList<Fragment>
    private lateinit var fragAdapter: FragAdapter

    companion object {
        /**
         * Non-null only between initViews and onDestroy, so callers must null-check before calling
         * turnPage.
         */
        var instance: CourseFragment? = null
    }

    override fun onDestroy() {
        instance = null
        super.onDestroy()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // The flag is reset before jumping, so a later show does not reset the page again.
        if (!hidden && MainActivity.shouldShowFirstPage) {
            MainActivity.shouldShowFirstPage = false
            mvp.currentItem = 0
        }
        super.onHiddenChanged(hidden)
    }

    /**
     * Page indexes depend on the tab set: with a school name, index 1 is the exercise book;
     * without one, index 1 is my courses.
     */
    fun turnPage(page: Int) {
        mvp.currentItem = page
    }

    override fun initViews() {
        instance = this
        val v: View = inflater.inflate(R.layout.fragment_course, null, false)
        v.apply {
            this@CourseFragment.v = this
            mTabEntities.add(VTabEntity("全部课程"))
            val login = MyApplication.loginUser
            // This check must match the one before the fragments list below, or tab titles and
            // pages fall out of step.
            if (login?.schoolName != null) {
                mTabEntities.add(VTabEntity("作业本"))
            }
            mTabEntities.add(VTabEntity("我的课程"))
            tablayout = findViewById(R.id.tablayout)
            tablayout.setTabData(mTabEntities)
            findViewById<ImageView>(R.id.kefu).setOnClickListener { CommonUtils.chatKEFU(activity!!) }

            // The exercise tab is only offered to users with a school
            if (login?.schoolName != null) {
                fragments = arrayListOf(PrimarySchoolFragment(), ExerciseFragment(), MyCourseFragment())
            } else {
                fragments = arrayListOf(PrimarySchoolFragment(), MyCourseFragment())
            }
            fragAdapter = FragAdapter(childFragmentManager, fragments, null)
            mvp = findViewById(R.id.mvp)
            mvp.adapter = fragAdapter
            // With at most three pages, a limit of two on each side keeps every page alive while
            // the user switches tabs.
            mvp.offscreenPageLimit = 2
            mvp.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                override fun onPageScrollStateChanged(state: Int) {

                }

                override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

                }

                override fun onPageSelected(position: Int) {
                    tablayout.currentTab = position
                }
            })
            tablayout.setOnTabSelectListener(object : OnTabSelectListener {
                override fun onTabSelect(position: Int) {
                    mvp.currentItem = position
                }

                override fun onTabReselect(position: Int) {

                }
            })
        }
    }

}
