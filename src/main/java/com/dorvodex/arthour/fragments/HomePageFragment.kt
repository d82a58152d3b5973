/*
 * Runs the app's home screen: a header with the signed-in user's portrait, greeting and flower
 * count, a banner view, a two-column grid of up to six quality books and one progress card that
 * routes to a book or study screen. The overridden base hooks set it up: setContentView inflates
 * the layout into v, initMyViews wires the click handlers, builds the grid adapter and ADView, and
 * starts the user-info and trial-data requests, and getRefreshData reloads the home payload.
 * Network results arrive through Cback callbacks, which post view changes with
 * activity?.runOnUiThread and write shared state into MyApplication and SPUtils. Because adView
 * and mAdapter are lateinit, the lifecycle methods and the refresh must not run before
 * initMyViews. The card taps go through jump, which fetches a book's detail before it picks the
 * study menu to open.
 */
package com.dorvodex.arthour.fragments

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.LinearLayoutCompat
import androidx.recyclerview.widget.GridLayoutManager
import cn.jpush.android.api.JPushInterface
import com.baidu.mobstat.StatService
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.BookDetailActivity
import com.dorvodex.arthour.activity.HanziSearchActivity
import com.dorvodex.arthour.activity.IntroActivity
import com.dorvodex.arthour.activity.InviteActivity
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.activity.MessageCenterActivity
import com.dorvodex.arthour.activity.QualityBookActivity
import com.dorvodex.arthour.activity.StudyMenuActivity
import com.dorvodex.arthour.activity.StudyMenuSpecialActivity
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseSwipeFragment
import com.dorvodex.arthour.bean.beans.BookDetailBean
import com.dorvodex.arthour.bean.beans.BookWithGradeOut
import com.dorvodex.arthour.bean.beans.BoughtBook
import com.dorvodex.arthour.bean.beans.QualityBookBean
import com.dorvodex.arthour.bean.entity.BookDetailEntity
import com.dorvodex.arthour.bean.entity.HomePageEntity
import com.dorvodex.arthour.bean.entity.LoginUserEntity
import com.dorvodex.arthour.bean.entity.NoticeListEntity
import com.dorvodex.arthour.bean.entity.UserTryDataEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.MyClickListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.view.ADView
import com.dorvodex.arthour.view.NestedRecyclerView
import com.dorvodex.arthour.view.RoundedImageView
import java.util.Date

class HomePageFragment : BaseSwipeFragment<String>() {

    /**
     * Assigned in initMyViews; onPause, onResume and onDestroy all call into it, so any of them
     * running first would throw on the uninitialized lateinit property.
     */
    private lateinit var adView: ADView
    private lateinit var mAdapter: BaseRecyclerAdapter<QualityBookBean>
    /**
     * The adapter is handed this same list, so loadDataTask clears and refills it in place and
     * then calls notifyDataSetChanged rather than building a new adapter.
     */
    private val datas: ArrayList<QualityBookBean> = ArrayList()
    /**
     * One handler is shared by the header and card views; each view id is matched below and ids
     * not listed do nothing. The search, help and share branches first call CommonUtils.checkLogin
     * and act only when it returns true.
     */
    private val clickListener = object: MyClickListener() {
        override fun onClick(v: View?) {
            // Taps that the inherited isDoubleClick flags are dropped before any navigation.
            if (isDoubleClick) {
                return
            }
            when (v?.id) {
                // The cast to MainActivity throws ClassCastException if the fragment is hosted by
                // any other activity; the work_layout branch and the default progress card rely on
                // the same host.
                R.id.info_layout -> (activity as MainActivity).response(4)
                R.id.search_layout -> if (CommonUtils.checkLogin(activity!!)) {
                    startActivity(Intent(activity, HanziSearchActivity::class.java))
                }
                R.id.msg_iv -> startActivity(Intent(activity, MessageCenterActivity::class.java))
                R.id.help_iv -> if (CommonUtils.checkLogin(activity!!)) {
                    CommonUtils.chatKEFU(activity!!)
                }
                R.id.work_layout -> (activity as MainActivity).response(4)
                R.id.share_btn -> if (CommonUtils.checkLogin(activity!!)) {
                    startActivity(Intent(activity, InviteActivity::class.java))
                }
            }
        }
    }
    var canJump: Boolean = true

    override fun onPause() {
        adView.pause()
        super.onPause()
    }
    /**
     * Redraws the header from the values cached on MyApplication, so data that getUserInfo fetched
     * earlier shows again when the user returns to this screen.
     */
    override fun onResume() {
        super.onResume()
        adView.resume()
        val loginUser = MyApplication.loginUser
        if (loginUser != null) {
            MyApplication.loginUser = loginUser
            activity?.runOnUiThread {
                Glide.with(activity!!).load(loginUser.userPortrait).into(v.findViewById<RoundedImageView>(R.id.portrait_riv))
                v.findViewById<TextView>(R.id.name_tv).text = "Hi," + loginUser.nickName + "同学"
            }
        }
        val userDetail = MyApplication.userDetail
        if (userDetail != null) {
            // A null flower count is shown as 0.
            v.findViewById<TextView>(R.id.flower_tv).text = (userDetail.flower ?: 0).toString()
        }
        // Called on every resume, so the tip dot is checked again against the stored "mLast" value
        // each time the screen comes back.
        getMsg()
    }
    override fun onDestroy() {
        adView.destroy()
        super.onDestroy()
    }
    override fun setContentView() {
        // Every findViewById in this class reads from this v, so it must be set before initMyViews
        // or any callback runs.
        v = inflater.inflate(R.layout.fragment_home_page, null, false)
        swipeLayout = v.findViewById(R.id.swipev)
        // With load-more off, getLoadMoreData only stops the indicator.
        canLoadMore = false
    }
    override fun initArguments() {
    }

    override fun initMyViews() {
        v.findViewById<FrameLayout>(R.id.info_layout).setOnClickListener(clickListener)
        v.findViewById<ImageView>(R.id.share_btn).setOnClickListener(clickListener)
        // Each cell shows the book name, brief, browse count (0 when null) and cover. A click
        // handler that opens BookDetailActivity is attached only when bookId is neither null nor
        // empty.
        mAdapter = object : BaseRecyclerAdapter<QualityBookBean>(activity!!, R.layout.item_homepage_quality, datas) {
            override fun bindData(holder: SuperHolder, position: Int, beanQuality: QualityBookBean?) {
                if (beanQuality != null) {
                    val itemView: View = holder.convertView
                    itemView.findViewById<TextView>(R.id.bname_tv).text = beanQuality.bookName
                    itemView.findViewById<TextView>(R.id.sub1_tv).text = beanQuality.brief
                    itemView.findViewById<TextView>(R.id.times_tv).text = (beanQuality.browseCount ?: 0).toString()
                    Glide.with(activity!!).load(beanQuality.bookSmallImage).into(itemView.findViewById<RoundedImageView>(R.id.cover_riv))
                    if (!beanQuality.bookId.isNullOrEmpty()) {
                        val bookId = beanQuality.bookId
                        itemView.setOnClickListener {
                            startActivity(Intent(activity, BookDetailActivity::class.java).putExtra("bookId", bookId))
                        }
                    }
                }
            }
        }
        v.findViewById<NestedRecyclerView>(R.id.recycler_v).adapter = mAdapter
        // Two columns, so the six books at most that loadDataTask keeps fill three rows.
        v.findViewById<NestedRecyclerView>(R.id.recycler_v).layoutManager = GridLayoutManager(getActivity(), 2)
        v.findViewById<LinearLayout>(R.id.more_layout).setOnClickListener{
            startActivity(Intent(activity, QualityBookActivity::class.java))
        }
        adView = ADView(activity)
        v.findViewById<FrameLayout>(R.id.container).addView(adView.rootView)
        v.findViewById<FrameLayout>(R.id.search_layout).setOnClickListener(clickListener)
        v.findViewById<ImageView>(R.id.msg_iv).setOnClickListener(clickListener)
        v.findViewById<ImageView>(R.id.help_iv).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.work_layout).setOnClickListener(clickListener)
        // The user-info and trial-data requests run once per view setup here, not on each
        // pull-to-refresh.
        getUserInfo()
        getUserTry()
        v.findViewById<TextView>(R.id.sub_tv).visibility = View.GONE
    }

    /**
     * Shows or hides the unread dot by comparing the newest notice id with the id stored under
     * "mLast". It uses the notice list cached on MyApplication when present and fetches the first
     * page otherwise.
     */
    private fun getMsg() {
        if (MyApplication.notice == null) {
            Api.getNotice(1, object : Cback<NoticeListEntity> {
                override fun onSuccess(data: NoticeListEntity) {
                    activity?.runOnUiThread {
                        // A null or empty list hides the dot and leaves MyApplication.notice null,
                        // so the next call fetches again.
                        if (data.data != null && data.data!!.isNotEmpty()) {
                            MyApplication.notice = data.data!!
                            val newestId = data.data!![0].id
                            val lastSeenId = SPUtils.get(
                                activity!!,
                                "mLast",
                                ""
                            ) as String
                            // The tip dot stays hidden once the newest notice has been seen
                            if (newestId == lastSeenId) {
                                v.findViewById<ImageView>(R.id.tip_iv).visibility = View.GONE
                            } else {
                                v.findViewById<ImageView>(R.id.tip_iv).visibility = View.VISIBLE
                            }
                        } else {
                            v.findViewById<ImageView>(R.id.tip_iv).visibility = View.GONE
                        }
                    }
                }

                // Failures are ignored; the cache stays unset, so the next resume tries the
                // request again.
                override fun onErr(errCode: Int, errorDesc: String) {

                }
            })
        } else {
            // Reads the first element of the cached list; this method itself stores the list only
            // when it is non-empty.
            val newestId = MyApplication.notice!![0].id
            val lastSeenId = SPUtils.get(
                activity!!,
                "mLast",
                ""
            ) as String
            if (newestId == lastSeenId) {
                v.findViewById<ImageView>(R.id.tip_iv).visibility = View.GONE
            } else {
                v.findViewById<ImageView>(R.id.tip_iv).visibility = View.VISIBLE
            }
        }
    }
    /**
     * Fetches the user's trial data into MyApplication.userTryData. Success touches no view and so
     * is not posted to the UI thread; errors are shown on it.
     */
    private fun getUserTry() {
        Api.getUserTryData(object : Cback<UserTryDataEntity> {
            override fun onSuccess(data: UserTryDataEntity) {
                if (data.data != null) {
                    MyApplication.userTryData = data.data
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }
    /**
     * A pull-to-refresh simply reloads the home payload.
     */
    override fun getRefreshData() {
        loadDataTask()
    }
    private fun loadDataTask() {
        // This listener is set again on every load and replaces the earlier one.
        v.findViewById<LinearLayoutCompat>(R.id.xdk_layout).setOnClickListener {
            startActivity(Intent(context, IntroActivity::class.java))
        }
        // Fills the banner, the quality grid and the progress card from one homePage response.
        Api.homePage(object : Cback<HomePageEntity> {
            override fun onSuccess(data: HomePageEntity) {
                activity?.runOnUiThread {
                    // The refresh indicator stops first, even when the response carries no data.
                    stopRefreshAndLoad()
                    if (data.data != null) {
                        val home = data.data!!
                        // The stored "studyPlan" entry is written or removed so that it always
                        // matches the latest response.
                        if (home.studyPlan != null) {
                            SPUtils.put(MyApplication.appContext, "studyPlan", home.studyPlan)
                        } else {
                            SPUtils.remove(MyApplication.appContext, "studyPlan")
                        }
                        adView.setCoverData(home.banners)
                        datas.clear()
                        // Only the first six quality books are shown on the home page
                        if (home.qualityBookOutList != null) {
                            // For example, a list of 9 books adds indices 0 to 5, six in all,
                            // while a list of 4 books is added whole.
                            if (home.qualityBookOutList!!.size > 6) {
                                for (i in 0..5) {
                                    datas.add(home.qualityBookOutList!![i])
                                }
                            } else {
                                datas.addAll(home.qualityBookOutList!!)
                            }
                        }
                        mAdapter.notifyDataSetChanged()
                        // The first non-null field wins, in order: reading progress, a bought
                        // book, a graded book, and otherwise a default card that goes back to
                        // MainActivity.
                        when {
                            home.bookProgress != null -> {
                                val bookProgress = home.bookProgress!!
                                // Only this branch gives Glide an error image for a failed load.
                                Glide.with(activity!!).load(bookProgress.bookImage).error(R.mipmap.error_long).into(v.findViewById<RoundedImageView>(R.id.zzz_riv))
                                v.findViewById<FrameLayout>(R.id.zzz_layout).setOnClickListener {
                                    jump(bookProgress.bookId!!)
                                }
                            }
                            home.userBoughtBook != null -> {
                                val userBoughtBook: BoughtBook? = home.userBoughtBook
                                Glide.with(activity!!).load(userBoughtBook!!.bookImage).into(v.findViewById<RoundedImageView>(R.id.zzz_riv))
                                v.findViewById<FrameLayout>(R.id.zzz_layout).setOnClickListener {
                                    // An expired purchase leads to the book detail page instead of the study menu
                                    if (Date().time > (userBoughtBook.validDate ?: 0)) {
                                        startActivity(Intent(activity, BookDetailActivity::class.java).putExtra("bookId", userBoughtBook.bookId))
                                    } else {
                                        jump(userBoughtBook.bookId!!)
                                    }
                                }
                            }
                            home.bookWithGrade != null -> {
                                val bookWithGrade: BookWithGradeOut? = home.bookWithGrade
                                Glide.with(activity!!).load(bookWithGrade!!.bookBigImage).into(v.findViewById<RoundedImageView>(R.id.zzz_riv))
                                v.findViewById<FrameLayout>(R.id.zzz_layout).setOnClickListener {
                                    startActivity(Intent(activity, BookDetailActivity::class.java).putExtra("bookId", bookWithGrade.bookId))
                                }
                            }
                            else -> {
                                // The default card shows a local image, with no book behind it.
                                Glide.with(activity!!).load(R.mipmap.new_default).into(v.findViewById<RoundedImageView>(R.id.zzz_riv))
                                v.findViewById<FrameLayout>(R.id.zzz_layout).setOnClickListener {
                                    (activity as MainActivity).response(1)
                                }
                            }
                        }
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    stopRefreshAndLoad()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }
    /**
     * The home list has no paging, so this only ends the load indicator.
     */
    override fun getLoadMoreData() {
        stopRefreshAndLoad()
    }

    /**
     * Loads the book's detail and opens the study menu that fits its type.
     */
    private fun jump(bookId: String) {
        // The canJump flag lets only one getBookDetail request run at a time, so repeated taps on the
        // progress card open the study menu once. It is set back to true on both success and
        // error, on the UI thread.
        if (canJump) {
            canJump = false
            Api.getBookDetail(bookId, object : Cback<BookDetailEntity> {
                override fun onSuccess(data: BookDetailEntity) {
                    activity?.runOnUiThread {
                        canJump = true
                        val bookDetailBean: BookDetailBean? = data.data
                        // Only a boughtStatus of exactly "Bought" makes isTry false; any other
                        // status, or a null bean, gives true.
                        val isTry = "Bought" != bookDetailBean?.boughtStatus
                        when {
                            // Type "special" passes isTry and type "offline" always passes false,
                            // both to StudyMenuSpecialActivity. Any other type, and a null bean,
                            // goes to StudyMenuActivity with type, id and name extras that may be
                            // null.
                            bookDetailBean?.type == "special" -> startActivity(Intent(context, StudyMenuSpecialActivity::class.java).putExtra("bookId", bookDetailBean.id).putExtra("isTry", isTry).putExtra("bookName", bookDetailBean.bookName))
                            bookDetailBean?.type == "offline" -> startActivity(Intent(context, StudyMenuSpecialActivity::class.java).putExtra("bookId", bookDetailBean.id).putExtra("isTry", false).putExtra("bookName", bookDetailBean.bookName))
                            else -> startActivity(Intent(context, StudyMenuActivity::class.java).putExtra("bookId", bookDetailBean?.id).putExtra("type", bookDetailBean?.type).putExtra("isTry", isTry).putExtra("bookName", bookDetailBean?.bookName))
                        }
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    activity?.runOnUiThread {
                        showErrMsg(errCode, errorDesc)
                        canJump = true
                    }
                }

            })
        }
    }
    /**
     * Fetches the signed-in user, caches it on MyApplication and in SPUtils, and then fills the
     * header on the UI thread.
     */
    private fun getUserInfo() {
        Api.getUserInfo(object : Cback<LoginUserEntity> {
            override fun onSuccess(data: LoginUserEntity) {
                val loginUser = data.data
                if (loginUser != null) {
                    MyApplication.loginUser = loginUser
                    // The user is stored as its toString() text under the "user" key.
                    SPUtils.put(MyApplication.appContext, "user", loginUser.toString())
                    activity?.runOnUiThread {
                        // The stats user id and the push alias both use this user's id.
                        StatService.setUserId(activity, loginUser.id)
                        Glide.with(activity!!).load(loginUser.userPortrait).into(v.findViewById<RoundedImageView>(R.id.portrait_riv))
                        v.findViewById<TextView>(R.id.name_tv).text = "Hi," + loginUser.nickName + "同学"
                        v.findViewById<TextView>(R.id.flower_tv).text = (loginUser.flower ?: 0).toString()
                        // MyApplication.loginUser was assigned at the start of this callback,
                        // before the UI post.
                        JPushInterface.setAlias(MyApplication.appContext, MyApplication.loginUser!!.id) { _, _, _ ->
                            Log.e("Jpush", "setAlias succeed")
                        }
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }
}
