/*
 * Shows one character, taken from the "key" extra, either as an animated stroke demonstration or
 * as a tracing exercise, and records the practice result. initViews reads the extras and builds a
 * database helper, whose success callback posts to a main-thread handler that runs setData.
 * setData looks up the strokes and sets the view up for demonstration or practice. In practice
 * mode, the complete button scores the drawing; with a courseId, this starts a chain of server
 * calls: setProgress, then getWordProgress, then possibly setProgressCourse and getProgressBook,
 * ending in a success or share dialog. Every failing step cancels the progress dialog and shows
 * the error.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.CourseProgressEntity
import com.dorvodex.arthour.bean.entity.WordProgressEntity
import com.dorvodex.arthour.db.MyDbHelper
import com.dorvodex.arthour.dialog.GameCompleteDialog
import com.dorvodex.arthour.dialog.GameFailDialog
import com.dorvodex.arthour.dialog.GameShareDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.view.MyHanzView0

class HanziActivity : BaseHorizActivity() {

    // 是否已查询到这个字
    var hasStroke = false

    // 是否正在演示
    private var demonstration = false
    private var key = ""

    /**
     * Counts demonstration endings that showed the first cover; 0 means the next ending shows the
     * "before" cover, and any other value shows the "after" cover.
     */
    var times = 0
    /**
     * Becomes true on the user's first touch-down in practice mode; the complete button scores
     * only while it is true, and clearUserWriting resets it.
     */
    var start = false
    /**
     * The replay button restarts the demonstration only while this is true; showWriting clears it,
     * and the view's animation-end callback sets it.
     */
    var endFlag = false    // 是否演示完成
    private var isMust = false

    /**
     * Backgrounds are loaded from the application context when the activity is constructed, and
     * are swapped onto the two buttons to show whether they are active.
     */
    val enableBg: Drawable? = ContextCompat.getDrawable(MyApplication.Companion.appContext, R.drawable.blue_radius_dp10)
    private val disableBg: Drawable? = ContextCompat.getDrawable(MyApplication.Companion.appContext, R.drawable.gray5_radius_dp10)
    val enableRedBg: Drawable? = ContextCompat.getDrawable(MyApplication.Companion.appContext, R.drawable.red_radius_dp10)

    private var mustLearnSize = 0
    private var courseId: String? = null
    private var wordId: String? = null
    private var bookId: String? = null
    /**
     * Raw score from the view's report, stored only on a successful report; preSetProgress unwraps
     * it with !! for that reason.
     */
    private var score: Double? = null
    private var courseName: String? = null
    var replay = false
    private var bookSize = 0
    /**
     * Earlier word progress passed in by the caller; preSetProgress searches it for this wordId to
     * keep the best score.
     */
    private var progressData: ArrayList<WordProgress>? = null
    private lateinit var dbHelper: MyDbHelper
    private lateinit var handler: Handler
    private var fromWord = false
    /**
     * Score handed to the success dialog: either the converted new score, or the better of the
     * stored and new scores.
     */
    private var shownScore = 0.0


    override fun initViews() {
        setContentView(R.layout.activity_hanzi)
        isMust = intent.getBooleanExtra("isMust", false)
        courseName = intent.getStringExtra("courseName")
        // The key extra is required; a missing key throws here.
        key = intent.getStringExtra("key")!!
        demonstration = intent.getBooleanExtra("demonstration", false)
        courseId = intent.getStringExtra("courseId")
        wordId = intent.getStringExtra("wordId")
        bookId = intent.getStringExtra("bookId")
        progressData = intent.getParcelableArrayListExtra("progressData")
        mustLearnSize = intent.getIntExtra("mustLearnSize", 0)
        replay = intent.getBooleanExtra("replay", false)
        bookSize = intent.getIntExtra("bookSize", 0)
        // A replay screen hides the replay button entirely.
        if (replay) {
            findViewById<TextView>(R.id.re_btn).visibility = View.GONE
        }

        // Every message runs setData on the main thread; the message value is not checked.
        handler = Handler(Looper.getMainLooper()) {
            setData()
            true
        }

        // The helper's callbacks may arrive off the main thread, so success goes through the
        // handler and errors through runOnUiThread. Character data is loaded from this callback,
        // not directly from initViews.
        dbHelper = MyDbHelper(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                handler.sendEmptyMessage(1)
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    private fun setData() {
        hasStroke = false
        val data = dbHelper.queryStroke(key)
        if (data?.code != null) {
            hasStroke = true
            // View updates are posted to the character view, so they run on the UI thread after
            // the view has been laid out.
            findViewById<MyHanzView0>(R.id.hanz0).post {
                findViewById<MyHanzView0>(R.id.hanz0).setData(data)
                if (demonstration) {
                    findViewById<TextView>(R.id.re_btn).text = "重新播放"
                    findViewById<TextView>(R.id.complete_btn).visibility = View.GONE
                    findViewById<MyHanzView0>(R.id.hanz0).onAnimationEndListener = object : MyHanzView0.OnAnimationEnd {
                        override fun onAnimationEnd() {
                            endFlag = true
                            findViewById<TextView>(R.id.re_btn).background = enableBg
                            // With the play1 extra, an ended demonstration only re-enables the
                            // replay button and shows no cover.
                            if (intent.getBooleanExtra("play1", false)) return

                            // Example: on the first ending, times is 0, so touch is disabled, the
                            // "before" cover appears and times becomes 1; tryy_btn hides that
                            // cover and replays; the second ending then shows the "after" cover.
                            if (times == 0) {
                                findViewById<MyHanzView0>(R.id.hanz0).mTouchFlag = false
                                findViewById<FrameLayout>(R.id.cover_layout_before).visibility = View.VISIBLE
                                if (!replay) {
                                    findViewById<TextView>(R.id.tips_tv).text = "再看一遍!"
                                } else {
                                    // The fromWord prompt is set only on replay screens; otherwise
                                    // the prompt says to watch once more.
                                    fromWord = intent.getBooleanExtra("fromWord", false)
                                    if (fromWord) {
                                        findViewById<TextView>(R.id.tips_tv).post {
                                            findViewById<TextView>(R.id.tips_tv).text = "再看一遍，即可继续练习"
                                        }
                                    }
                                }
                                times ++
                            } else {
                                findViewById<FrameLayout>(R.id.cover_layout_after).visibility = View.VISIBLE
                                fromWord = intent.getBooleanExtra("fromWord", false)
                                if (fromWord) {
                                    findViewById<TextView>(R.id.tips1_tv).post {
                                        findViewById<TextView>(R.id.tips1_tv).text = "去练习吧!"
                                    }
                                } else {
                                    findViewById<TextView>(R.id.tips1_tv).post {
                                        findViewById<TextView>(R.id.tips1_tv).text = "去闯关吧!"
                                    }
                                }
                            }
                        }
                    }
                    // The counter is reset before the first demonstration starts, so a fresh
                    // setData always begins with the "before" cover.
                    times = 0
                    showWriting()
                } else {
                    findViewById<TextView>(R.id.complete_btn).visibility = View.VISIBLE
                    findViewById<MyHanzView0>(R.id.hanz0).mTouchFlag = true
                    // Practice mode: the first touch-down activates both the complete button and
                    // the red clear button.
                    findViewById<MyHanzView0>(R.id.hanz0).drawListener = object : MyHanzView0.OnUserStartDrawListener {
                        override fun onActionDown() {
                            start = true
                            findViewById<TextView>(R.id.complete_btn).background = enableBg
                            findViewById<TextView>(R.id.re_btn).background = enableRedBg
                        }
                    }
                }
            }
        } else {
            // When the character is not found, a toast is shown and no view is configured.
            Toast.makeText(this, "没找到这个字", Toast.LENGTH_SHORT).show()
        }
    }

    // 演示书写
    private fun showWriting() {
        if (!hasStroke)
            return
        // Replay stays disabled until the animation-end listener restores enableBg.
        findViewById<TextView>(R.id.re_btn).background = disableBg
        endFlag = false
        clearWriting()
        findViewById<MyHanzView0>(R.id.hanz0).showWriting(0)
    }

    // 清除绘图
    private fun clearWriting() {
        if (!hasStroke) return
        findViewById<MyHanzView0>(R.id.hanz0).clearDraw()
    }

    // 清除用户的手写
    private fun clearUserWriting() {
        // Returns the practice screen to its state before the first touch: the drawing is cleared,
        // both buttons are greyed, and scoring is blocked again.
        findViewById<MyHanzView0>(R.id.hanz0).clearMyPath()
        findViewById<TextView>(R.id.complete_btn).background = disableBg
        findViewById<TextView>(R.id.re_btn).background = disableBg
        start = false
    }

    // 成功提示
    private fun showSuccessDialog() {
        fromWord = intent.getBooleanExtra("fromWord", false)
        val dialog = GameCompleteDialog()
        dialog.score = shownScore
        dialog.fromWord = fromWord
        dialog.resp = object : ResponseListener<Int> {
            override fun response(data: Int) {
                // Choice 1 clears the drawing for another try, 2 closes the screen, and any other
                // value is ignored.
                when(data){
                    1-> {
                        clearUserWriting()
                    }
                    2-> {
                        finish()
                    }
                }
            }
        }
        dialog.show(fragmentManager,"gcd")
    }

    // 失败弹窗
    private fun showFailureDialog(result: MyHanzView0.Report) {
        // An errorCount report gives a stroke-count message; otherwise the 1-based failing stroke
        // is named, e.g. errorAt 2 gives "第3画".
        var msg =
        if (result.errorCount) {
            "笔画数错误"
        }else {
            "第${result.errorAt+1}画"
        }
        val dialog = GameFailDialog()
        dialog.msg = msg
        dialog.resp = object : ResponseListener<Int> {
            override fun response(data: Int) {
                clearUserWriting()
                fromWord = intent.getBooleanExtra("fromWord", false)
                // Opens a new instance of this screen in demonstration replay mode for the same
                // key; this one stays open with the drawing cleared.
                startActivity(Intent(context, HanziActivity::class.java).putExtra("key", key).putExtra("demonstration",true).putExtra("replay", true).putExtra("fromWord", fromWord))
            }
        }
        dialog.show(fragmentManager,"gfd")
    }

    // 获取分数
    private fun getScore() {
        val result =  findViewById<MyHanzView0>(R.id.hanz0).report()
        // A successful report sets RESULT_OK before any progress is sent. With a courseId, the
        // dialog is shown only after the server chain; without one, it is shown right away.
        if (result.success) {
            setResult(Activity.RESULT_OK)
            score = result.score
            if (courseId != null) preSetProgress() else {
                if (result.success) {
                    shownScore = CommonUtils.getScore(score?:0.0)
                    showSuccessDialog()
                } else {
                    showFailureDialog(result)
                }
            }
        } else {
            showFailureDialog(result)
        }
    }

    /**
     * Example: the new converted score is 2.0 and progressData holds 3.0 for this word, so 3.0 is
     * sent and shown. Without progressData the new score is sent as is, and no efficiency call is
     * made.
     */
    private fun preSetProgress() {
        val s = CommonUtils.getScore(score!!)
        shownScore = s
        if (progressData == null) {
            setProgress(s)
        } else {
            var best = 0.0
            progressData?.forEach {
                if (it.wordId == wordId) {
                    best = it.gameScore
                }
            }
            if (s > best) best = s
            shownScore = best
            setProgress(best)
            // Efficiency is reported for a perfect 3.0 score or for an optional word; the third
            // argument is 1 only when perfect, the fourth is 1 only when optional, and the result
            // is ignored.
            if (s == 3.0 || !isMust) {
                Api.setEfficiency(null,null,if (s == 3.0) 1 else null,if (!isMust) 1 else null, object : Cback<BaseEntity> {
                    override fun onSuccess(data: BaseEntity) {

                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                    }
                })
            }
        }
    }

    private fun setProgress(newScore: Double) {
        // The progress dialog opened here is cancelled at each end point of the following call
        // chain.
        showProgressDialog(true)
        Log.e(TAG, "设置更新字的进度" )
        Api.setProgressWord(courseId!!, wordId!!, false, newScore.toString(), object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    getWordProgress()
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

    // 判断是否完成了该课程
    private fun checkCourseComplete(data: ArrayList<WordProgress>): Boolean {
        // Returns false when the must-learn list is null or empty. Example: must-learn words A and
        // B, with progress A=2 and B=0, gives count 1, so the course is not complete.
        var complete = false
        var count = 0
        if (StudyWordListActivity.mustLearnList != null && StudyWordListActivity.mustLearnList!!.isNotEmpty()) {
            StudyWordListActivity.mustLearnList!!.forEach {
                var wordEntity: WordProgress? = null
                data.forEach { item ->
                    if (item.wordId == it.wordId && item.gameScore > 0) wordEntity = item
                }
                if (wordEntity == null) count ++
            }
            complete = count == 0
        }
        return complete
    }

    private fun getWordProgress() {
        Log.e(TAG, "获取课程字的进度" )
        Api.getWordProgressByCourse(courseId!!, object : Cback<WordProgressEntity> {
            override fun onSuccess(data: WordProgressEntity) {
                runOnUiThread {
                    // With no progress list, completion is not checked and the success dialog is
                    // shown.
                    if (data.data == null) {
                        dialogCancel()
                        showSuccessDialog()
                    } else {
                        val completeCourse = checkCourseComplete(data.data!!)
                        if (completeCourse) {
                            Log.e(TAG, "设置完成了课程" )
                            setProgressCourse(false, true, false)
                        } else {
                            Log.e(TAG, "课程未完成" )
                            dialogCancel()
                            showSuccessDialog()
                        }
                    }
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

    // 完成一个课程
    internal fun showFinishCourseDialog() {
        // A per-course flag in shared preferences, keyed by the courseId string, makes the share
        // dialog appear once; later completions show the plain success dialog.
        val show = SPUtils.get(context, courseId.toString(), false) as Boolean
        if (show) {
            showSuccessDialog()
        } else {
            SPUtils.put(context, courseId.toString(), true)
            val dialog = GameShareDialog()
            dialog.courseName = courseName
            dialog.resp = object : ResponseListener<Boolean> {
                override fun response(data: Boolean) {
                    // Request code 9 is matched in onActivityResult.
                    startActivityForResult(Intent(context, ShareActivity::class.java).putExtra("courseName", courseName).putExtra("courseId", courseId), 9)
                }
            }
            dialog.show(fragmentManager,"gsd")
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Sharing that returns OK passes RESULT_OK on and closes this screen; other results leave
        // it open.
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            setResult(Activity.RESULT_OK)
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * First called as (false, true, false), which leads to the book check; the book check may call
     * again as (true, true, true), which goes straight to the finish dialog, so the chain stops
     * there.
     */
    private fun setProgressCourse(alreadyCheckBook: Boolean, finishCourse: Boolean, finishBook: Boolean) {
        Log.e(TAG, "更新课程进度" )
        Api.setProgressCourse(courseId!!, finishCourse, finishBook, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    if (!alreadyCheckBook) {
                        Log.e(TAG, "检查书本是否完成" )
                        getProgressBook()
                    } else {
                        dialogCancel()
                        Log.e(TAG, "书本已经完成" )
                        showFinishCourseDialog()
                    }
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

    internal fun getProgressBook() {
        Log.e(TAG, "获取书的进度" )
        // Without a bookId the book check is skipped and the course-finished dialog is shown.
        if (bookId.isNullOrEmpty()) {
            dialogCancel()
            showFinishCourseDialog()
        } else {
            Api.getCourseProgressByBook(bookId!!, object : Cback<CourseProgressEntity> {
                override fun onSuccess(data: CourseProgressEntity) {
                    runOnUiThread {
                        dialogCancel()
                        // Example: bookSize 5 with 5 finished courses marks the book finished; a
                        // bookSize of 0 never does, and a null list counts as no finished courses.
                        val finishedCourses = data.data?.filter { it.isFinished == true } ?: listOf()
                        if (bookSize == 0 || finishedCourses.size != bookSize)  showFinishCourseDialog() else
                            setProgressCourse(true, true, true)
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
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn -> finish()
            R.id.end_btn -> finish()
            R.id.complete_btn->{
                // In demonstration mode the complete button does nothing, and in practice mode it
                // does nothing before the first touch.
                if (demonstration) return
                if (start) getScore()
            }
            R.id.re_btn->{
                // During a demonstration the replay button works only after the animation has
                // ended; in practice mode it clears the user's drawing.
                if (demonstration) {
                    if (endFlag)
                        showWriting()
                } else {
                    clearUserWriting()
                }
            }
            R.id.tryy_btn->{
                findViewById<FrameLayout>(R.id.cover_layout_before).visibility = View.GONE
                showWriting()
            }
        }
    }

    /**
     * Tag used by the Log.e calls that trace the progress chain.
     */
    val TAG = "HanziActivity"
}
