/*
 * Shows a paged feed of posted works in a RecyclerView. Each row has the author, text and images,
 * a flower toggle, a delete button on the logged-in user's own posts, and a teacher comment that
 * folds out with a score, text, voice, images or video. getRefreshData and getLoadMoreData both
 * run loadDataTask, whose reply goes to updateData. Network callbacks switch to the UI thread,
 * change fields on items in dataLists and call notifyDataSetChanged, so bindData redraws rows from
 * that item state. All rows share one lazily built MediaPlayer; playingPosition and each item's
 * playing flag record which row's voice comment it holds.
 */
package com.dorvodex.arthour.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.Drawable
import android.media.MediaPlayer
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.AddNewWorkActivity
import com.dorvodex.arthour.activity.ImagePagerActivity
import com.dorvodex.arthour.activity.VideoPlayer2Activity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseSwipeRecyclerFragment
import com.dorvodex.arthour.bean.beans.FriendCircleList
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.FriendCircleListEntity
import com.dorvodex.arthour.bean.entity.StrEntity
import com.dorvodex.arthour.bean.entity.TeacherCommentEntity
import com.dorvodex.arthour.dialog.CommonTipsDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.MyClickListener
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.view.RoundedImageView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FriendFragment : BaseSwipeRecyclerFragment<FriendCircleList>() {
    /**
     * Guard shared by flower taps and list loading. It is set by the tap handler before addZan or
     * cancelZan and by loadDataTask, and their callbacks clear it, so a flower tap is ignored
     * while any of those requests is pending.
     */
    var block = false
    /**
     * Index in dataLists of the row whose voice comment is loaded in mp, or -1 when none. play
     * compares it with the tapped row to choose between resuming and loading a new clip.
     */
    var playingPosition = -1
    /**
     * Set when an image pager is opened so that onPause leaves the audio running; onResume clears
     * it again.
     */
    var isViewDetail = false
    companion object{
        /**
         * Lives in the companion object, so it is shared by all instances. When it is set, the
         * next onResume reloads page one, and it is cleared as soon as that reload starts.
         */
        var needRefresh = false
    }

    override fun setContentView() {
        // Inflated with a null parent; v and swipeLayout are fields inherited from
        // BaseSwipeRecyclerFragment.
        v = inflater.inflate(R.layout.fragment_friend, null, false)
        swipeLayout = v.findViewById(R.id.swipev)
    }

    override fun onResume() {
        super.onResume()
        isViewDetail = false
        // The deferred reload runs once per set, because the flag is reset right after
        // getRefreshData starts its request.
        if(needRefresh){
            getRefreshData() //如果需要刷新
            needRefresh = false
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request code 1 is the one the publish button passes to startActivityForResult, so only a
        // successful return from AddNewWorkActivity reloads the list.
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            getRefreshData()
            //发布成功 刷新数据
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun initArguments() {

    }

    override fun initMyViews() {
        // The title bar's right button becomes the publish entry, and the back button is hidden.
        v.findViewById<TextView>(R.id.right_btn).visibility = View.VISIBLE
        v.findViewById<TextView>(R.id.right_btn).setOnClickListener(clickListener)
        v.findViewById<TextView>(R.id.right_btn).text = "发布"
        v.findViewById<ImageButton>(R.id.back_btn).visibility = View.GONE
        v.findViewById<TextView>(R.id.title_tv).text = "学友圈"
        // A one-column grid lays the feed out as a vertical list.
        v.findViewById<RecyclerView>(R.id.recycler_v).layoutManager = GridLayoutManager(context, 1)
        // bindData rebuilds every view of a row from the bean each time it is bound and sets both
        // the shown and the hidden side of most choices, because RecyclerView reuses row views and
        // they keep whatever state an earlier item left on them.
        adapter = object : BaseRecyclerAdapter<FriendCircleList>(activity!!, R.layout.item_fragment_friend, dataLists){
            override fun bindData(holder: SuperHolder, position: Int, bean: FriendCircleList?) {
                if (bean == null) return
                val convertView = holder.convertView
                bean.apply {
                    convertView.findViewById<TextView>(R.id.grade_tv).text = CommonUtils.gradeTransfer2Chinese(authorGrade)
                    // Glide shows the default portrait when the author portrait cannot be loaded.
                    Glide.with(activity!!).load(authorPortrait).error(R.mipmap.portrait_df).into(convertView.findViewById<RoundedImageView>(R.id.portrait_riv))
                    // The name is shown alone or as name-school; for example, authorName A and
                    // schoolName B give "A-B".
                    if (schoolName == null) {
                        convertView.findViewById<TextView>(R.id.fname_tv).text = authorName
                    } else {
                        convertView.findViewById<TextView>(R.id.fname_tv).text = authorName + "-" + schoolName
                    }
                    convertView.findViewById<TextView>(R.id.fcontent_tv).text = brief
                    // A null flower count shows as 0.
                    convertView.findViewById<TextView>(R.id.flower_tv).text = (flowerCount ?: 0).toString()
                    // A non-null collectionId marks the post as already given a flower by the
                    // current user, and its value is what cancelZan sends to undo it.
                    if(collectionId != null) {
                        //已点赞
                        Glide.with(activity!!).load(R.mipmap.flower).into(convertView.findViewById<ImageView>(R.id.collect_iv))
                    } else {
                        Glide.with(activity!!).load(R.mipmap.flower0).into(convertView.findViewById<ImageView>(R.id.collect_iv))
                    }
                    // A missing createDate is replaced by the fixed value 10000L, so
                    // getTimeTillNow always receives a Long.
                    convertView.findViewById<TextView>(R.id.tillnow_tv).text = CommonUtils.getTimeTillNow(if(createDate != null)createDate!! else 10000L)
                    // Login is checked first, then block rejects the tap while a flower request or
                    // page load is pending. Having a collectionId chooses cancel; otherwise add is
                    // sent only when the post has an id.
                    convertView.findViewById<LinearLayout>(R.id.collect_layout).setOnClickListener {
                        if(CommonUtils.checkLogin(activity!!)) {
                            if(block)return@setOnClickListener
                            block = true
                            if (collectionId != null) {
                                //已点赞
                                cancelZan(collectionId!!, position)
                            } else if (id != null) {
                                addZan(id!!, position)
                            }
                        }
                    }
                    // The delete button is shown only when the post's userId equals the logged-in
                    // user's id.
                    if(userId == MyApplication.loginUser?.id) {
                        convertView.findViewById<TextView>(R.id.delete_btn).visibility = View.VISIBLE
                    }else {
                        convertView.findViewById<TextView>(R.id.delete_btn).visibility = View.GONE
                    }

                    // The listener is cleared when there is no id, so a reused view does not keep
                    // the delete action of an earlier post.
                    if (id != null) {
                        convertView.findViewById<TextView>(R.id.delete_btn).setOnClickListener { view ->
                            deleteWork(id!!)
                        }
                    } else
                    {
                        convertView.findViewById<TextView>(R.id.delete_btn).setOnClickListener(null)
                    }

                    // Two or more images go into a three-column inner grid, and exactly one goes
                    // into the single large image view.
                    writingImages?.let { writingImages ->
                        if (writingImages.size > 1) {
                            convertView.findViewById<View>(R.id.singlepic_riv).visibility = View.GONE
                            convertView.findViewById<View>(R.id.listv).visibility = View.VISIBLE
                            convertView.findViewById<RecyclerView>(R.id.listv).layoutManager = GridLayoutManager(activity, 3)
                            // A new inner adapter is built over this post's image list on every
                            // bind.
                            convertView.findViewById<RecyclerView>(R.id.listv).adapter = object: BaseRecyclerAdapter<String>(activity!!, R.layout.item_friend_circle_inner, writingImages){
                                override fun bindData(helper: SuperHolder, position: Int, item: String?) {
                                    item?.apply {
                                        Glide.with(activity!!).load(item).error(R.mipmap.error_short).into(helper.convertView.findViewById<RoundedImageView>(R.id.item_riv))
                                    }
                                    // A tap opens the pager at the tapped image. It passes the
                                    // whole list, the author's id and the post itself with method
                                    // "work", and isViewDetail keeps voice playback going through
                                    // onPause.
                                    helper.convertView.setOnClickListener {
                                        isViewDetail = true
                                        val intent = Intent(this@FriendFragment.context, ImagePagerActivity::class.java)
                                        intent.putExtra("image_urls", writingImages)
                                        intent.putExtra("image_index", position)
                                        intent.putExtra("User_ID", userId)
                                        intent.putExtra("circles", bean);
                                        intent.putExtra("method", "work");
                                        activity?.startActivity(intent)
                                    }
                                }

                            }
                        } else if (writingImages.size == 1) {
                            // With exactly one image, the single view is shown, the inner grid is
                            // hidden, and writingImages[0] is loaded.
                            convertView.findViewById<View>(R.id.singlepic_riv).visibility = View.VISIBLE
                            convertView.findViewById<View>(R.id.listv).visibility = View.GONE

                            Glide.with(activity!!).load(writingImages[0]).error(R.mipmap.error_short).into(convertView.findViewById<RoundedImageView>(R.id.singlepic_riv))
                            // This is the same pager launch as the grid's, always starting at
                            // index 0.
                            convertView.findViewById<View>(R.id.singlepic_riv).setOnClickListener {
                                isViewDetail = true
                                val intent = Intent(this@FriendFragment.context, ImagePagerActivity::class.java)
                                intent.putExtra("image_urls", writingImages)
                                intent.putExtra("image_index", 0)
                                intent.putExtra("User_ID", userId)
                                intent.putExtra("circles", bean);
                                intent.putExtra("method", "work");
                                activity?.startActivity(intent)
                            }
                        }
                    }
                    //如果没有评论 隐藏评论部分
                    if (commentId.isNullOrEmpty()) {
                        // With no commentId, both the show button and the comment section are
                        // hidden, so the row has no comment part at all.
                        convertView.findViewById<FrameLayout>(R.id.show_btn).visibility = View.GONE;
                        convertView.findViewById<LinearLayout>(R.id.comment_layout).visibility = View.GONE;
                    } else {
                        convertView.findViewById<FrameLayout>(R.id.show_btn).visibility = View.VISIBLE;
                        // The button cycles through three states kept on the bean. With no comment
                        // loaded, it fetches one through getCommentById, which then opens it. If
                        // the comment is loaded but folded, it opens it and rebinds. If it is
                        // open, it folds it by hiding this row's views directly.
                        convertView.findViewById<FrameLayout>(R.id.show_btn).setOnClickListener { view ->
                            //未展开
                            if (!showComment && commentData == null) {
                                getCommentById(commentId!!, position, id!!)
                            } else if (!showComment && commentData != null) {
                                //展开
                                showComment = true
                                // Rebinding lets the block further down fill in and show the
                                // comment views for this item.
                                notifyDataSetChanged();
                            } else if (showComment) {
                                //折叠
                                showComment = false
                                // Folding touches only this row's views instead of rebinding; a
                                // later bind hides the section too, since showComment is now
                                // false.
                                convertView.findViewById<LinearLayout>(R.id.comment_layout).setVisibility(View.GONE)
                                convertView.findViewById<TextView>(R.id.fold_tv).setBackground(blueBg)
                            }
                        }
                        //如果上一次已展开 显示comment内
                        if (showComment && commentData != null) {
                            showComment = true
                            //显示评分
                            commentData?.apply {
                                if (this.score != null) {
                                    convertView.findViewById<LinearLayout>(R.id.score_layout).visibility = View.VISIBLE
                                    val score = this.score!!
                                    // The score is rounded to whole stars; for example, 3.5 rounds
                                    // to 4 and lights score0 to score3. The label shows the
                                    // rounded value, not the raw score.
                                    val stars = Math.round(score.toDouble()).toInt()
                                    val scores: Array<ImageView> = arrayOf(convertView.findViewById(R.id.score0),
                                        convertView.findViewById(R.id.score1),
                                        convertView.findViewById(R.id.score2),
                                        convertView.findViewById(R.id.score3),
                                        convertView.findViewById(R.id.score4))
                                    // All five stars are set on every bind, so a reused row never
                                    // keeps stars from an earlier score.
                                    for (i in 0..4) {
                                        val rs: Int = if (i < stars) R.mipmap.dialog_m10 else R.mipmap.dialog_m0
                                        scores[i].setImageResource(rs)
                                    }
                                    convertView.findViewById<TextView>(R.id.score_tv).text = "作业评分：$stars" + "分"
                                } else {
                                    // INVISIBLE rather than GONE keeps the space the score row
                                    // takes up.
                                    convertView.findViewById<LinearLayout>(R.id.score_layout).visibility = View.INVISIBLE
                                }

                                //评语
                                if (this.comments != null) convertView.findViewById<TextView>(R.id.comment_tv).visibility = View.VISIBLE else convertView.findViewById<TextView>(R.id.comment_tv).visibility =
                                    View.GONE
                                convertView.findViewById<TextView>(R.id.comment_tv).text = this.comments

                                //语音批注
                                //评语存在  判断是否发布了视频
                                if (this.commentVideo == null) { //未发布
                                // With no video, the comment shows the voice button, its duration
                                // label and any comment images instead.
                                convertView.findViewById<FrameLayout>(R.id.videoF).visibility = View.GONE

                                // length is the voice clip duration in milliseconds, set by
                                // prepare once the player has loaded the file. Formatting it as a
                                // Date with mm:ss shows 75000 ms as 01:15.
                                convertView.findViewById<TextView>(R.id.audio_length).text = sdf.format(Date(this.length))


                                    // The speaker shows only if there is a voice comment. Its icon
                                    // is the playing one only when this row both owns the player
                                    // and is flagged playing.
                                    if (bean.commentData?.voiceComments != null) {
                                        //存在 显示喇叭
                                        convertView.findViewById<LinearLayout>(R.id.audio_layout).visibility = View.VISIBLE
                                        // The URL is read from the bean again at tap time, not
                                        // captured during bind.
                                        convertView.findViewById<LinearLayout>(R.id.audio_layout).setOnClickListener {
                                            if (bean.commentData?.voiceComments != null) {
                                                val url: String = bean.commentData!!.voiceComments!!
                                                // play decides whether to pause, resume or load a
                                                // new clip from this row's flags and
                                                // playingPosition.
                                                play(url, position)
                                            }
                                        }
                                        var rs = if (position == playingPosition && bean.playing) R.mipmap.audio_playing else R.mipmap.audio_stop
                                        Glide.with(activity!!).load(rs).into(convertView.findViewById<ImageView>(R.id.audio_status))
                                    } else {
                                        convertView.findViewById<LinearLayout>(R.id.audio_layout).visibility = View.GONE
                                    }

                                    //发布了文字评语  评论插图
                                    val size: Int = if (bean.commentData?.commentImages != null) bean.commentData!!.commentImages!!.size else 0
                                    if (size > 0)
                                    {
                                        var commentImages: ArrayList<String> = bean.commentData!!.commentImages!!;
                                        if (commentImages.size == 1) {
                                            convertView.findViewById<RecyclerView>(R.id.teacher_listv).visibility = View.GONE
                                            convertView.findViewById<RoundedImageView>(R.id.teacher_singlepic_riv).visibility = View.VISIBLE
                                            Glide.with(activity!!).load(commentImages.get(0)).into(convertView.findViewById<RoundedImageView>(R.id.teacher_singlepic_riv))
                                            convertView.findViewById<View>(R.id.teacher_singlepic_riv).setOnClickListener { view -> viewPics(commentImages, 0, bean.userId) }
                                        } else {
                                            convertView.findViewById<RecyclerView>(R.id.teacher_listv).visibility = View.VISIBLE
                                            convertView.findViewById<RoundedImageView>(R.id.teacher_singlepic_riv).visibility = View.GONE
                                            convertView.findViewById<RecyclerView>(R.id.teacher_listv).layoutManager = GridLayoutManager(activity, 3)
                                            convertView.findViewById<RecyclerView>(R.id.teacher_listv).adapter = object: BaseRecyclerAdapter<String>(activity!!, R.layout.item_friend_circle_inner, commentImages){
                                                override fun bindData(holder: SuperHolder, imageIndex: Int, url: String?) {
                                                    Glide.with(activity!!).load(url).into(holder.convertView.findViewById<RoundedImageView>(R.id.item_riv))
                                                    holder.convertView.setOnClickListener { view ->
                                                        viewPics(commentImages, imageIndex, bean.userId)
                                                    }
                                                }

                                            }
                                        }
                                    } else { //否则 没有内容
                                    // With no comment images, both teacher image views are hidden.
                                    convertView.findViewById<RecyclerView>(R.id.teacher_listv).visibility = View.GONE
                                    convertView.findViewById<RoundedImageView>(R.id.teacher_singlepic_riv).visibility = View.GONE
                                }
                                } else { //发布了 显示视频封面
                                // A video comment replaces the voice part and shows the video
                                // cover instead.
                                convertView.findViewById<FrameLayout>(R.id.videoF).visibility = View.VISIBLE
                                convertView.findViewById<LinearLayout>(R.id.audio_layout).visibility = View.GONE

                                Glide.with(activity!!).load(bean.commentData!!.videoImg ?: "").into(convertView.findViewById<RoundedImageView>(R.id.imVideo))
                                // Tapping the cover opens the player with the video URL, or with
                                // an empty string when it is null.
                                convertView.findViewById<FrameLayout>(R.id.videoF).setOnClickListener {
                                    startActivity(Intent(this@FriendFragment.context, VideoPlayer2Activity::class.java).putExtra("url", bean.commentData!!.commentVideo ?: "").putExtra("name", "详情"))
                                }
                                }
                            }

                            //老师信息部分
                            convertView.findViewById<LinearLayout>(R.id.comment_layout).visibility = View.VISIBLE
                            // Teacher portrait, name and time are filled in for every open
                            // comment, whatever its type; a null createDate is passed to
                            // getTimeTillNow as 0.
                            Glide.with(activity!!).load(bean.commentData?.teacherPortrait).into(convertView.findViewById<RoundedImageView>(R.id.teacher_riv))
                            convertView.findViewById<TextView>(R.id.teacher_name_tv).text = bean.commentData?.teacherName
                            convertView.findViewById<TextView>(R.id.teacher_date_tv).text = CommonUtils.getTimeTillNow(bean.commentData?.createDate ?: 0L)

                        } else {
                            // When the comment is folded or not yet loaded, the section stays
                            // hidden and only the show button is visible.
                            convertView.findViewById<LinearLayout>(R.id.comment_layout).visibility = View.GONE
                        }

                        // The button background marks the state: orange when open and blue when
                        // folded, matching what the fold branch of the listener sets.
                        if (showComment) {
                            convertView.findViewById<TextView>(R.id.fold_tv).setBackground(orangeBg)
                        } else {
                            convertView.findViewById<TextView>(R.id.fold_tv).setBackground(blueBg)
                        }
                    }


                }

            }
        }
        v.findViewById<RecyclerView>(R.id.recycler_v).adapter = adapter
    }

    /**
     * Opens the image pager for teacher comment images. The method "view" and the missing post
     * extra set it apart from the post-image launches in bindData, and isViewDetail keeps audio
     * going while the pager covers this fragment.
     */
    fun viewPics(imgs: ArrayList<String>, position: Int, userId: String?) {
        isViewDetail = true
        val intent = Intent(context, ImagePagerActivity::class.java)
        intent.putExtra("image_urls", imgs)
        intent.putExtra("image_index", position)
        intent.putExtra("User_ID", userId)
        intent.putExtra("method", "view")
        activity?.startActivity(intent)
    }

    //获取评语
    fun getCommentById(commentId: String, position: Int, showId: String) {
        // A comment is fetched only on its first open. After that, commentData keeps it on the
        // item, so the show button toggles without another request.
        showProgressDialog(true)
        Api.getCommentById(commentId, showId, object : Cback<TeacherCommentEntity> {
            override fun onSuccess(data: TeacherCommentEntity) {
                activity?.runOnUiThread {
                    dialogCancel()
                    // The row is found again by its id, as a refresh before this returns may have
                    // moved it or dropped it from the list; a dropped row takes no comment.
                    val position = dataLists.indexOfFirst { it.id == showId }
                    if (position < 0) return@runOnUiThread
                    // The reply is stored on the item so that bindData can draw the comment from
                    // it on every later bind.
                    dataLists[position].commentData = data.data
                    // Setting showComment here means one tap both loads the comment and opens it.
                    dataLists[position].showComment = true
                    adapter?.notifyDataSetChanged()

                    // A voice comment is loaded into the shared player at once so prepare can read
                    // its duration for the label. This also stops whatever voice another row was
                    // playing.
                    if(data.data!!.voiceComments != null){
                        prepare(data.data!!.voiceComments!!, position)
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    // On error only the dialog closes. The row stays folded with no commentData,
                    // so the next tap fetches again.
                    dialogCancel()
                }
            }
        })
    }

    fun deleteWork(id: String) {
        // Asks for confirmation first. Only a true answer sends the delete, and success reloads
        // from page one instead of removing the row locally.
        val dialog = CommonTipsDialog()
        dialog.content = "确定要删除发布的作品吗?"
        dialog.resp = object : ResponseListener<Boolean> {
            override fun response(data: Boolean) {
                if (data) {
                    showProgressDialog(false)
                    Api.deleteWork(id, object : Cback<BaseEntity> {
                        override fun onSuccess(data: BaseEntity) {
                            activity?.runOnUiThread {
                                dialogCancel()
                                getRefreshData()
                            }
                        }

                        override fun onErr(errCode: Int, errorDesc: String) {
                            activity?.runOnUiThread {
                                dialogCancel()
                                showErrMsg(errCode, errorDesc)
                            }
                        }
                    })
                }
            }
        }
        dialog.show(activity?.fragmentManager, "")
    }

    fun addZan(id: String, position: Int) {
        // The request runs under the progress dialog. The block flag raised by the tap handler is
        // cleared on both outcomes, so later taps work again.
        showProgressDialog(true)
        Api.addZan(id, object : Cback<StrEntity> {
            override fun onSuccess(data: StrEntity) {
                activity?.runOnUiThread {
                    block = false
                    dialogCancel()
                    // Found again by id, as a refresh since the tap may have moved or dropped it.
                    val position = dataLists.indexOfFirst { it.id == id }
                    if (position < 0) return@runOnUiThread

                    // The count is raised locally instead of reloading: null becomes 1 and 4
                    // becomes 5. The returned string is stored as collectionId, so the row shows a
                    // given flower and the next tap cancels it.
                    dataLists[position].flowerCount = (if(dataLists[position].flowerCount == null) 0 else dataLists[position].flowerCount!!) + 1
                    dataLists[position].collectionId = data.data
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    block = false
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    fun cancelZan(collectionId: String, position: Int) {
        showProgressDialog(true)
        Api.cancelZan(collectionId, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                activity?.runOnUiThread {
                    block = false
                    dialogCancel()
                    // Found again by its flower, as a refresh since the tap may have moved or
                    // dropped it.
                    val position = dataLists.indexOfFirst { it.collectionId == collectionId }
                    if (position < 0) return@runOnUiThread

                    // This mirrors addZan. A null count is treated as 1 so it ends at 0, 5 becomes
                    // 4, and clearing collectionId makes the next tap add a flower again.
                    dataLists[position].flowerCount = (if(dataLists[position].flowerCount == null) 1 else dataLists[position].flowerCount!!) - 1
                    dataLists[position].collectionId = null
                    adapter?.notifyDataSetChanged()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    block = false
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    private fun loadDataTask() {
        // block stays up for the whole request, so flower taps are ignored while a page loads.
        block = true
        // pageNumber is not advanced here: getRefreshData sets it to 1 and load-more sends
        // whatever value it holds. stopRefreshAndLoad ends the loading indicator on either
        // outcome.
        Api.getPubList(pageNumber, object : Cback<FriendCircleListEntity> {
            override fun onSuccess(data: FriendCircleListEntity) {
                activity?.runOnUiThread {
                    block = false
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    block = false
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    override  fun getRefreshData() {
        // A refresh starts over at page one and clears playingPosition, because the row indexes it
        // pointed at will change. It also resets the player, building it here on first use.
        pageNumber = 1
        playingPosition = -1
        mp.reset()
        loadDataTask()
    }

    override  fun getLoadMoreData() {
        // Load-more shares loadDataTask with refresh and sends the current pageNumber unchanged.
        loadDataTask()
    }

    private val clickListener: View.OnClickListener = object : MyClickListener() {
        override fun onClick(v: View?) {
            // MyClickListener's isDoubleClick drops a repeated tap. The publish screen is opened
            // for a result with request code 1, which onActivityResult checks.
            if (isDoubleClick) return
            when (v?.id) {
                R.id.right_btn -> if (CommonUtils.checkLogin(activity!!)) {
                    startActivityForResult(Intent(activity, AddNewWorkActivity::class.java), 1);
                }
            }
        }
    }


    val sdf : SimpleDateFormat by lazy {
        // Formats the voice clip length as minutes and seconds for the duration label.
        SimpleDateFormat("mm:ss", Locale.CHINA)
    }

    val orangeBg : Drawable? by lazy {
        // These are the show button backgrounds, loaded once from the application context on first
        // use.
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.orange2_radius)
    }

    val blueBg : Drawable? by lazy {
        ContextCompat.getDrawable(MyApplication.appContext, R.drawable.radius_blue)
    }

    private val mp : MediaPlayer by lazy {
        val player = MediaPlayer()
        // When a clip ends, the playing row's flag and playingPosition are cleared and the list is
        // redrawn, so the icon returns to stop.
        player.setOnCompletionListener {
            if (playingPosition >= 0 && playingPosition <= dataLists.size) {
                dataLists.get(playingPosition).playing = false
                playingPosition = -1
                adapter?.notifyDataSetChanged()
            }
        }
        player
    }

    fun play(url: String, position: Int) {
        // There are three cases. If this row is playing, it pauses. If it owns the player but is
        // paused, it resumes without reloading. Otherwise the old row is marked stopped, url is
        // reset and loaded, and the new owner is recorded and started only once the clip is
        // prepared.
        if (dataLists.get(position).playing) {
            mp.pause()
            dataLists.get(position).playing = false
        } else if (position == playingPosition) {
            mp.start()
            dataLists.get(position).playing = true
        } else { //另一条语音播放
            if (playingPosition >= 0 && playingPosition <= dataLists.size) {
                dataLists.get(playingPosition).playing = false
            }
            mp.reset()
            mp.setDataSource(url)
            mp.prepareAsync()
            // The listener is set after prepareAsync. Both this method and prepare replace it, so
            // the latest caller decides what happens when loading ends.
            mp.setOnPreparedListener {
                playingPosition = position
                dataLists.get(position).playing = true
                mp.start()
                adapter?.notifyDataSetChanged()
            }
        }
        // This redraw updates icons at once for pause and resume; for a new clip the prepared
        // listener redraws again when playback starts.
        adapter?.notifyDataSetChanged()
    }

    /**
     * Loads the clip only to read its duration into commentData.length for the mm:ss label. It
     * resets the shared player, so the row that was playing is marked stopped and playingPosition
     * goes back to -1; the next tap on either row goes through play()'s reset-and-load branch.
     */
    private fun prepare(url: String, position: Int) {
        if (playingPosition >= 0 && playingPosition < dataLists.size) dataLists.get(playingPosition).playing = false
        playingPosition = -1
        mp.reset()
        mp.setDataSource(url)
        mp.prepareAsync()
        mp.setOnPreparedListener {
            // position is the index passed at call time; the duration in milliseconds feeds the
            // mm:ss label in bindData.
            if(dataLists.get(position).commentData != null)dataLists.get(position).commentData!!.length = mp.duration.toLong()
            adapter?.notifyDataSetChanged()
        }
    }

    override fun onPause() {
        // Playback pauses when the user leaves the fragment, except while an image pager opened
        // from this feed is in front.
        if(!isViewDetail) {
            mp.pause()
        }
        super.onPause()
    }


}
