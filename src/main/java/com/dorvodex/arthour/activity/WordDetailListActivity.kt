/*
 * Shows a two-column grid of teaching videos for one character and opens the video player when a
 * card is tapped. The starting intent supplies the character key, a list of WordBean entries and a
 * flag. The flag decides, per tap, whether the play auth is requested through Api.playAuth (flag
 * 1) or Api.addTryChar (flag 2). Both paths store the returned auth string in the auth array at
 * the tapped position. They then call jump, which sends the video id and that auth to
 * VideoPlayerActivity.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.entity.PlayAuthEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.RoundedImageView

class WordDetailListActivity : BaseHorizActivity() {
    private lateinit var words: ArrayList<WordBean>
    /**
     * Holds one auth string per list entry, indexed by adapter position; an empty string means
     * none has been fetched yet. Because it is lazy, it is sized on first use, which only happens
     * after a tap, once initViews has filled words.
     */
    private val auth by lazy { Array(words.size) { "" } }
    private lateinit var key: String
    /**
     * Set from the "flag" extra, defaulting to 0; any value other than 1 or 2 makes every tap show
     * an error message.
     */
    var flag = 0

    override fun initViews() {
        setContentView(R.layout.activity_word_detail_list)
        flag = intent.getIntExtra("flag", 0)
        key = intent.getStringExtra("key") ?: ""
        findViewById<TextView>(R.id.title_tv).text = "“" + key + "”字的教学视频"
        // The "words" extra is required; the !! throws if the starting intent lacks it.
        words = intent.getParcelableArrayListExtra("words")!!
        findViewById<RecyclerView>(R.id.card_list).layoutManager = GridLayoutManager(context, 2)
        // The adapter is given words directly and has no header, so the same position indexes both
        // words and auth.
        val adapter = object : BaseRecyclerAdapter<WordBean>(context, R.layout.item_word_detail, words) {
            override fun bindData(holder: SuperHolder, position: Int, bean: WordBean?) {
                val view = holder.convertView
                Glide.with(context).load(bean?.image).error(R.mipmap.error_short).into(view.findViewById<RoundedImageView>(R.id.portrait_riv))
                view.findViewById<TextView>(R.id.teacher_tv).text = bean?.teacher
                view.findViewById<TextView>(R.id.style_tv).text = bean?.font
                view.findViewById<TextView>(R.id.pen_tv).text = bean?.tool

                view.setOnClickListener {


                    if (flag == 1) {
                        bean?.let {
                            getAuth(position, it)
                        }
                    } else if (flag == 2) {
                        bean?.let {
                            addTryWord(it, position)
                        }
                    } else {
                        showMessage("数据异常")


                    }
                }
            }
        }
        findViewById<RecyclerView>(R.id.card_list).adapter = adapter
    }

    /**
     * Reuses the cached auth for position p when there is one. Otherwise it requests an auth with
     * the video url, caches a non-empty result and then opens the player. A WordBean with a null
     * videoUrl produces no action.
     */
    fun getAuth(p: Int, wb: WordBean) {

        val url = wb.videoUrl


        if (url != null) {
            if (auth[p].isEmpty()) {

                showProgressDialog(false)
                Api.playAuth(url, object : Cback<PlayAuthEntity> {
                    override fun onSuccess(data: PlayAuthEntity) {
                        // Results are posted to the UI thread because they dismiss the progress
                        // dialog and show messages.
                        runOnUiThread {
                            dialogCancel()
                            val playAuth = data.data?.playAuth
                            if (TextUtils.isEmpty(playAuth)) {
                                showMessage("获取auth失败")


                            } else {
                                // Caching the auth here lets a later tap on the same card skip the
                                // request.
                                auth[p] = playAuth!!

                                jump(wb, p)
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

                jump(wb, p)


            }
        }


    }

    /**
     * Follows the same caching flow as getAuth but requests through Api.addTryChar. A null or
     * empty videoUrl shows an error message instead of doing nothing.
     */
    fun addTryWord(wb: WordBean, p: Int) {
        val videoUrl = wb.videoUrl
        if (videoUrl.isNullOrEmpty()) {
            showMessage("数据异常")
        } else if (auth[p].isEmpty()) {
            showProgressDialog(true)
            Api.addTryChar(wb.videoUrl!!, object : Cback<PlayAuthEntity> {
                override fun onSuccess(data: PlayAuthEntity) {
                    runOnUiThread {
                        dialogCancel()
                        val playAuth = data.data?.playAuth
                        if (TextUtils.isEmpty(playAuth)) {
                            showMessage("获取auth失败")
                        } else {
                            auth[p] = playAuth!!
                            jump(wb, p)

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
        }else{
            jump(wb,p)
        }

    }

    private fun jump(wb: WordBean, p: Int) {

        // auth[p] is always filled before this call, either from the cache or by a successful
        // request just before it.
        startActivity(Intent(context, VideoPlayerActivity::class.java).putExtra("vid", wb.videoUrl.toString()).putExtra("auth", auth[p]).putExtra("wordId", wb.wordId).putExtra("courseId", wb.courseId))
    }


    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_ib -> {
                finish()
            }
        }
    }


}
