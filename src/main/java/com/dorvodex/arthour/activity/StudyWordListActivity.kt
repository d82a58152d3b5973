/*
 * Shows one course's words as pages of 15 in a view pager, with a completed or incomplete icon.
 * initViews reads the course and words from the intent, keeps either the must-learn words or the
 * others, and sorts them by wordOrder. It then asks the server for the course's word progress, and
 * bindView builds the pages only when that call succeeds. After the screen has been paused once
 * with pages built, every resume fetches progress again and passes it to each page fragment.
 */
package com.dorvodex.arthour.activity

import android.view.View
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.FragAdapter
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.bean.entity.WordProgressEntity
import com.dorvodex.arthour.fragments.StudyWordListFragment
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import kotlinx.android.synthetic.main.activity_study_word_list.*
import kotlin.math.ceil

class StudyWordListActivity : BaseHorizActivity(){
    private lateinit var img: String
    private lateinit var courseName: String
    private lateinit var type: String
    private lateinit var bookName: String
    private  var data: ArrayList<WordBean>? = null
    private lateinit var filterData: ArrayList<WordBean>
    private lateinit var fragments: ArrayList<Fragment>
    private lateinit var fragAdapter: FragAdapter
    private var isTry: Boolean = false
    private var compulsory = true
    private lateinit var courseId: String
    private var loadData = false
    private var ready2update = false
    private  var progressData: ArrayList<WordProgress>? = null
    private var bookSize = 0

    companion object{
        /**
         * Holds every must-learn word from the intent data, whatever compulsory is, and is
         * overwritten on each launch of this screen.
         */
        var mustLearnList: List<WordBean>? = null
        /**
         * Replaced only when a non-empty courseName arrives, so otherwise it keeps the last course
         * name.
         */
        var cName = ""
    }
    override fun initViews() {
        setContentView(R.layout.activity_study_word_list)
        img = intent.getStringExtra("img")?:""
        Glide.with(this).load(img).error(R.mipmap.icic).into(riv)
        courseName = intent.getStringExtra("courseName")?:""
        if (courseName.isNotEmpty()){
            cName = courseName
            title_tv4.text = cName
        }
        bookSize = intent.getIntExtra("bookSize", 0)
        // type, bookName, courseId and the data list are required extras; the !! throws if any of
        // them is missing.
        type = intent.getStringExtra("type")!!
        compulsory = intent.getBooleanExtra("compulsory", true)
        data = intent.getParcelableArrayListExtra("data")
        bookName = intent.getStringExtra("bookName")!!
        bname_tv.text = bookName
        isTry = intent.getBooleanExtra("isTry", false)
        courseId = intent.getStringExtra("courseId")!!
        mustLearnList = data!!.filter {
            it.isMustLearn == true
        }
        // A word is kept when its must-learn state matches compulsory, so with compulsory false
        // the words whose isMustLearn is false or null are kept.
        filterData = ArrayList(data!!.filter {
            (it.isMustLearn == true) == compulsory
        })

        if (filterData.size > 1){
            filterData.sortBy { it.wordOrder }
        }
        bname_tv.text = bookName
        fragments = ArrayList()
        fragAdapter = FragAdapter(supportFragmentManager, fragments, null)
        vp.adapter = fragAdapter
        Api.getWordProgressByCourse(courseId, object : Cback<WordProgressEntity>{
            override fun onSuccess(data: WordProgressEntity) {
                runOnUiThread {
                    progressData = data.data
                    // A word counts as done when some progress entry has its wordId and a
                    // gameScore of at least 2; for example, 20 words with 18 done show incom_iv,
                    // and no words or no progress also show incom_iv.
                    if (filterData.isNotEmpty() && progressData != null){
                        if (progressData!!.isNotEmpty()){
                            var doneCount = 0
                            for (word: WordBean in filterData){
                                if (progressData!!.any{it.wordId == word.wordId && it.gameScore >= 2 }) {
                                    doneCount += 1
                                }
                            }
                            if (doneCount == filterData.size){
                                com_iv.visibility = View.VISIBLE
                            }else{
                                incom_iv.visibility = View.VISIBLE
                            }
                        }else{
                            incom_iv.visibility = View.VISIBLE
                        }
                    }else{
                        incom_iv.visibility = View.VISIBLE
                    }
                    // Pages are built only here, so a failed request leaves the pager empty and
                    // loadData false.
                    bindView()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc )
                }

            }


        })

    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back -> {
                finish()
            }
        }
    }

    private fun bindView(){
        // This is set before the empty check, so an empty list still turns on the refresh in
        // onResume.
        loadData = true
        if (filterData.isEmpty()) return
        // 15 words per page
        val pageCount = ceil(filterData.size / 15.0).toInt()
        val pages: Array<ArrayList<WordBean>> = Array(pageCount){ ArrayList<WordBean>()}
        for (i in 0 until pageCount){
            for (j in 0 until 15){
                if (i * 15 + j < filterData.size){
                    pages[i].add(filterData[i * 15 + j])
                }
            }
        }
        // With more than two pages, every page is kept alive beside the current one; for example,
        // 3 pages set the limit to 2.
        if (pageCount > 2){
            vp.offscreenPageLimit = pageCount - 1
        }
        for (i in 0 until pageCount){
            // The total word count is passed only for the compulsory list; other lists pass 0.
            val fragment =
                StudyWordListFragment.newInstance(
                    pages[i],
                    type,
                    isTry,
                    progressData,
                    if (compulsory) filterData.size else 0,
                    bookSize
                )
            fragments.add(fragment)
        }
        fragAdapter.notifyDataSetChanged()
    }
    override fun onPause() {
        super.onPause()
        // ready2update is never cleared, so every resume after the first pause fetches progress
        // again.
        if (loadData){
            ready2update = true
        }

    }

    override fun onResume() {
        super.onResume()
        if (ready2update){
            Api.getWordProgressByCourse(courseId, object : Cback<WordProgressEntity>{
                override fun onSuccess(data: WordProgressEntity) {
                    runOnUiThread {
                        progressData = data.data
                        if (progressData != null){
                            // Every pager page is cast to StudyWordListFragment, and the completed
                            // and incomplete icons are left as they were.
                            for (f: Fragment in fragments){
                                (f as StudyWordListFragment).updateProgress(progressData!!)
                            }
                        }
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        showErrMsg(errCode, errorDesc )
                    }

                }
            })
        }
    }
}
