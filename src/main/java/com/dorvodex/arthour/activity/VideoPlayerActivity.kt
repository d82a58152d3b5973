/*
 * Plays an Aliyun VOD video in landscape and, on leaving, reports study minutes and may update
 * word, course and book progress through Api. initViews reads the intent extras and builds the
 * play auth before handing it to the player. Both back paths finish right away after reporting
 * time, unless complete was set by the player's replay callback; in that case they go through
 * pressBack. pressBack either updates the course directly (special) or marks the word watched,
 * re-reads the course's word progress, and walks setProgressCourse, then getProgressBook, then
 * showFinishCourseDialog, while a progress dialog stays open until dialogCancel.
 */
package com.dorvodex.arthour.activity

import android.util.Log
import android.view.View
import android.view.WindowManager
import com.aliyun.vodplayer.media.AliyunPlayAuth
import com.aliyun.vodplayerview.widget.AliyunVodPlayerView
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.CourseProgressEntity
import com.dorvodex.arthour.bean.entity.WordProgressEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CleanLeakUtils
import kotlinx.android.synthetic.main.activity_video_player.*
import kotlin.math.roundToInt

class VideoPlayerActivity : BaseHorizActivity() {

    override fun initViews() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        setContentView(R.layout.activity_video_player)

        // Start of the stay, which reportStudyTime converts into minutes.
        startTime = System.currentTimeMillis()
        //从上一个Activity那里拿到干货的ID
        vid = intent.getStringExtra("vid") ?: ""
        playAuth = intent.getStringExtra("auth") ?: ""
        courseId = intent.getStringExtra("courseId") ?: ""
        wordId = intent.getStringExtra("wordId") ?: ""
        special = intent.getBooleanExtra("special",false)

        // setPlaySource must run before setAuthInfo, because mPlayAuth is lateinit and reading it
        // before it is built throws UninitializedPropertyAccessException.
        initPlayer()
        setPlaySource()
        vod.setAuthInfo(mPlayAuth)
    }

    val TAG: String = "zzz"
    private var startTime: Long = 0//进入本界面时间
    private lateinit var vid: String
    private lateinit var playAuth: String
    private lateinit var mPlayAuth: AliyunPlayAuth
    /**
     * Only onReplay sets this, and it decides whether leaving the screen records progress or just
     * reports time and finishes.
     */
    private var complete: Boolean = false
    private var courseId: String? = null
    private var wordId: String? = null
    private var special = false
    private var bookId: String? = null
    private var bookSize:Int? = null

    /**
     * 初始化的设置
     */
    private fun initPlayer() {
        // An expired play auth only shows a message; playback is not retried here.
        vod.setOnTimeExpiredErrorListener {
            showMessage("playAuth已过期，请返回重试")
        }
        // The player's back button follows the same rule as onBackPressed.
        vod.setPressBackListener {
            if (complete) pressBack()
            else {
                reportStudyTime()
                finish()
            }
        }
        vod.setClickBackListener(object : AliyunVodPlayerView.OnClickBack {
            override fun onExit() {
                pressBack()
            }

            override fun onReplay() {
                complete = true
            }
        })
    }

    /**
     * 销毁的时候释放资源
     */
    override fun onDestroy() {
        // The player is released before the leak workarounds and before super.onDestroy.
        vod.onDestroy()
        CleanLeakUtils.fixInputMethodManagerLeak(this)
        CleanLeakUtils.fixHuaWeiMemoryLeak(this)
        CleanLeakUtils.fixTextLineCacheLeak()
        super.onDestroy()
    }

    override fun onBackPressed() {
        if (complete) pressBack()
        else {
            reportStudyTime()
            finish()
        }
    }

    override fun clickButton(v: View) {

    }

    /**
     * Time is reported first. Every path then ends in dialogCancel plus finish, or continues into
     * the setProgressCourse and getProgressBook chain.
     */
    private fun pressBack() {
        reportStudyTime()
        showProgressDialog(true)
        if (courseId!!.isNotEmpty()) {
            if(special){
                setProgressCourse(false,true,false)
            } else
                Api.getWordProgressByCourse(courseId!!, object : Cback<WordProgressEntity> {
                    override fun onSuccess(data: WordProgressEntity) {
                        runOnUiThread {
                            // No progress rows for the course yet means this word has none either,
                            // so it is saved with score "0".
                            if(data.data==null || data.data!!.size==0){
                                updateWordProgress("0")
                            }else{
                                // Only the first row for this word is used. If it is already
                                // marked watched, nothing is sent and the screen closes.
                                val list = data.data!!.filter { it.wordId==wordId }
                                if(list.isNotEmpty()){
                                    val bean = list[0]
                                    // The existing game score is sent back unchanged, so marking
                                    // the word watched keeps the score it already had.
                                    val score = "${bean.gameScore}"
                                    if(bean.isWatchedVideo!=true){
                                        updateWordProgress(score)
                                    }else{
                                        dialogCancel()
                                        finish()
                                    }
                                }else updateWordProgress("0")
                            }
                        }
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        runOnUiThread {
                            dialogCancel()
                            showErrMsg(errCode, errorDesc)
                            finish()
                        }
                    }
                })
        } else {
            dialogCancel()
            finish()
        }
    }

    private fun reportStudyTime() {
        vod.pause()
        // Elapsed time is rounded to whole minutes. For example, 29,000 ms gives 0.48, which
        // rounds to 0 and is not sent. 30,000 ms gives 0.5, which rounds to 1.
        val minute = ((System.currentTimeMillis() - startTime) / 1000f / 60f).roundToInt()
        if (minute != 0)
            // The result is ignored on both success and error, so a failed report does not block
            // leaving.
            Api.setEfficiency(minute, null, null, null, object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {}
                override fun onErr(errCode: Int, errorDesc: String) {}
            })
    }

    override fun onPause() {
        // Pausing here keeps playback from continuing while the activity is in the background.
        vod.pause()
        super.onPause()
    }

    /**
     * 设置播放源
     */
    private fun setPlaySource() {
        val alyPlayAuthBuilder = AliyunPlayAuth.AliyunPlayAuthBuilder()
        alyPlayAuthBuilder.setVid(vid)
        alyPlayAuthBuilder.setPlayAuth(playAuth)
        alyPlayAuthBuilder.setQuality("HD") // 清晰度

        mPlayAuth = alyPlayAuthBuilder.build()
    }

    //更新课程进度
    internal fun setProgressCourse(alreadyCheckBook: Boolean, finishCourse: Boolean, finishBook: Boolean) {
        Log.e(TAG, "更新课程进度")
        // alreadyCheckBook selects the next step after success: false goes on to getProgressBook,
        // and true closes the screen. That keeps the book check from running again after the
        // second call.
        Api.setProgressCourse(courseId!!, finishCourse, finishBook, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                if (!alreadyCheckBook) {
                    Log.e(TAG, "未检查书本是否完成")
                    getProgressBook()
                } else {
                    dialogCancel()
                    Log.e(TAG, "已检查书本是否完成")
                    showFinishCourseDialog()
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

    //课程已完成，返回结果并关闭
    internal fun showFinishCourseDialog() {
        // RESULT_OK tells the caller that course progress was handled.
        setResult(RESULT_OK)
        finish()
    }

    //检查书本是否完成
    internal fun getProgressBook() {
        // The book extras are read only when this check runs. A missing bookSize becomes 0.
        bookId = intent.getStringExtra("bookId")
        bookSize = intent.getIntExtra("bookSize",0)
        if(bookId.isNullOrEmpty()) showFinishCourseDialog()
        else{
            Log.e(TAG, "检查书本进度")
            Api.getCourseProgressByBook(bookId!!, object : Cback<CourseProgressEntity> {
                override fun onSuccess(data: CourseProgressEntity) {
                    runOnUiThread {
                        dialogCancel()
                        if(data.data==null) showFinishCourseDialog()
                        else{
                            val list = data.data!!.filter { it.isFinished==true }
                            // For example, with bookSize 5 and 5 rows where isFinished is true,
                            // the course and book are both marked finished. With bookSize 0 the
                            // book never counts as finished.
                            if(bookSize!=0 && list.size==bookSize){
                                Log.e(TAG, "书本已经完成进度")
                                setProgressCourse(true,true,true)
                            }else{
                                Log.e(TAG, "书本未完成")
                                showFinishCourseDialog()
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
    }

    //遍历课程所有词，看掌握程度
    internal fun checkCourseComplete(data: ArrayList<WordProgress>): Boolean {
        // count holds the must-learn words that have no progress row with gameScore of at least
        // 2.0. Example: must-learn words A and B, with A at 2.0 and B at 1.5, give count 1, so the
        // result is false.
        var count = 0
        val mustLearnList = StudyWordListActivity.mustLearnList
        if (!mustLearnList.isNullOrEmpty()) {
            // 遍历本地列表
            for (bean: WordBean in mustLearnList) {
                if (data.none { it.wordId == bean.wordId && it.gameScore >= 2.0 }) count++
            }
        }
        // An empty or null must-learn list never counts as complete.
        return !mustLearnList.isNullOrEmpty() && count == 0
    }

    //更新课时 ---- 词掌握情况
    private fun updateWordProgress(score:String) {
        // The word is saved as watched (true) with the given score. Course progress is then
        // re-read so that checkCourseComplete sees the saved state.
        Api.setProgressWord(courseId!!, wordId!!, true, score, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    Api.getWordProgressByCourse(courseId!!, object : Cback<WordProgressEntity> {
                        override fun onSuccess(data: WordProgressEntity) {
                            runOnUiThread {
                                if(data.data!=null){
                                    // A complete course goes on to the setProgressCourse chain.
                                    // Otherwise the dialog is closed and the screen finishes.
                                    if(checkCourseComplete(data.data!!)) setProgressCourse(false,true,false)
                                    else{
                                        dialogCancel()
                                        finish()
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
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                    // If saving the word fails, the error is shown and the screen closes without
                    // retrying.
                    finish()
                }
            }
        })
    }
}
