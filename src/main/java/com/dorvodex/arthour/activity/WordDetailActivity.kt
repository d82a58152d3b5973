/*
 * Shows one character's detail screen: its pronunciations, definition text, radical, stroke count,
 * structure and animated strokes, plus tabs and entry points to writing practice, stroke
 * demonstration and a lesson video. The character comes from the WordBean extra, and its local
 * data is loaded through MyDbHelper, whose success callback posts to a main-looper Handler that
 * then fills the views. Video access is decided once at start: directly from the video URL, or, in
 * try mode, after fetching the user's try data from the server. A video click then fetches or
 * reuses a play auth before opening the player.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.BaiduHanziInfo
import com.dorvodex.arthour.bean.beans.VoiceData
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.beans.WordProgress
import com.dorvodex.arthour.bean.entity.PlayAuthEntity
import com.dorvodex.arthour.bean.entity.UserTryDataEntity
import com.dorvodex.arthour.db.MyDbHelper
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.ScreenUtils
import kotlinx.android.synthetic.main.activity_word_detail.*
import kotlinx.android.synthetic.main.item_word_voice.view.*
import java.io.IOException
import java.util.ArrayList

class WordDetailActivity : BaseHorizActivity() {

    /**
     * Required extra; initViews throws if it is missing, and its word field becomes the lookup
     * key.
     */
    private lateinit var wb: WordBean

    private lateinit var key: String

    /**
     * Created in initViews and closed in onDestroy; its success callback is what triggers
     * bindView.
     */
    private var dbHelper: MyDbHelper? = null

    // -1: video disabled, 1: video enabled
    private var enable = 0

    /**
     * Set when the word has no video URL; a video click then returns at once, whatever enable
     * holds.
     */
    private var noVideo = false

    private var player: MediaPlayer? = null

    /**
     * Pixel size of the stroke view, used as both the width and height when scaling stroke data.
     */
    private val dp181 by lazy {
        ScreenUtils.dp2px(context, 181f)
    }

    /**
     * This drawable and colour style the selected tab; ucBg and ucColor style the unselected one.
     */
    private val checkBg by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.solid_radius_gray15)
    }
    private val ckColor by lazy {
        ContextCompat.getColor(MyApplication.appContext, R.color.black1)
    }
    private val ucBg by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.solid_radius_gray13)
    }
    private val ucColor by lazy {
        ContextCompat.getColor(MyApplication.appContext, R.color.white)
    }
    /**
     * Every message sent to it, whatever its code, runs bindView on the main thread.
     */
    private lateinit var handler: Handler

    private var progressData: ArrayList<WordProgress>? = null
    private var mustLearnSize: Int = 0
    private var bookSize: Int = 0
    private lateinit var courseName: String // 该课程单词的课程名
    private var type: String? = null
    private var isTry = false
    /**
     * Play auth cached after the first successful request, so later video clicks open the player
     * without another network call.
     */
    private var auth: String? = null

    override fun initViews() {
        setContentView(R.layout.activity_word_detail)
        info_tv.text = "笔顺闯关"
        courseName = intent.getStringExtra("courseName") ?: ""
        type = intent.getStringExtra("type") ?: ""
        wb = intent.getParcelableExtra("wb")!!
        isTry = intent.getBooleanExtra("isTry", false)
        progressData = intent.getParcelableArrayListExtra("progressData")
        mustLearnSize = intent.getIntExtra("mustLearnSize", 0)
        bookSize = intent.getIntExtra("bookSize", 0)
        // The word text is required; the database lookups and both HanziActivity launches use it.
        key = wb.word!!

        // Must be set up before dbHelper, because the helper's callback posts to this handler.
        handler = Handler(Looper.getMainLooper()) {
            bindView()
            true
        }

        dbHelper = MyDbHelper(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                runOnUiThread {
                    handler.sendEmptyMessage(1)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })

        // Try users get video access only after the server decides; other users are decided by the
        // URL alone.
        if (isTry) {
            getUserTryData()
        } else {
            bindViewEnable()
        }
    }

    /**
     * With a URL, enable becomes 1 and the enabled layout is shown; without one, only the no-video
     * text appears and enable stays as it was.
     */
    private fun bindViewEnable() {
        if (wb.videoUrl.isNullOrEmpty()) {
            none_tv.visibility = View.VISIBLE
            noVideo = true
        } else {
            enable = 1
            disable_layout.visibility = View.GONE
            enable_layout.visibility = View.VISIBLE
        }
    }

    /**
     * Like bindViewEnable, but with a URL it sets enable to -1 and hides both video layouts,
     * showing the no-video text instead.
     */
    private fun bindViewDisable() {
        if (wb.videoUrl.isNullOrEmpty()) {
            none_tv.visibility = View.VISIBLE
            noVideo = true
        } else {
            enable = -1
            disable_layout.visibility = View.GONE
            enable_layout.visibility = View.GONE
            none_tv.visibility = View.VISIBLE
        }
    }

    /**
     * Stores the returned try data in MyApplication before canTryNormal runs on it; if the
     * response has no data, neither bind method runs and enable stays 0.
     */
    private fun getUserTryData() {
        showProgressDialog(true)
        Api.getUserTryData(object : Cback<UserTryDataEntity> {
            override fun onSuccess(data: UserTryDataEntity) {
                runOnUiThread {
                    dialogCancel()
                    data.data?.let {
                        MyApplication.userTryData = it
                        if (Constants.DEBUG) {
                            Log.e("TRY NORMAL", "bookId[${wb.bookId}] courseId[${wb.courseId}]")
                        }
                        // -1 disables the video, 0 or 1 enables it, and any other result leaves
                        // the layouts untouched.
                        when (CommonUtils.canTryNormal(wb.bookId.toString(), wb.courseId.toString())) {
                            -1 -> bindViewDisable()
                            0, 1 -> bindViewEnable()
                            else -> {
                            }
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

    /**
     * Runs only after the database reports success; either query may return null, and the matching
     * section is then left empty.
     */
    private fun bindView() {
        dbHelper?.let { dbHelper ->
            dbHelper.queryInfo(key)?.let { analysis(it) }
            dbHelper.queryStroke(key)?.let { hanz1.setData(Color.BLACK, it.transfer2ViewData(dp181, dp181)) }
        }
    }

    /**
     * Definition holds entries split by double bars, each split by hashes into pinyin, audio file
     * name and an optional text. For example, "ma#m1#horse\\nanimal||ma#m3" gives two voices and
     * the text "horse", a newline, "animal".
     */
    private fun analysis(data: BaiduHanziInfo) {
        val definition = data.definition ?: return
        val entries = definition.split("||")
        val voices = arrayListOf<VoiceData>()
        val sb = StringBuffer()
        entries.forEach {
            val voice = VoiceData()
            val fields = it.split("#")
            // Entries with fewer than two fields are skipped; an entry with four or more fields
            // still adds a voice but contributes no text.
            if (fields.size >= 2) {
                voice.py = fields[0]
                voice.file = fields[1]
                if (fields.size == 3) {
                    // Turns the stored two-character sequence backslash-n into a real line break.
                    sb.append(fields[2].replace("\\n", "\n"))
                }
                voices.add(voice)
            }
        }
        words_tv.text = sb
        voice_list.layoutManager = LinearLayoutManager(context).apply { orientation = LinearLayoutManager.HORIZONTAL }
        voice_list.adapter = object : BaseRecyclerAdapter<VoiceData>(context, R.layout.item_word_voice, voices) {
            override fun bindData(holder: SuperHolder, position: Int, bean: VoiceData?) {
                holder.convertView.apply {
                    if (bean != null) {
                        voice_tv.text = bean.py
                        // Tapping a pronunciation plays its audio file; voices without a file name
                        // do nothing.
                        setOnClickListener { if (bean.file != null) play(bean.file!!) }
                    }
                }
            }
        }
        pianpang.text = data.radicals
        // A missing stroke count is shown as 0.
        bihua.text = "${data.stroke_count ?: 0}"
        jiegou.text = data.struct_type
    }

    /**
     * Plays the asset named fn plus ".mp3"; the previous player is released first, so only one
     * clip plays at a time.
     */
    fun play(fn: String) {
        player?.release()
        player = MediaPlayer()
        try {
            val afd = assets.openFd("$fn.mp3")
            player?.reset()
            player?.setDataSource(afd.fileDescriptor, afd.startOffset, afd.length)
            // prepare is synchronous, so the clip is loaded before start; if the asset cannot be
            // opened, the IOException is ignored and nothing plays.
            player?.prepare()
            player?.start()
        } catch (_: IOException) {
        }

    }

    override fun onDestroy() {
        dbHelper?.close()
        player?.release()
        super.onDestroy()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_iv -> finish()
            // The two tabs are mutually exclusive: each shows its own content, hides the other,
            // and swaps the selected and unselected styles.
            R.id.base_layout -> {
                base_content.visibility = View.VISIBLE
                word_content.visibility = View.GONE
                base_layout.background = checkBg
                base_tv.setTextColor(ckColor)
                word_layout.background = ucBg
                word_tv.setTextColor(ucColor)
            }
            R.id.word_layout -> {
                base_content.visibility = View.GONE
                word_content.visibility = View.VISIBLE
                base_layout.background = ucBg
                base_tv.setTextColor(ucColor)
                word_layout.background = checkBg
                word_tv.setTextColor(ckColor)
            }
            // Request code 9 matches onActivityResult, which finishes this screen when the writing
            // practice returns RESULT_OK.
            R.id.write_layout -> startActivityForResult(Intent(context, HanziActivity::class.java)
                    .putExtra("courseName", courseName)
                    .putExtra("key", key)
                    .putExtra("demonstration", false)
                    .putExtra("wordId", wb.wordId)
                    .putExtra("courseId", wb.courseId)
                    .putExtra("bookId", wb.bookId)
                    .putExtra("isMust", wb.isMustLearn)
                    .putExtra("progressData", progressData)
                    .putExtra("mustLearnSize", mustLearnSize)
                    .putExtra("bookSize", bookSize), 9)
            R.id.stoke_layout -> startActivity(Intent(context, HanziActivity::class.java)
                    .putExtra("key", key)
                    .putExtra("demonstration", true)
                    .putExtra("play1", true))
            // enable values 0 and 1 take the same path, so only -1 blocks playback here.
            R.id.video_layout -> {
                if (noVideo) return
                when (enable) {
                    -1 -> {
                    }
                    0, 1 -> {
                        if (isTry) {
                            // Try mode only accepts the normal and special course types; any other
                            // type shows an error message instead.
                            if (type == "normal" || type == "special") {
                                addTryBook()
                            } else {
                                showMessage("异常的请求")
                            }
                        } else {
                            getAuth()
                        }
                    }
                    else -> {
                    }
                }
            }
            R.id.help_ll -> CommonUtils.chatKEFU(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 9 && resultCode == Activity.RESULT_OK) {
            finish()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    private fun addTryBook() {
        // Any missing value stops the request before the progress dialog is shown.
        if (type == null || wb.bookId == null || wb.courseId == null || wb.videoUrl == null) {
            showMessage("数据异常")
            return
        }
        showProgressDialog(true)
        // Registers the try course and receives a play auth in the same response; an empty auth
        // shows an error instead of opening the player.
        Api.addTryCourse(type!!, wb.bookId!!, wb.courseId!!, wb.videoUrl!!, object : Cback<PlayAuthEntity> {
            override fun onSuccess(data: PlayAuthEntity) {
                runOnUiThread {
                    dialogCancel()
                    auth = data.data?.playAuth
                    if (TextUtils.isEmpty(auth)) {
                        showMessage("获取auth失败")
                    } else {
                        jump()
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

    private fun jump() {
        // Passes the video URL as the vid extra together with the cached auth and the book and
        // course ids.
        startActivity(Intent(context, VideoPlayerActivity::class.java)
                .putExtra("vid", wb.videoUrl.toString())
                .putExtra("auth", auth)
                .putExtra("wordId", wb.wordId)
                .putExtra("courseId", wb.courseId)
                .putExtra("bookSize", bookSize)
                .putExtra("bookId", wb.bookId))
    }

    /**
     * Does nothing when the word has no video URL; reuses auth if one is already cached, otherwise
     * requests one and opens the player on success.
     */
    private fun getAuth() {
        wb.videoUrl?.let {
            if (auth == null) {
                showProgressDialog(false)
                Api.playAuth(it, object : Cback<PlayAuthEntity> {
                    override fun onSuccess(data: PlayAuthEntity) {
                        runOnUiThread {
                            dialogCancel()
                            auth = data.data?.playAuth
                            if (TextUtils.isEmpty(auth)) {
                                showMessage("获取auth失败")
                            } else {
                                jump()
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
            } else {
                jump()
            }
        }
    }

}
