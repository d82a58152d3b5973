/*
 * Shows one course's word book, splitting its words into must-learn and other words and showing
 * each group's size, a progress badge and a star rating. Every resume fetches the course's words
 * first and then, only if that succeeds, the user's progress; `bindView` combines the two by
 * `wordId`. Tapping a group opens `StudyWordListActivity`, but only once `loadData` is true and
 * only after the `MyDbHelper` callback succeeds. Both network callbacks and the helper callback
 * hop onto the UI thread before touching views or fields.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.view.View

import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.bean.entity.WordBeanEntity
import com.dorvodex.arthour.bean.entity.WordProgressEntity
import com.dorvodex.arthour.db.MyDbHelper
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils

import kotlinx.android.synthetic.main.activity_study_select.*

import java.text.DecimalFormat
import java.text.DecimalFormatSymbols
import java.util.Locale

class StudySelectActivity : BaseHorizActivity() {
    private lateinit var type: String
    private var courseId: String? = null
    private lateinit var bookName: String
    private var bookSize: Int = 0
    private lateinit var courseName: String
    private var isCompulsory = false
    /**
     * Set true only by `bindView` with a non-null list and reset to false when either request
     * fails; `jump` refuses to navigate while it is false.
     */
    var loadData = false
    var datas: ArrayList<WordBean>? = null
    /**
     * Matched to `datas` entries by `wordId`; a word with no matching entry counts as not started,
     * with a score of zero.
     */
    var progress: ArrayList<WordProgress>? = null
    /**
     * Group sizes from the last `bindView`; a zero count makes `clickButton` ignore taps on that
     * group.
     */
    private var compulsory = 0
    private var elective = 0
    private var isTry = false
    private var img: String? = null
    private var dbhelper: MyDbHelper? = null

    override fun initViews() {
        setContentView(R.layout.activity_study_select)
        // The `!!` assertions mean a missing string extra throws here, during view setup.
        type = intent.getStringExtra("type")!!
        courseId = intent.getStringExtra("courseId")!!
        bookName = intent.getStringExtra("bookName")!!
        courseName = intent.getStringExtra("courseName")!!
        // Falls back to the field's current value, which is 0 at this point.
        bookSize = intent.getIntExtra("bookSize", bookSize)
        isTry = intent.getBooleanExtra("isTry", false)
        img = intent.getStringExtra("img")!!
        Glide.with(this).load(img).error(R.mipmap.icic).into(riv)
        title_tv3.text = courseName
        bname_tv.text = bookName
    }

    override fun onResume() {
        super.onResume()
        // Reloading on every resume refreshes the counts and badges after returning from the word
        // list.
        loadData()
    }

    private fun loadData() {
        Api.getWordByCourse(courseId!!, object : Cback<WordBeanEntity> {
            override fun onSuccess(data: WordBeanEntity) {
                runOnUiThread {
                    datas = data.data
                    // The progress request is nested so it starts only after the words arrive; if
                    // it fails, `datas` keeps the new list but `loadData` stays false.
                    Api.getWordProgressByCourse(courseId!!, object : Cback<WordProgressEntity> {
                        override fun onSuccess(data: WordProgressEntity) {
                            runOnUiThread {
                                progress = data.data
                                bindView(datas)
                            }
                        }

                        override fun onErr(errCode: Int, errorDesc: String) {
                            loadData = false
                            runOnUiThread {
                                showErrMsg(errCode, errorDesc)
                            }
                        }
                    })
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                loadData = false
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * A null list leaves every view and counter as it was; null `isMustLearn` is treated as
     * elective, consistent with `getAvgScore`.
     */
    fun bindView(datas: java.util.ArrayList<WordBean>?) {
        if (datas != null) {
            loadData = true
            compulsory = 0
            elective = 0
            for (word in datas) {
                if (word.isMustLearn == true) {
                    compulsory++
                } else {
                    elective++
                }
            }
            compulsory_count.text = "${compulsory}个生字"
            elective_count.text = "${elective}个生字"

            val mustWords = datas.filter { it.isMustLearn == true }
            val electiveWords = datas.filter { it.isMustLearn != true }
            var mustStarted = 0
            for (word in mustWords) {
                // Linear search of the progress list for each word; the word counts as started if
                // any progress entry shares its `wordId`.
                val p = progress?.firstOrNull { it.wordId == word.wordId }
                if (p != null) {
                    mustStarted++
                }
            }
            var electiveStarted = 0
            for (word in electiveWords) {
                val p = progress?.firstOrNull { it.wordId == word.wordId }
                if (p != null) {
                    electiveStarted++
                }
            }
            // Callbacks can arrive after the activity is destroyed, so views and Glide are touched
            // only while it is alive.
            if (!isDestroyed) {
                if (mustStarted > 0) {
                    must_iv.visibility = View.VISIBLE
                    // The image depends on whether every word in the group is started: with 5
                    // must-learn words, 5 started picks `ytg` and 3 started picks `wtg`.
                    Glide.with(context).load(if (mustStarted == compulsory) R.mipmap.ytg else R.mipmap.wtg).into(must_iv)
                } else {
                    must_iv.visibility = View.INVISIBLE
                }
                if (electiveStarted > 0) {
                    nmust_iv.visibility = View.VISIBLE
                    Glide.with(context).load(if (electiveStarted == elective) R.mipmap.ywc else R.mipmap.wwc).into(nmust_iv)
                } else {
                    nmust_iv.visibility = View.INVISIBLE
                }
            }
            val mustScore = getAvgScore(true)
            val electiveScore = getAvgScore(false)
            if (!isDestroyed) {
                CommonUtils.showStarMenu(context, iv11, iv12, iv13, mustScore)
                CommonUtils.showStarMenu(context, iv21, iv22, iv23, electiveScore)
            }
        }
    }

    /**
     * Averages `gameScore` over a whole group, counting unmatched words as 0, then rounds to the
     * nearest half: scores 4.0, 3.0 and none give 7/3 ≈ 2.333, doubled 4.667, rounded to 5, halved
     * to 2.5.
     */
    private fun getAvgScore(isMustLearn: Boolean): Double {
        val df = DecimalFormat("0.0", DecimalFormatSymbols(Locale.US))
        val list = datas?.filter { (it.isMustLearn == true) == isMustLearn }
            ?: return 0.0
        var total = 0.0
        for (word in list) {
            val p = progress?.firstOrNull { it.wordId == word.wordId }
            total += p?.gameScore ?: 0.0
        }
        // An empty group divides 0 by 0 and gives NaN; `Math.round` turns NaN into 0, so the
        // method returns 0.0.
        val s = total / list.size
        // Round the average to the nearest 0.5
        return df.format(Math.round(s * 2) / 2.0).toDouble()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.compulsory_layout -> {
                if (compulsory == 0) {
                    return
                }
                isCompulsory = true
                jump()
            }
            R.id.elective_layout -> {
                if (elective == 0) {
                    return
                }
                isCompulsory = false
                jump()
            }
            R.id.back_tv -> finish()
        }
    }

    /**
     * Taps made before both requests finish only show a message instead of navigating.
     */
    private fun jump() {
        if (loadData) {
            openWordList()
        } else {
            showMessage("数据获取中")
        }
    }

    /**
     * Shows a progress dialog and waits for `MyDbHelper` to report back; both outcomes dismiss the
     * dialog. Success passes the whole `datas` list, plus `isCompulsory`, so the next screen picks
     * its group.
     */
    private fun openWordList() {
        showProgressDialog(true)
        dbhelper = MyDbHelper(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                runOnUiThread {
                    dialogCancel()
                    startActivity(
                        Intent(context, StudyWordListActivity::class.java)
                            .putExtra("compulsory", isCompulsory)
                            .putExtra("bookName", bookName)
                            .putParcelableArrayListExtra("data", datas)
                            .putExtra("type", type)
                            .putExtra("isTry", isTry)
                            .putExtra("courseId", courseId)
                            .putExtra("bookSize", bookSize)
                            .putExtra("courseName", courseName)
                            .putExtra("img", img)
                    )
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // openWordList runs only when the result has one entry per listed permission.
        if (grantResults.size == needPermission.size) {
            openWordList()
        }
    }
    /**
     * Compared only by size against the grant results above.
     */
    private val needPermission = java.util.ArrayList<String>()
}
