/*
 * Builds two bundled databases on a background thread and shows one combined progress bar. Each
 * helper reports through its own ProgressListener into strokeProgress or infoProgress.
 * updateProgress averages the two and posts the result to the UI thread.
 */
package com.dorvodex.arthour.activity

import android.os.Handler
import android.view.View
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.db.HanZiInfoDBHelper
import com.dorvodex.arthour.db.StrokeDBHelper
import com.dorvodex.arthour.interfaces.ProgressListener
import kotlinx.android.synthetic.main.activity_pre_hanzi.*
import java.text.DecimalFormat

class PreHanziActivity: BaseActivity() {
    private lateinit var strokeDBHelper: StrokeDBHelper
    private lateinit var infoDBHelper: HanZiInfoDBHelper
    /**
     * The pattern gives at least two integer digits and one decimal, so 7.5 is shown as "07.5".
     */
    private val df by lazy { DecimalFormat("00.0") }
    private var strokeProgress = 0.0
    private var infoProgress = 0.0

    override fun initViews() {
        setContentView(R.layout.activity_pre_hanzi)
        infoDBHelper = HanZiInfoDBHelper(this@PreHanziActivity)
        infoDBHelper.progressListener = object : ProgressListener {
            override fun report(curr: Int, total: Int) {
                // Computed in Double, so a total of 0 gives Infinity or NaN rather than throwing.
                // For example, curr 30 and total 120 give 25.0.
                infoProgress = curr * 100.0 / total
                updateProgress()
            }

            override fun complete() {
                // complete forces 100 whatever the last report was.
                infoProgress = 100.0
                checkComplete()
            }
        }
        strokeDBHelper = StrokeDBHelper(this@PreHanziActivity)
        strokeDBHelper.progressListener = object : ProgressListener {
            override fun report(curr: Int, total: Int) {
                strokeProgress = curr * 100.0 / total
                updateProgress()
            }

            override fun complete() {
                strokeProgress = 100.0
                checkComplete()
            }
        }

        // After a 500 ms delay, one worker thread creates the stroke database first and then the
        // info database, one after the other.
        Handler().postDelayed({
            Thread(Runnable {
                strokeDBHelper.createDataBase()
                infoDBHelper.createDataBase()
            }).start()
        }, 500)

    }

    override fun clickButton(v: View) {

    }

    private fun updateProgress() {
        runOnUiThread {
            // For example, stroke 100 and info 25 give 62.5, so the bar shows 62 and the text
            // shows 62.5.
            val process = (strokeProgress + infoProgress) / 2
            info_pb.progress = process.toInt()
            info_tv.text = "正在初始化 ${df.format(process)}%"
        }
    }

    private fun checkComplete() {
        runOnUiThread {
            if (strokeProgress >= 100 && infoProgress >= 100) {
            }
        }
    }

}
