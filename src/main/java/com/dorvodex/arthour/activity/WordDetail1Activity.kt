package com.dorvodex.arthour.activity

import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.BaiduHanziInfo
import com.dorvodex.arthour.bean.beans.RSA
import com.dorvodex.arthour.bean.beans.VoiceData
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.entity.BalanceEntity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.BooleanEntity
import com.dorvodex.arthour.bean.entity.RSAEntity
import com.dorvodex.arthour.bean.entity.UserTryDataEntity
import com.dorvodex.arthour.bean.entity.WordBeanEntity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.db.MyDbHelper
import com.dorvodex.arthour.dialog.InputPasswordDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.RSAUtils
import com.dorvodex.arthour.util.ScreenUtils
import kotlinx.android.synthetic.main.activity_word_detail.*
import java.io.IOException

/**
 * Shows one character, identified by the "key" extra. Local database content (definition,
 * pronunciations and stroke outline) and server-side access state are loaded separately, and the
 * access state decides whether the video section opens or a purchase starts.
 */
class WordDetail1Activity : BaseHorizActivity() {

    /**
     * Side length in pixels, used as both width and height when the stroke data is scaled for the
     * hanz1 view.
     */
    private val dp181 by lazy { ScreenUtils.dp2px(context, 181f) }
    /**
     * At most one player exists at a time: play() releases the previous one first, and onDestroy
     * releases the last.
     */
    private var player: MediaPlayer? = null
    private lateinit var handler: Handler
    private var dbHelper: MyDbHelper? = null

    /**
     * This background and ckColor style the selected tab; ucBg and ucColor style the unselected
     * one. They are swapped between base_layout and word_layout in clickButton.
     */
    private val checkBg: Drawable? by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.solid_radius_gray15)
    }
    private val ckColor by lazy {
        ContextCompat.getColor(MyApplication.appContext, R.color.black1)
    }
    private val ucBg: Drawable? by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.solid_radius_gray13)
    }
    private val ucColor by lazy {
        ContextCompat.getColor(MyApplication.appContext, R.color.white)
    }

    /**
     * Set once in initViews; an absent extra becomes an empty string. All queries, purchase
     * requests and child activities use this key.
     */
    private lateinit var key: String
    /**
     * Filled only by checkExist and passed as the "words" extra to WordDetailListActivity.
     */
    private val words = ArrayList<WordBean>()
    /**
     * Access state: -1 means not found or not yet checked, 0 means locked (purchase offered), 1
     * means the server reports access, and 2 means trial access. Only 1 and 2 open the video list.
     */
    private var flag = -1

    /**
     * Starts two independent flows: the database helper reports readiness through its callback,
     * and checkExist starts the network chain checkExist → checkStatus → getUserTryData.
     */
    override fun initViews() {
        setContentView(R.layout.activity_word_detail)
        key = intent.getStringExtra("key") ?: ""
        // Any message posted here runs bindView on the main thread, because the message contents
        // are ignored.
        handler = Handler(Looper.getMainLooper()) {
            bindView()
            true
        }
        // When the helper reports success, one empty message is posted so bindView runs on the
        // main thread. Errors are shown to the user instead.
        dbHelper = MyDbHelper(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                runOnUiThread { handler.sendEmptyMessage(1) }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
        checkExist()

    }

    /**
     * Reads both the character info and the stroke data for the key. Each part is skipped when its
     * query returns null, so one missing part does not block the other.
     */
    private fun bindView() {
        if (dbHelper != null) {
            val info = dbHelper!!.queryInfo(key)
            if (info != null) {
                analysis(info)
            }
            val data = dbHelper!!.queryStroke(key)
            if (data != null) {
                // Stroke data is converted to view coordinates for a dp181 × dp181 area before
                // drawing.
                hanz1.setData(Color.BLACK, data.transfer2ViewData(dp181, dp181))
                hanz1.invalidate()
            }
        }
    }

    /**
     * Closes the database and frees the media player before the base class teardown.
     */
    override fun onDestroy() {
        dbHelper?.close()
        player?.release()
        super.onDestroy()
    }

    /**
     * Parses the definition into pronunciation buttons and explanatory text, then fills the
     * radical, stroke-count and structure labels. If definition is null, none of these views are
     * touched.
     */
    private fun analysis(data: BaiduHanziInfo) {
        val definition = data.definition
        if (definition != null) {
            // Entries are separated by "||", and each entry has the form pinyin#audio[#text]. For
            // example, "a#x1||b#x2#t" yields two buttons, "a" and "b", and the text "t".
            val split = definition.split("||")
            val pys = ArrayList<VoiceData>()
            val sb = StringBuffer()
            split.forEach {
                val item = it.split("#")
                val voice = VoiceData()
                // An entry with fewer than two parts is dropped completely, including any text it
                // carries.
                if (item.size >= 2) {
                    voice.py = item[0]
                    voice.file = item[1]
                    // Text is taken only when there are exactly three parts. Four or more parts
                    // still add a button but contribute no text.
                    if (item.size == 3) {
                        // Turns the two-character sequence backslash-n into a real line break.
                        sb.append(item[2].replace("\\n", "\n"))
                    }
                    pys.add(voice)
                }
            }
            words_tv.text = sb
            val layoutManager = LinearLayoutManager(context)
            layoutManager.orientation = RecyclerView.HORIZONTAL
            voice_list.layoutManager = layoutManager
            val adapter = object : BaseRecyclerAdapter<VoiceData>(
                context, R.layout.item_word_voice, pys
            ) {
                override fun bindData(holder: SuperHolder, position: Int, bean: VoiceData?) {
                    val convertView = holder.convertView
                    if (bean != null) {
                        convertView.findViewById<TextView>(R.id.voice_tv).text = bean.py
                        // Tapping a pronunciation plays its audio file. Nothing happens if the
                        // file is null.
                        convertView.setOnClickListener {
                            bean.file?.let { file -> play(file) }
                        }
                    }
                }
            }
            voice_list.adapter = adapter

            pianpang.text = data.radicals
            // A missing stroke count is shown as 0.
            bihua.text = (data.stroke_count ?: 0).toString()
            jiegou.text = data.struct_type

        }
    }


    /**
     * Plays an asset named fn plus ".mp3" from the app's assets, so "x1" plays "x1.mp3". If the
     * file cannot be opened or prepared, a message is shown instead.
     */
    fun play(fn: String) {
        // Releases any earlier playback so only one sound plays and native resources are freed.
        player?.release()
        player = MediaPlayer()
        try {
            val file = assets.openFd("$fn.mp3")
            player?.reset()
            player?.setDataSource(file.fileDescriptor, file.startOffset, file.length)
            player?.prepare()
            player?.start()
        } catch (e: IOException) {
            showMessage("未知的异常")
        }
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> {
                finish()
            }
            R.id.video_layout -> {
                // Flag 1 (access) and flag 2 (trial) open the list directly. Flag 0 starts the
                // purchase chain getBalance → password dialog → getRsa → payOrder. Flag -1 does
                // nothing.
                if (flag == 1 || flag == 2) {
                    startActivity(
                        Intent(context, WordDetailListActivity::class.java)
                            .putExtra("key", key)
                            .putExtra("words", words)
                            .putExtra("flag", flag)
                    )
                } else if (flag == 0) {
                    // buy
                    showProgressDialog(true)
                    Api.getBalance(object : Cback<BalanceEntity> {
                        override fun onSuccess(data: BalanceEntity) {
                            runOnUiThread {
                                dialogCancel()
                                // A purchase can proceed only if a trade password is set;
                                // otherwise the user is told to set one first.
                                if (data.data?.isSetTradePassword == true) {
                                    val dialog = InputPasswordDialog(80)
                                    dialog.setListener(object : ResponseListener<String> {
                                        override fun response(data: String) {
                                            // The password entered in the dialog goes on to fetch
                                            // the key material needed to encrypt it.
                                            getRsa(data)
                                        }
                                    })
                                    dialog.show(fragmentManager, "ipd")
                                } else showMessage("请先去个人信息-设置交易密码")
                            }
                        }

                        override fun onErr(errCode: Int, errorDesc: String) {
                            runOnUiThread { showErrMsg(errCode, errorDesc) }
                        }
                    })
                }
            }
            // This branch and the next are mirror images: each shows its own content panel, hides
            // the other, and swaps the selected and unselected styles.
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
            R.id.help_ll -> CommonUtils.chatKEFU(this)
            // Opens HanziActivity for the same key in practice mode, with "demonstration" set to
            // false.
            R.id.write_layout -> startActivity(
                Intent(
                    context, HanziActivity::class.java
                ).putExtra("key", key).putExtra("demonstration", false).putExtra("fromWord", true)
            )

            // Opens HanziActivity in demonstration mode with the extra "play1" flag.
            R.id.stoke_layout -> {
                startActivity(
                    Intent(context, HanziActivity::class.java).putExtra("key", key)
                        .putExtra("demonstration", true)
                        .putExtra("fromWord", true)
                        .putExtra("play1", true)
                )
            }
        }
    }


    /**
     * Filled by getRsa just before payOrder is called, so payOrder must run only after it has been
     * assigned.
     */
    private lateinit var rsa: RSA
    fun getRsa(pwd: String) {
        showProgressDialog(false)
        Api.getRsa(object : Cback<RSAEntity> {
            override fun onSuccess(data: RSAEntity) {
                runOnUiThread {
                    // A null payload ends the chain here and closes the progress dialog that
                    // getRsa opened.
                    if (data.data != null) {
                        rsa = data.data!!
                        payOrder(pwd)
                    } else {
                        dialogCancel()
                        showMessage("数据异常")
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, "getRsa$errorDesc")
                }
            }
        })
    }

    /**
     * Builds a public key from the server's modulus and exponent, encrypts the password with it,
     * and submits an order for this key. The progress dialog stays open until the order call
     * returns.
     */
    private fun payOrder(pwd: String) {
        val modulus = rsa.modulus
        val publicKey = RSAUtils.getPublicKey(modulus, rsa.exponent)!!
        val ec = RSAUtils.encrypt(publicKey, pwd)!!
        Api.createSingleWordOrder(key, ec, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    showMessage("购买成功")
                    dialogCancel()
                    // Re-runs the status check after a successful purchase so flag and the
                    // enabled/disabled layouts reflect the new access.
                    checkStatus()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(
                        errCode,
                        errorDesc
                    )
                }
            }

        })
    }

    /**
     * Looks up the character on the server. Only a non-empty result stores the word list and moves
     * on to the status check; an empty or null result sets flag to -1 and shows the not-found
     * text.
     */
    private fun checkExist() {
        // 查询汉字是否存在，存在再判断 flag

        Api.getWordByKey(key, object : Cback<WordBeanEntity> {
            override fun onSuccess(data: WordBeanEntity) {
                runOnUiThread {
                    val datas = data.data
                    if (datas != null && datas.isNotEmpty()) {
                        words.clear()
                        words.addAll(datas)
                        checkStatus()
                    } else {
                        flag = -1
                        none_tv.visibility = View.VISIBLE
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(
                        errCode,
                        errorDesc
                    )
                }
            }
        })
    }

    /**
     * Only the layouts are switched here; callers set flag before calling it.
     */
    private fun bindViewEnable() {
        disable_layout.visibility = View.GONE
        enable_layout.visibility = View.VISIBLE
    }

    /**
     * Marks the word as locked (flag 0) and shows the price from the app's initial data. If that
     * data is missing, the price shows 0.
     */
    private fun bindViewDisable() {
        flag = 0
        disable_layout.visibility = View.VISIBLE
        enable_layout.visibility = View.GONE
        price_tv.text = "${MyApplication.initialData?.wordPrice ?: 0}妙币"
    }

    /**
     * A true response grants access directly (flag 1). Otherwise the trial data decides between
     * trial (flag 2) and locked (flag 0).
     */
    private fun checkStatus() {
        Api.getWordStatus(key, object : Cback<BooleanEntity> {
            override fun onSuccess(data: BooleanEntity) {
                runOnUiThread {
                    val info = data.data
                    if (info) {
                        flag = 1
                        bindViewEnable()
                    } else {
                        getUserTryData()
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
    }

    /**
     * Fetches the user's trial data and stores it globally before the trial check, because
     * CommonUtils.canTryWord is called right after the assignment.
     */
    private fun getUserTryData() {
        Api.getUserTryData(object : Cback<UserTryDataEntity> {
            override fun onSuccess(data: UserTryDataEntity) {
                runOnUiThread {
                    // If the payload is null, flag and the layouts are left unchanged.
                    if (data.data != null) {
                        MyApplication.userTryData = data.data!!
                        // Any non-negative result from canTryWord allows a trial (flag 2); a
                        // negative result locks the word (flag 0).
                        flag = if (CommonUtils.canTryWord(key) >= 0) 2 else 0
                        if (flag == 2) {
                            bindViewEnable()
                        } else {
                            bindViewDisable()
                        }
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    // Closes any progress dialog that a purchase may have left open, since this
                    // call can also run after payOrder succeeds.
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })

    }
}
