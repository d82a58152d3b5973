/*
 * Shows a list of words as horizontal rows of five cells, one row per list view. The words come
 * from the fragment arguments, and their stroke data is looked up in StrokeDBHelper on a worker
 * thread. A main-looper Handler then builds one adapter per row. Each cell draws the character,
 * shows stars for the game score in progressData, and opens WordDetailActivity when tapped.
 * updateProgress and initViews both run the same bind path, and onDestroy raises a flag that the
 * worker checks before each database query.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.StudyWordListActivity
import com.dorvodex.arthour.activity.WordDetailActivity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseFragment
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.db.StrokeDBHelper
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.MyHanzView1
import com.dorvodex.arthour.view.NestedRecyclerView
import kotlin.math.ceil

class StudyWordListFragment : BaseFragment() {

    /**
     * The three list views from the layout, indexed by row number, so row i is shown in lvs[i].
     */
    private lateinit var lvs: Array<NestedRecyclerView>

    /**
     * The worker thread writes hanzViewData straight into these same WordBean objects.
     */
    private var datas: ArrayList<WordBean>? = null
    private var destroyed = false
    /**
     * 40dp in pixels, used as both the width and the height when converting stroke data for the
     * cells.
     */
    private val dp40 = ScreenUtils.dp2px(MyApplication.appContext, 40f)
    private lateinit var myDbHelper: StrokeDBHelper

    var type: String? = null
    var isTry = false
    var progressData: ArrayList<WordProgress>? = null
    var mustLearnSize = 0
    var bookSize = 0

    /**
     * Replaces the progress and rebuilds every row, which runs all the database lookups again on a
     * new thread.
     */
    fun updateProgress(newProgress: ArrayList<WordProgress>) {
        this.progressData = newProgress
        bindView()
    }

    companion object {

        /**
         * Packs everything into the arguments under the keys that initViews reads back. When
         * progressData is null its key is left out, so initViews reads it back as null.
         */
        fun newInstance(datas: ArrayList<WordBean>, type: String, isTry: Boolean, progressData: ArrayList<WordProgress>? = null, mustLearnSize: Int, bookSize: Int): StudyWordListFragment {
            val fragment = StudyWordListFragment()
            val bundle = Bundle()
            bundle.putParcelableArrayList("data", datas)
            bundle.putBoolean("isTry", isTry)
            bundle.putString("type", type)
            bundle.putInt("mustLearnSize", mustLearnSize)
            bundle.putInt("bookSize", bookSize)
            if (progressData != null) {
                bundle.putParcelableArrayList("progressData", progressData)
            }
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun initViews() {
        myDbHelper = StrokeDBHelper(requireActivity())
        v = inflater.inflate(R.layout.study_word_list, null, false)
        lvs = arrayOf(v.findViewById(R.id.list1), v.findViewById(R.id.list2), v.findViewById(R.id.list3))

        datas = arguments?.getParcelableArrayList<WordBean>("data")
        type = arguments?.getString("type")
        // The fallback applies only when arguments is null, because getInt already returns 0 for a
        // missing key.
        bookSize = arguments?.getInt("bookSize") ?: 0
        this.isTry = arguments?.getBoolean("isTry") ?: false

        mustLearnSize = arguments?.getInt("mustLearnSize") ?: 0
        this.progressData = arguments?.getParcelableArrayList("progressData")

        bindView()
    }

    // Splits the words into rows of five; stroke data is loaded off the main thread
    private fun bindView() {
        val rowSize = 5
        if (datas != null) {
            // Rounds up so a partial last row still counts, e.g. 12 words give ceil(12 / 5.0) = 3
            // rows holding 5, 5 and 2 words.
            val size = ceil(datas!!.size / rowSize.toDouble()).toInt()
            val rows = Array(size) {
                ArrayList<WordBean>()
            }

            // The adapters are attached on the main looper because views may only be touched
            // there, after the worker has filled the rows.
            val handler = Handler(Looper.getMainLooper(), Handler.Callback {
                // A fragment detached before the message arrives binds nothing.
                if (activity == null) return@Callback true
                for (i in 0.until(rows.size)) {
                    lvs[i].layoutManager = LinearLayoutManager(activity).apply {
                        orientation = LinearLayoutManager.HORIZONTAL
                    }

                    // rows[i] is already filled when this runs, since the worker sends the message
                    // only after its loops finish.
                    lvs[i].adapter = object : BaseRecyclerAdapter<WordBean>(activity!!, R.layout.item_study_word_list, rows[i]) {
                        override fun bindData(holder: SuperHolder, dataIndex: Int, data: WordBean?) {
                            if (data == null) return
                            holder.let { row ->
                                val itemView = row.convertView
                                // Words whose query found nothing have a null hanzViewData, so
                                // their cell gets no stars, character or click handler.
                                if (data.hanzViewData != null) {
                                    var gameScore = 0.0
                                    // gameScore stays 0.0 when no progress entry has this wordId.
                                    progressData?.find {
                                        it.wordId == data.wordId
                                    }?.let {
                                        gameScore = it.gameScore
                                    }
                                    activity?.let { curActivity ->
                                        if (curActivity.isDestroyed.not()) {
                                            CommonUtils.showStarWord(
                                                    requireActivity(),
                                                    itemView.findViewById(R.id.iv1),
                                                    itemView.findViewById(R.id.iv2),
                                                    itemView.findViewById(R.id.iv3),
                                                    gameScore
                                            )
                                        }
                                    }

                                    if (data.hanzViewData != null) {
                                        itemView.findViewById<MyHanzView1>(R.id.hanz1).setData(data.hanzViewData!!)
                                    }

                                    // The tap sends the current field values, so after
                                    // updateProgress the detail screen gets the newer progress.
                                    itemView.setOnClickListener {
                                        activity?.let {
                                            startActivity(Intent(activity, WordDetailActivity::class.java)
                                                    .putExtra("wb", data)
                                                    .putExtra("type", type)
                                                    .putExtra("isTry", isTry)
                                                    .putExtra("progressData", progressData)
                                                    .putExtra("mustLearnSize", mustLearnSize)
                                                    .putExtra("bookSize", bookSize)
                                                    .putExtra("courseName", StudyWordListActivity.cName)
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                true
            })
            // Fills the rows by position, e.g. i = 2, j = 1 gives index 11, the second word of the
            // third row.
            Thread(Runnable {
                if (rows.isNotEmpty()) {
                    for (i in 0..rows.lastIndex) {
                        for (j in 0 until rowSize) {
                            val index = i * rowSize + j
                            if (index < datas!!.size) {
                                val wordBean = datas!![index]
                                // Words with null or empty text are not added, so a row can hold
                                // fewer than five cells.
                                if (!wordBean.word.isNullOrEmpty()) {
                                    if (!destroyed) {
                                        // When the lookup returns null, hanzViewData is set to
                                        // null rather than left as it was.
                                        val groupData = myDbHelper.query(wordBean.word!!)
                                        wordBean.hanzViewData = groupData?.transfer2ViewData(dp40, dp40)
                                        rows[i].add(wordBean)
                                    }
                                }
                            }
                        }
                    }
                }
                // After onDestroy no message is sent, so the adapters are never built.
                if (!destroyed) {
                    handler.sendEmptyMessage(1)
                }
            }).start()
        }
    }

    /**
     * The flag is raised before the helper is closed, so any later pass of the worker loop skips
     * the query instead of running it.
     */
    override fun onDestroy() {
        destroyed = true
        myDbHelper.close()
        super.onDestroy()
    }

}
