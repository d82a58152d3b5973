/*
 * Shows the user's collected books in a swipe-refresh ListView, one page per request to
 * Api.getCollectedBook, with the page chosen by the inherited pageNumber. Each row shows a cover
 * loaded by Glide and the bracketed title, opens BookDetailActivity on tap, and offers removal
 * through a confirm dialog. Removal calls Api.cancelCollection, and on success pageNumber is reset
 * to 1 and the list is reloaded. The same reload runs when the detail screen returns RESULT_OK for
 * request code 5. Network callbacks post back through activity?.runOnUiThread, so they do nothing
 * once the fragment has no activity.
 */
package com.dorvodex.arthour.fragments

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.CollectedBook
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.CollectedBookEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.view.SuperSwipeRefreshLayout

class CollectionCourseListFragment : BaseSwipeFragment<CollectedBook>() {

    override fun setContentView() {
        // initMyViews looks up the ListView from v, so this inflation must have run before it.
        v = inflater.inflate(R.layout.fragment_order_list_course, null, false)
        swipeLayout = v.findViewById<SuperSwipeRefreshLayout>(R.id.swipev)
    }


    // 初始化各种视图
    override fun initMyViews() {

        // The adapter shares dataLists with the base class, and activity!! throws if the fragment
        // is detached when views are initialised.
        adapter = object : CommonAdapter<CollectedBook>(activity!!, dataLists, R.layout.item_collected_book) {
            override fun convert(helper: ViewHolder, item: CollectedBook) {

                val itemView = helper.convertView

                // 加载封面
                Glide.with(context!!).load(item.bookImage)
                        .error(R.mipmap.error_long).into(itemView.findViewById<RoundedImageView>(R.id.cover_riv))


                // 加载书名
                itemView.findViewById<TextView>(R.id.zzz_tv).visibility = View.VISIBLE
                // Newlines are stripped after bracketing, so a bookName of "Art\nHour" is shown as
                // 《ArtHour》 on one line.
                itemView.findViewById<TextView>(R.id.zzz_tv).text = ("《" + item.bookName + "》").replace("\n", "")

                // 点击事件
                itemView.setOnClickListener {

                    // Request code 5 is the value onActivityResult checks before reloading, and
                    // bookId is sent as a string.
                    startActivityForResult(Intent(context, BookDetailActivity::class.java)
                            .putExtra("bookId", item.bookId.toString()), 5)
                }

                // 删除收藏
                itemView.findViewById<TextView>(R.id.del_iv).visibility = View.VISIBLE
                // Rows are reused, so the listener is set again on every bind and captures the
                // item currently shown.
                itemView.findViewById<TextView>(R.id.del_iv)
                        .setOnClickListener {
                            val dialogX = AlertDialog.Builder(activity!!).create()
                            dialogX.setTitle("确定要取消收藏吗!")
                            // Confirming does nothing when item.id is null, so no request is sent
                            // for a row without an id.
                            dialogX.setButton(AlertDialog.BUTTON_POSITIVE, "确定") { dialog, which ->
                                if (item.id != null) cancelCollected(item.id!!)
                            }
                            dialogX.setButton(AlertDialog.BUTTON_NEGATIVE, "取消") { _, _ ->
                            }
                            dialogX.show()
                        }


            }
        }
        v.findViewById<ListView>(R.id.listv).adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

        // Any other result is only passed on to super, with no reload.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            pageNumber = 1
            getRefreshData()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * 取消收藏
     */
    fun cancelCollected(collectedId: String) {

        // The progress dialog stays up until one of the two callbacks calls dialogCancel.
        showProgressDialog(true)
        Api.cancelCollection(collectedId, object : Cback<BaseEntity> {

            override fun onSuccess(data: BaseEntity) {
                activity?.runOnUiThread {
                    dialogCancel()
                    showMessage("收藏已取消")
                    // The reload starts again from the first page, not from the page last loaded.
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
     * 加载收藏的课程
     */
    private fun loadDataTask() {

        // Refresh and load-more both use this request, so the page returned depends only on
        // pageNumber at the moment of the call.
        Api.getCollectedBook(pageNumber, object : Cback<CollectedBookEntity> {
            override fun onSuccess(data: CollectedBookEntity) {


                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    updateData(data.data)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {

                    // A failed load only stops the refresh indicators and shows no error message.
                    stopRefreshAndLoad()

                }
            }
        })
    }

    override fun getRefreshData() = loadDataTask()
    override fun getLoadMoreData() = loadDataTask()

    override fun initArguments() {
    }

}
