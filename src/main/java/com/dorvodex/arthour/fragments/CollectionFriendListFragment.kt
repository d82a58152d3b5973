/*
 * Shows the user's collected works in a two-column grid inside a swipe-refresh RecyclerView,
 * fetched page by page with Api.getMyCollectionWork. Each cell shows the author name, the grade
 * converted by CommonUtils.gradeTransfer2Chinese, the first work image as cover, and the author
 * portrait. Tapping the cover opens ImagePagerActivity at index 0 with all image URLs and the item
 * itself. The delete button asks for confirmation and then calls Api.cancelZan with the item's
 * collectionId. On success, pageNumber is reset to 1 and the grid is reloaded. Callbacks return to
 * the UI thread, and errors from both requests are shown through showErrMsg.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import android.os.Parcelable
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.ImagePagerActivity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseSwipeRecyclerFragment
import com.dorvodex.arthour.bean.beans.FriendCircleList
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.FriendCircleListEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout
import java.io.Serializable

class CollectionFriendListFragment : BaseSwipeRecyclerFragment<FriendCircleList>() {

    override fun setContentView() {
        v = inflater.inflate(R.layout.fragment_collection_friend, null, false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }

    override fun initMyViews() {

        adapter = object : BaseRecyclerAdapter<FriendCircleList>(activity!!, R.layout.item_collected_work, dataLists) {

            // bean is nullable here, so every field read below goes through a safe call or a null
            // check.
            override fun bindData(holder: SuperHolder, position: Int, bean: FriendCircleList?) {

                val itemView = holder.convertView

                // 笔名
                itemView.findViewById<TextView>(R.id.name_tv).text = bean?.authorName

                // 段位
                if (bean?.authorGrade != null) itemView.findViewById<TextView>(R.id.grade_tv).text = CommonUtils.gradeTransfer2Chinese(bean.authorGrade!!)

                // 封面
                if (bean?.writingImages?.isNotEmpty() == true) Glide.with(activity!!).load(bean.writingImages!![0])
                        .error(R.mipmap.error_short).into(itemView.findViewById<RoundedImageView>(R.id.cover_iv))

                // 头像
                if (!bean?.authorPortrait.isNullOrEmpty()) Glide.with(activity!!).load(bean?.authorPortrait).into(itemView.findViewById<RoundedImageView>(R.id.portrait_riv))

                // The cover click uses this list as it was when the cell was bound, and does
                // nothing if it was null.
                val imageList = bean?.writingImages


                // 进入大图
                itemView.findViewById<RoundedImageView>(R.id.cover_iv).setOnClickListener {
                    if (imageList != null) {
                        val intent = Intent(getActivity(), ImagePagerActivity::class.java)
                        // The casts throw unless the list is Serializable and bean is Parcelable.
                        // bean is non-null here because imageList was read from it.
                        intent.putExtra("image_urls", imageList as Serializable)
                        intent.putExtra("image_index", 0)
                        intent.putExtra("circles", bean as Parcelable)
                        intent.putExtra("method", "work")
                        activity?.startActivity(intent)
                    }
                }

                // 取消赞
                itemView.findViewById<TextView>(R.id.del_iv)
                        .setOnClickListener {

                            // Without a collection id, no dialog is shown at all.
                            // cancel_writing takes the flower's collectionId, as FriendFragment and ImagePagerActivity send.
                            if (bean?.collectionId != null) {

                                val dialogX = AlertDialog.Builder(activity!!).create()
                                dialogX.setTitle("确定取消收藏吗?")
                                // bean.collectionId is read again when the button is pressed,
                                // after the null check above has passed.
                                dialogX.setButton(AlertDialog.BUTTON_POSITIVE, "确定") { dialog, which ->
                                    cancelZan(bean.collectionId!!)
                                }
                                dialogX.setButton(AlertDialog.BUTTON_NEGATIVE, "取消") { _, _ ->
                                }
                                dialogX.show()
                            }
                        }

            }


        }

        // The span count of 2 gives the two-column grid.
        v.findViewById<RecyclerView>(R.id.listv).layoutManager = GridLayoutManager(activity!!, 2)
        v.findViewById<RecyclerView>(R.id.listv).adapter = adapter
    }

    /**
     * 取消点赞
     *
     */
    fun cancelZan(logId: String) {

        // The progress dialog is closed by either callback.
        showProgressDialog(true)
        Api.cancelZan(logId, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {

                activity?.runOnUiThread {
                    dialogCancel()
                    // Unlike the course list, no confirmation message is shown, and the grid
                    // simply reloads from page 1.
                    pageNumber = 1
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

    /**
     * 加载收藏的作品
     */
    private fun loadDataTask() {

        Api.getMyCollectionWork(pageNumber, object : Cback<FriendCircleListEntity> {
            override fun onSuccess(data: FriendCircleListEntity) {


                activity?.runOnUiThread {
                    // Here the data is updated before the refresh indicators stop, the reverse of
                    // the order used in the course list.
                    updateData(data.data)
                    stopRefreshAndLoad()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {

                    // A failed load both stops the indicators and reports the error to the user.
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * Both refresh and load-more use one loader, and the page fetched is set only by pageNumber.
     */
    override fun getRefreshData() = loadDataTask()
    override fun getLoadMoreData() = loadDataTask()

    /**
     * No fragment arguments are read, so this fragment's behaviour does not depend on how it was
     * created.
     */
    override fun initArguments() {
    }
}
