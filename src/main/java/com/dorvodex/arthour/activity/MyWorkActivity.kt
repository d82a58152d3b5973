/*
 * Shows a swipe-refreshable list of posted works. With no "writingShowId" extra it lists the
 * user's own works; with one, it passes that id to the list request and uses a different title.
 * Rows come page by page from Api.getMyPubList. Each row shows the author, one image or a
 * three-column image grid, and a teacher comment that can be expanded. The comment is fetched on
 * the first tap through getCommentById and then cached on the row's bean. One lazily created
 * MediaPlayer is shared by every row: playingPosition records which row owns it, and each bean's
 * playing flag drives that row's audio icon.
 */
package com.dorvodex.arthour.activity

import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseSwipeRecyclerActivity
import com.dorvodex.arthour.bean.beans.FriendCircleList
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.FriendCircleListEntity
import com.dorvodex.arthour.bean.entity.TeacherCommentEntity
import com.dorvodex.arthour.dialog.CommonTipsDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import kotlinx.android.synthetic.main.activity_common_recycler.*
import kotlinx.android.synthetic.main.item_fragment_friend.view.*
import kotlinx.android.synthetic.main.item_friend_circle_inner.view.*
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * FriendCircleList is the row bean; dataLists, adapter, pageNumber, context and updateData are
 * used here without being declared, so they come from the base class.
 */
class MyWorkActivity: BaseSwipeRecyclerActivity<FriendCircleList>() {
    /**
     * Null means the list of the user's own works; non-null changes the title and is forwarded to
     * getMyPubList with every page request.
     */
    var writingShowId: String? = null
    override fun setContentView() {
        setContentView(R.layout.activity_common_recycler)
        swipeLayout = common_swipe
        alwaysRefresh = true
        // initMyViews branches on this value to pick the title, so it has to be read from the
        // intent before that runs.
        writingShowId = intent.getStringExtra("writingShowId")
    }
    override fun initMyViews() {
        writingShowId?.let {
            title_tv.text = "查看点评"
        } ?: run {
            title_tv.text = "我的作品"
        }
        // Rows are recycled, so each branch below sets visibility and click listeners explicitly
        // rather than relying on the layout's defaults.
        adapter = object : BaseRecyclerAdapter<FriendCircleList>(context, R.layout.item_fragment_friend, dataLists) {
            override fun bindData(holder: SuperHolder, position: Int, bean: FriendCircleList?) {
                if (bean == null) return
                holder.convertView.run {
                    bean.writingImages?.let { imgs ->
                        if (imgs.size > 1) {//多图显示网格
                            singlepic_riv.visibility = View.GONE
                            listv.visibility = View.VISIBLE
                            // A new three-column grid manager and inner adapter are built on every
                            // bind of a multi-image row.
                            listv.layoutManager = GridLayoutManager(this@MyWorkActivity.context, 3)
                            listv.adapter = object : BaseRecyclerAdapter<String>(this@MyWorkActivity.context, R.layout.item_friend_circle_inner, imgs) {
                                override fun bindData(holder: SuperHolder, position: Int, url: String?) {
                                    holder.convertView.run {
                                        url?.let {
                                            Glide.with(this@MyWorkActivity.context).load(it).error(R.mipmap.error_short).into(item_riv)
                                        }
                                        // Opens the pager at the tapped index of this row's own
                                        // image list.
                                        setOnClickListener { viewPics(imgs, position, bean.userId) }
                                    }
                                }
                            }
                        } else if (imgs.size == 1) {//单张图
                            singlepic_riv.visibility = View.VISIBLE
                            listv.visibility = View.GONE
                            Glide.with(this@MyWorkActivity.context).load(imgs[0]).error(R.mipmap.error_short).into(singlepic_riv)
                            singlepic_riv.setOnClickListener { viewPics(imgs, 0, bean.userId) }
                        }
                    }

                    grade_tv.text = CommonUtils.gradeTransfer2Chinese(bean.authorGrade)
                    Glide.with(this@MyWorkActivity.context).load(bean.authorPortrait).error(R.mipmap.portrait_df).into(portrait_riv)
                    fname_tv.text = bean.authorName
                    fcontent_tv.text = bean.brief
                    // A missing flower count is shown as 0.
                    flower_tv.text = (bean.flowerCount ?: 0).toString()
                    // A non-null collectionId selects the filled flower icon; otherwise the empty
                    // one is loaded.
                    if (bean.collectionId != null)
                        Glide.with(this@MyWorkActivity.context).load(R.mipmap.flower).into(collect_iv)
                    else
                        Glide.with(this@MyWorkActivity.context).load(R.mipmap.flower0).into(collect_iv)

                    // When createDate is null, 10000 is passed in its place.
                    tillnow_tv.text = CommonUtils.getTimeTillNow(bean.createDate ?: 10000)

                    val userId = bean.userId
                    // Shows delete only when the post's userId equals the logged-in user's id.
                    if (userId == MyApplication.loginUser?.id) delete_btn.visibility = View.VISIBLE
                    else delete_btn.visibility = View.GONE
                    // When the bean has no id, the listener is cleared so a recycled row cannot
                    // delete the work it showed before.
                    bean.id?.let {
                        delete_btn.setOnClickListener {
                            deleteWork(bean.id!!)
                        }
                    } ?: run {
                        delete_btn.setOnClickListener(null)
                    }

                    // Only rows with a comment id get the toggle. A tap cycles through three
                    // cases: fetch, expand from cache, or collapse.
                    if (!bean.commentId.isNullOrEmpty()) {//有我的点评时
                        show_btn.visibility = View.VISIBLE
                        show_btn.setOnClickListener {
                            // First expansion with no cached data: getCommentById stores the data,
                            // sets showComment and rebinds on success.
                            if (!bean.showComment && bean.commentData == null) {//未展示过也没拿过数据
                                getCommentById(bean.commentId!!, position, bean.id!!)
                            } else if (!bean.showComment && bean.commentData != null) {
                                bean.showComment = true
                                notifyDataSetChanged()
                            } else if (bean.showComment) {
                                bean.showComment = false
                                comment_layout.visibility = View.GONE
                                fold_tv.background = blueBg
                            }
                        }
                        // The expanded block is drawn only when the flag is set and the data has
                        // arrived.
                        if (bean.showComment && bean.commentData != null) {//展开点评
                            bean.showComment = true

                            bean.commentData?.run {
                                if (score != null) {
                                    score_layout.visibility = View.VISIBLE
                                    // Rounds to the nearest whole star, e.g. 3.6 gives 4: stars 0
                                    // to 3 get the lit image and star 4 the unlit one. The loop
                                    // always touches all five stars and writes the label once i
                                    // passes 4. Any score of 5 or more lights every star.
                                    val roundedScore = Math.round(score!!.toDouble()).toInt()
                                    val stars = arrayOf(score0, score1, score2, score3, score4)
                                    var i = 0
                                    while (true) {
                                        stars[i].setImageResource(if (i < roundedScore) R.mipmap.dialog_m10 else R.mipmap.dialog_m0)
                                        i++
                                        if (i > 4) {
                                            score_tv.text = "作业评分：${roundedScore}分"
                                            break
                                        }
                                    }
                                } else {
                                    score_layout.visibility = View.INVISIBLE
                                }
                                // A null comments text hides the view.
                                comment_tv.visibility = if (comments != null) View.VISIBLE else View.GONE
                                comment_tv.text = comments

                                // A null commentVideo means an audio and image comment; otherwise
                                // only the video preview is shown.
                                if (commentVideo == null) {//非视频
                                    videoF.visibility = View.GONE
                                    // length is in milliseconds, as prepare stores the player's
                                    // duration, so 75000 renders as 01:15. Until prepare finishes,
                                    // the value from the fetched entity is shown.
                                    audio_length.text = sdf.format(Date(length)).toString()
                                    if (bean.commentData?.voiceComments != null) {
                                        audio_layout.visibility = View.VISIBLE
                                        audio_layout.setOnClickListener {
                                            bean.commentData?.voiceComments?.let {
                                                play(it, position)
                                            }
                                        }
                                        // The playing icon appears only when this row owns the
                                        // player and its flag is set, so at most the owning row
                                        // shows it.
                                        Glide.with(this@MyWorkActivity).load(if (position == playingPosition && bean.playing) R.mipmap.audio_playing else R.mipmap.audio_stop).into(audio_status)
                                    } else {
                                        audio_layout.visibility = View.GONE
                                    }
                                    // A null image list counts as 0. One image uses the single
                                    // view, and two or more use the grid.
                                    if (bean.commentData?.commentImages?.size ?: 0 > 0) {
                                        val cImgs = bean.commentData!!.commentImages!!
                                        if (cImgs.size == 1) {
                                            teacher_listv.visibility = View.GONE
                                            teacher_singlepic_riv.visibility = View.VISIBLE
                                            Glide.with(this@MyWorkActivity).load(cImgs[0]).into(teacher_singlepic_riv)
                                            teacher_singlepic_riv.setOnClickListener { viewPics(cImgs, 0, bean.userId) }
                                        } else {
                                            teacher_listv.visibility = View.VISIBLE
                                            teacher_singlepic_riv.visibility = View.GONE
                                            teacher_listv.layoutManager = GridLayoutManager(this@MyWorkActivity, 3)
                                            teacher_listv.adapter = object : BaseRecyclerAdapter<String>(this@MyWorkActivity, R.layout.item_friend_circle_inner, cImgs) {
                                                override fun bindData(holder: SuperHolder, position: Int, url: String?) {
                                                    holder.convertView.run {
                                                        Glide.with(this@MyWorkActivity).load(url).into(item_riv)
                                                        setOnClickListener { viewPics(cImgs, position, bean.userId) }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        teacher_listv.visibility = View.GONE
                                        teacher_singlepic_riv.visibility = View.GONE
                                    }
                                } else {//视频
                                    videoF.visibility = View.VISIBLE
                                    audio_layout.visibility = View.GONE
                                    Glide.with(this@MyWorkActivity).load(bean.commentData!!.videoImg?: "").into(imVideo)
                                    // Opens VideoPlayer3Activity with the comment's video url.
                                    videoF.setOnClickListener {
                                        startActivity(
                                                Intent(this@MyWorkActivity.context, VideoPlayer3Activity::class.java)
                                                        .putExtra("url", bean.commentData!!.commentVideo ?: "")
                                                        .putExtra("name", "详情")
                                        )
                                    }
                                }
                            }

                            comment_layout.visibility = View.VISIBLE
                            Glide.with(this@MyWorkActivity).load(bean.commentData?.teacherPortrait).into(teacher_riv)
                            teacher_name_tv.text = bean.commentData?.teacherName
                            // A missing comment date is passed as 0.
                            teacher_date_tv.text = CommonUtils.getTimeTillNow(bean.commentData?.createDate?: 0)
                        } else {//不展示时

                            comment_layout.visibility = View.GONE
                        }

                        // Orange marks an expanded comment and blue a collapsed one, matching the
                        // state that the toggle tap sets.
                        if (bean.showComment) fold_tv.background = orangeBg
                        else fold_tv.background = blueBg
                    } else {
                        // Rows without a comment hide both the toggle and the block, which a
                        // recycled row may have shown before.
                        show_btn.visibility = View.GONE

                        comment_layout.visibility = View.GONE
                    }
                }
            }
        }
        // A grid with one span lays the rows out as a single vertical column.
        common_list.layoutManager = GridLayoutManager(context, 1)
        common_list.adapter = adapter
    }

    /**
     * Both drawables are created once, from the application context, and then reused for every
     * row's toggle.
     */
    private val orangeBg by lazy { ContextCompat.getDrawable(MyApplication.appContext, R.drawable.orange2_radius) }
    private val blueBg by lazy { ContextCompat.getDrawable(MyApplication.appContext, R.drawable.radius_blue) }
    /**
     * The image pager receives the url list, the start index, the poster's id, and the fixed
     * method "view".
     */
    private fun viewPics(imgs: ArrayList<String>, position: Int, userID: String?) {
        startActivity(
                Intent(context, ImagePagerActivity::class.java)
                        .putExtra("image_urls", imgs)
                        .putExtra("image_index", position)
                        .putExtra("User_ID", userID)
                        .putExtra("method", "view")
        )
    }

    /**
     * -1 means no row owns the player. It is set only in the prepared callback, so it stays -1
     * while a new url is loading.
     */
    var playingPosition = -1
    /**
     * When playback completes, the owning row's flag is cleared and the rows are rebound, which
     * resets that row's icon.
     */
    private val mp by lazy {
        MediaPlayer().apply {
            setOnCompletionListener {
                if (playingPosition in 0..dataLists.size) {
                    dataLists[playingPosition].playing = false
                    playingPosition = -1
                    adapter?.notifyDataSetChanged()
                }
            }
        }
    }
    private fun play(url: String, position: Int) {
        // Tapping the row that is playing pauses it, and tapping the paused row that still owns
        // the player resumes it. Any other row clears the old row's flag and the owner, and reloads
        // the shared player with the new url.
        if (dataLists[position].playing) {
            // playingPosition is kept, so the next tap on this row resumes playback through the
            // branch below instead of reloading.
            mp.pause()
            dataLists[position].playing = false
        } else {
            if (position == playingPosition) {
                mp.start()
                dataLists[position].playing = true
            } else {
                if (playingPosition in 0..dataLists.size) {
                    dataLists[playingPosition].playing = false
                }
                playingPosition = -1
                mp.run {
                    reset()
                    setDataSource(url)
                    // Playback starts in the prepared callback, not here; that callback is also
                    // where ownership moves to the new row.
                    prepareAsync()
                    setOnPreparedListener {
                        playingPosition = position
                        dataLists[position].playing = true
                        mp.start()
                        adapter?.notifyDataSetChanged()
                    }
                }
            }
        }
        // Rebinds at once so a pause shows immediately; for a new url a second rebind follows once
        // it is prepared.
        adapter?.notifyDataSetChanged()
    }
    /**
     * Preloads the voice comment only to learn its duration. It uses the same player as playback,
     * so it resets whatever was loaded, and the row that owned it no longer plays; it never starts
     * playback itself.
     */
    private fun prepare(url: String?, position: Int) {
        // Without a voice url there is no duration to measure, and the current playback is left
        // alone.
        if (url.isNullOrBlank()) return

        if (playingPosition in dataLists.indices) dataLists[playingPosition].playing = false
        playingPosition = -1
        mp.run {
            reset()
            setDataSource(url)
            prepareAsync()
            setOnPreparedListener {
                // The duration in milliseconds is stored as a Long in length; the mm:ss label
                // reads it on the next bind.
                dataLists[position].commentData?.length = (mp.duration * 1L)
                adapter?.notifyDataSetChanged()
            }
        }
    }
    /**
     * Formats an audio length in milliseconds as minutes and seconds.
     */
    internal val sdf by lazy { SimpleDateFormat("mm:ss", Locale.CHINA) }
    private var block = false
    /**
     * Shows a progress dialog and fetches one comment. On success, it caches the comment on the
     * row, expands the row, rebinds, and then loads the voice file to get its duration.
     */
    private fun getCommentById(commentId: String, position: Int, showId: String) {
        showProgressDialog(true)
        Api.getCommentById(commentId, showId, object : Cback<TeacherCommentEntity> {
            override fun onSuccess(data: TeacherCommentEntity) {
                runOnUiThread {
                    dialogCancel()
                    dataLists[position].commentData = data.data
                    dataLists[position].showComment = true
                    adapter?.notifyDataSetChanged()
                    // Called after the rebind, so the row first shows the stored length and then
                    // updates when the duration is known.
                    prepare(data.data!!.voiceComments, position)
                }
            }
            // On failure, only the dialog is dismissed. showComment stays false and no data is
            // cached, so the next tap retries the fetch.
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                }
            }
        })
    }

    /**
     * Requests the page held in pageNumber and hands the returned list to the base class's
     * updateData.
     */
    private fun loadDataTask() {
        Api.getMyPubList(pageNumber, writingShowId, object : Cback<FriendCircleListEntity> {
            override fun onSuccess(data: FriendCircleListEntity) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    // The refresh and load indicators are stopped even when the response has no
                    // data.
                    data.data?.let { updateData(it) }
                }
            }
            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
    /**
     * Restarts from page 1 and resets the shared player, dropping its owner, so no old audio keeps
     * playing against reloaded rows.
     */
    override fun getRefreshData() {
        pageNumber = 1
        playingPosition = -1
        mp.reset()
        loadDataTask()
    }
    /**
     * Uses pageNumber unchanged; nothing here advances it.
     */
    override fun getLoadMoreData() {
        loadDataTask()
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
        }
    }

    override fun onDestroy() {
        // Releases the shared player before the base teardown. The lazy delegate builds one here
        // if playback never ran.
        mp.release()
        super.onDestroy()
    }

    /**
     * Asks for confirmation before deleting. Only a true answer sends the delete request, and a
     * successful delete reloads the list from page 1.
     */
    internal fun deleteWork(id: String) {
        CommonTipsDialog().apply {
            content = "确定要删除发布的作品吗?"
            resp = object : ResponseListener<Boolean> {
                override fun response(data: Boolean) {
                    if (data) {
                        showProgressDialog(false)
                        Api.deleteWork(id, object : Cback<BaseEntity> {
                            override fun onSuccess(data: BaseEntity) {
                                runOnUiThread {
                                    dialogCancel()
                                    pageNumber = 1
                                    getRefreshData()
                                }
                            }
                            override fun onErr(errCode: Int, errorDesc: String) {
                                runOnUiThread {
                                    dialogCancel()
                                    // A failed delete dismisses the progress dialog and shows the
                                    // error; the list is left as it is.
                                    showErrMsg(errCode, errorDesc)
                                }
                            }
                        })
                    }
                }
            }
        }.show(fragmentManager, "")
    }
}
