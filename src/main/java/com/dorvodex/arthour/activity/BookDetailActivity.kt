/*
 * Shows one book's detail page for the "bookId" intent extra and handles buying, collecting,
 * sharing, free QR access, group buying and opening the study screens. initViews sets up the page
 * and PayUtil and then calls loadDataTask, whose callback fills bookDetail, collectionId and every
 * view on the UI thread, and can build a video player. clickButton sends each tap to a helper, and
 * most branches need a login check and loadData to be true. The fields block and pause are shared
 * by several paths: block keeps the collect button from firing during a request, and pause makes
 * PayUtil success results be ignored while another screen opened here is in front. Returns with
 * request codes 1, 5 and 6 lead to refresh or to a forced study-plan dialog, and refresh hides the
 * three buy layouts before it reloads.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.http.SslError
import android.os.Environment
import android.os.Parcelable
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView

import com.alivc.player.AliVcMediaPlayer
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.BookDetailBean
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.BookDetailEntity
import com.dorvodex.arthour.bean.entity.QrEntity
import com.dorvodex.arthour.bean.entity.StrEntity
import com.dorvodex.arthour.dialog.PayWayChooseDialog
import com.dorvodex.arthour.dialog.QrDialog
import com.dorvodex.arthour.dialog.ShareInviteDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.CleanLeakUtils
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.PayUtil
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.util.ShareUtil
import com.dorvodex.arthour.view.CornerFrame

class BookDetailActivity : BaseActivity() {
    /**
     * Stays null until a detail response with non-null data arrives, so the share, study and group
     * branches check for it or check loadData.
     */
    private var bookDetail: BookDetailBean? = null
    private var bookId: String? = null
    /**
     * Copied from the detail on each load. If it is null or empty, a collect tap adds the book;
     * otherwise the tap cancels the collection with this id.
     */
    private var collectionId: String? = null
    /**
     * Set by startPlay and cleared by pausePlay. While it is true, taps on the play button are
     * ignored.
     */
    private var playing = false

    private lateinit var payUtil: PayUtil
    /**
     * Set to true just before the study, group-buy or grouping screens are started, and cleared in
     * onResume. While it is true, the PayUtil success callback returns without doing anything.
     */
    private var pause = false
    /**
     * Set to true at the start of loadDataTask and of a collect toggle. Taps on the collect icon
     * only act while it is false.
     */
    private var block = false
    /**
     * Becomes true after the first response that carries data, and nothing here sets it back to
     * false.
     */
    private var loadData = false // 加载完成
    private var changeCollection = false // 切换了藏集
    override fun initViews() {
        setContentView(R.layout.activity_book_detail)
        //角标
        findViewById<CornerFrame>(R.id.tl).post {
            findViewById<CornerFrame>(R.id.tl).setState(CornerFrame.State.TOP_LEFT)
        }
        findViewById<CornerFrame>(R.id.tr).post {
            findViewById<CornerFrame>(R.id.tr).setState(CornerFrame.State.TOP_RIGHT)
        }
        findViewById<CornerFrame>(R.id.bl).post {
            findViewById<CornerFrame>(R.id.bl).setState(CornerFrame.State.BOTTOM_LEFT)
        }
        findViewById<CornerFrame>(R.id.br).post {
            findViewById<CornerFrame>(R.id.br).setState(CornerFrame.State.BOTTOM_RIGHT)
        }
        // If this is null or empty, loadDataTask shows "数据异常" and sends no request.
        bookId = intent.getStringExtra("bookId")
        findViewById<TextView>(R.id.title_tv).text = "课程详情"
        findViewById<ImageView>(R.id.right_btn).visibility = View.VISIBLE
        Glide.with(context).load(R.mipmap.share_ic).into(findViewById(R.id.right_btn))
        // PayUtil reports the payment result through this callback. Both branches switch to the UI
        // thread first. On success, the result page opens with request code 5, which
        // onActivityResult handles when it returns.
        payUtil = PayUtil.getInstance(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                if (pause) return
                runOnUiThread {
                    showMessage("购买成功")
                    startActivityForResult(Intent(context, StaticWebActivity::class.java)
                            .putExtra("title", "购买成功")
                            .putExtra("url", getUrl())
                            , 5)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread { showErrMsg(errCode, errorDesc) }
            }
        })
        loadDataTask()
    }

    private var url:String? = null
    /**
     * Picks the page shown after a purchase. For example, type "offline" gives
     * Constants.offlineHome, while any other type, or a detail that has not loaded yet, gives
     * Constants.buySucceed.
     */
    private fun getUrl(): String {
        return bookDetail?.let {
            if (it.type == "offline") Constants.offlineHome  // 线下
            else Constants.buySucceed
        } ?: Constants.buySucceed
    }

    /**
     * Fetches the detail and binds it to the page. It is called again after refresh and after each
     * collection change. Each run sets texts and listeners again but only ever makes a buy layout
     * visible, so callers must hide the layouts first.
     */
    private fun loadDataTask() {
        block = true
        if (bookId.isNullOrEmpty()) {
            block = false
            showMessage("数据异常")
        } else {
            Api.getBookDetail(bookId.orEmpty(), object : Cback<BookDetailEntity> {
                override fun onSuccess(data: BookDetailEntity) {
                    runOnUiThread {
                        block = false
                        data.let {
                            // A response with null data leaves the page, bookDetail and loadData
                            // unchanged.
                            if (it.data != null) {
                                bookDetail = it.data
                                if (!bookDetail!!.video.isNullOrEmpty()) {
                                    url = bookDetail!!.video
                                    findViewById<FrameLayout>(R.id.play_btn).visibility = View.VISIBLE
                                    // The listener is replaced on each reload. It shows the
                                    // surface and prepares the video only when nothing is playing.
                                    findViewById<FrameLayout>(R.id.play_btn).setOnClickListener {
                                        if(!playing) {
                                            findViewById<SurfaceView>(R.id.mSurfaceView).visibility = View.VISIBLE
                                            startPlay()
                                        }
                                    }
                                    // Builds the player now so it exists before the first play
                                    // click. A reload keeps the player already built.
                                    if (mPlayer == null) initPlayer() //还是预加载视频
                                }
                                Glide.with(context).load(bookDetail?.bookImage)
                                        .error(R.mipmap.error_long).into(findViewById(R.id.cover_iv))
                                loadData = true
                                collectionId = bookDetail?.collectionId
                                findViewById<TextView>(R.id.name_tv).text = bookDetail?.bookName
                                findViewById<TextView>(R.id.brief_tv).text = bookDetail?.brief
                                // The price is turned into a string and then parsed. For example,
                                // 99.9 becomes "99.9", which is greater than 0 and is shown as
                                // "￥99" because toInt drops the fraction. A price of 0 or null
                                // shows "免费" in 20sp text.
                                val price = (bookDetail?.price ?: 0).toString()
                                if(price.toDouble() > 0) findViewById<TextView>(R.id.price_tv).text =  "￥" + (price.toDouble().toInt().toString())
                                else {
                                    findViewById<TextView>(R.id.price_tv).textSize = 20f
                                    findViewById<TextView>(R.id.price_tv).text =  "免费"
                                }
                                findViewById<TextView>(R.id.buycount_tv).text = (bookDetail?.buyCount
                                        ?: 0).toString() //购买人数
                                //插入图片
                                bookDetail?.content?.let { it ->
                                    if (!it.isNullOrEmpty()) {
                                        // Any SSL error cancels that load in the intro WebView.
                                        findViewById<WebView>(R.id.intro_web).webViewClient = object : WebViewClient() {
                                            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                                                handler?.cancel()
                                            }
                                        }
                                        // The appended style stretches every image to the
                                        // WebView's width. The charset is set in the MIME type,
                                        // which is why the encoding argument is null.
                                        findViewById<WebView>(R.id.intro_web).loadData(it + "<style>img{width: 100%!important; height: auto!important;}</style>", "text/html; charset=UTF-8", null)
                                    }
                                }
                                // Shown the same truncated way as the price, so a null group price
                                // shows "￥0".
                                val groupPrice = (bookDetail?.groupBuyPrice ?: 0).toString()
                                findViewById<TextView>(R.id.origin_price).text = "￥" + price.toDouble().toInt()
                                findViewById<TextView>(R.id.group_price).text = "￥" + groupPrice.toDouble().toInt()
                                val boughtStatus: String? = bookDetail!!.boughtStatus

                                findViewById<ImageView>(R.id.collect_iv).run {
                                    // This checks only for null, while the click handler also
                                    // treats an empty collectionId as not collected.
                                    Glide.with(context).load(
                                            if (bookDetail!!.collectionId == null) R.mipmap.collecte else R.mipmap.collected
                                    ).into(this)
                                }
                                if(boughtStatus == "Bought") findViewById<TextView>(R.id.buy).text = "已购买"
                                else findViewById<TextView>(R.id.buy).text = "直接购买"
                                // The first matching case wins. For example, a bought book with
                                // isGroupBuy true shows nogroup_layout. An unbought offline book
                                // with isGroupBuy false shows null_layout.
                                findViewById<FrameLayout>(when {
                                    boughtStatus == "Bought" -> R.id.nogroup_layout
                                    bookDetail!!.isGroupBuy == true -> R.id.groupbuying_layout
                                    bookDetail!!.type == "offline" -> R.id.null_layout
                                    else -> R.id.nogroup_layout
                                }).visibility = View.VISIBLE
                            }
                        }
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        }
    }

    /**
     * Asks for a payment method. Choice 1 pays with "alipay", choice 2 with "weixin", and any
     * other value does nothing. The balance option is turned off.
     */
    private fun originBuy() {
        var d = PayWayChooseDialog()
        d.resp = object : ResponseListener<Int> {
            override fun response(data: Int) {
                when (data) {
                    1 -> {
                        callPayTask("alipay")
                    }
                    2 -> {
                        callPayTask("weixin")
                    }
                }
            }
        }
        d.balanceEnable = false
        d.show(fragmentManager, "")
    }

    /**
     * Requests a purchase order. The string-result callback hands its data to PayUtil.callAliPay
     * and the map-result callback hands its data to callWxPay. Every path closes the progress
     * dialog first, and the final result comes back through the PayUtil callback set in initViews.
     */
    private fun callPayTask(payway: String) {
        showProgressDialog(true)
        Api.singleBuy(bookId!!, payway, object : Cback<StrEntity> {
            override fun onSuccess(data: StrEntity) {
                runOnUiThread {
                    dialogCancel()
                    payUtil.callAliPay(data.data!!)
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }
        }, object : Cback<Map<String, String>> {
            override fun onSuccess(data: Map<String, String>) {
                runOnUiThread {
                    dialogCancel()
                    payUtil.callWxPay(data)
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


    //*******************************播放器
    private var mPlayer: AliVcMediaPlayer? = null
    /**
     * Registers the surface callback before creating the player. The callback uses mPlayer?, so it
     * only attaches the surface once the player exists. The prepared listener starts playback
     * right away, so startPlay only has to prepare. When playback completes, the surface is
     * hidden.
     */
    private fun initPlayer() {
        findViewById<SurfaceView>(R.id.mSurfaceView).holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                holder.setKeepScreenOn(true)
                mPlayer?.setVideoSurface(holder.surface)
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                mPlayer?.setSurfaceChanged()
            }

            override fun surfaceDestroyed(holder: SurfaceHolder) {
            }

        })
        mPlayer = AliVcMediaPlayer(this, findViewById(R.id.mSurfaceView))
        val cachePath = Environment.getExternalStorageDirectory().absolutePath + "/test_save_cache"
        mPlayer?.setPlayingCache(true, cachePath, 1 * 60 * 60, 300L)
        mPlayer?.setPreparedListener { mPlayer?.play() }
        mPlayer?.setCompletedListener {
            findViewById<SurfaceView>(R.id.mSurfaceView).visibility = View.GONE
        }
    }

    /**
     * Marks the player as playing before the async prepare. Playback itself starts in the prepared
     * listener set in initPlayer.
     */
    private fun startPlay() {
        playing = true
        mPlayer?.prepareToPlay(url)
    }

    /**
     * Stops the player rather than pausing it and hides the surface. It is called from onPause, so
     * leaving the screen ends playback.
     */
    private fun pausePlay() {
        playing = false
        mPlayer?.stop()
        findViewById<SurfaceView>(R.id.mSurfaceView).visibility = View.GONE
    }

    /**
     * Releases PayUtil and the player, and runs the leak cleanups, before calling super.onDestroy.
     */
    override fun onDestroy() {
        payUtil.release()
        mPlayer?.destroy()
        CleanLeakUtils.fixInputMethodManagerLeak(this)
        CleanLeakUtils.fixHuaWeiMemoryLeak(this)
        CleanLeakUtils.fixTextLineCacheLeak()
        super.onDestroy()
    }

    override fun onPause() {
        pausePlay()
        super.onPause()
    }


    /**
     * Clears pause when this screen comes back to the front, so later payment successes are
     * handled again.
     */
    override fun onResume() {
        pause = false
        super.onResume()
    }

    /**
     * Opens the study menu. Types "special" and "offline" go to StudyMenuSpecialActivity; every
     * other type goes to StudyMenuActivity together with the type. Nothing happens if bookId is
     * empty or the detail has not loaded. isTry is passed on as given.
     */
    private fun study(isTry:Boolean){
        if(!bookId.isNullOrEmpty()){
            bookDetail?.let {
                when (it.type) {
                    "special", "offline" -> {
                        pause = true
                        startActivity(Intent(
                                context, StudyMenuSpecialActivity::class.java
                        ).putExtra("bookId", bookId)
                                .putExtra("isTry",isTry)
                                .putExtra("bookName", bookDetail!!.bookName)
                        )
                    }
                    else -> {
                        pause = true
                        startActivity(Intent(context, StudyMenuActivity::class.java)
                                .putExtra("bookId", bookId)
                                .putExtra("type", bookDetail?.type)
                                .putExtra("isTry",isTry)
                                .putExtra("bookName", bookDetail!!.bookName)
                        )
                    }
                }
            }
        }
    }



    /**
     * Called through BookDetailShareCallback after a successful share. It reports the share with
     * Api.setEfficiency, and success has no visible effect here.
     */
    fun shareAdd() {
        Api.setEfficiency(null, 1, null, null, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> finish()
            R.id.buy -> {
                if (CommonUtils.checkLogin(context)) {
                    // This branch reads the button's own text, which loadDataTask sets to "已购买"
                    // only when boughtStatus is "Bought". Any other text, including the text
                    // before the first load, leads to originBuy.
                    if(findViewById<TextView>(R.id.buy).text.toString() == "已购买"){
                        study(false)
                    }else {
                        originBuy()
                    }
                }
            }
            R.id.buy_tv -> {
                if (CommonUtils.checkLogin(context) && loadData) {
                    originBuy()
                }
            }
            R.id.collect_iv -> {
                if (CommonUtils.checkLogin(context) && loadData && !block) {
                    // block stays set until the add or cancel callback clears it, which stops
                    // repeated taps from sending a second request.
                    block = true
                    if (collectionId.isNullOrEmpty()) addCollection() else cancelCollection()
                }
            }
            R.id.right_btn -> {
                // A local copy gives the dialog's lambdas a fixed, smart-cast value even if a
                // reload replaces the field.
                val bookDetail = bookDetail //初始可能没加载出来
                bookDetail?.let {
                    val dialog = ShareInviteDialog()
                    dialog.notInvite = true
                    dialog.resp = object : ResponseListener<Int> {
                        override fun response(data: Int) {
                            when (data) {
                                // Results 0 and 1 both share to WeChat and differ only in the int
                                // passed to shareBook2wx. Result 3 shares to QQ, and any other
                                // value is ignored.
                                0 -> {
                                    ShareUtil.shareBook2wx(bookDetail?.bookImage.toString(), context, bookId.toString(), bookDetail?.bookName.toString(), bookDetail?.brief.toString(), 0, BookDetailShareCallback(this@BookDetailActivity))
                                }
                                1 -> {
                                    ShareUtil.shareBook2wx(bookDetail?.bookImage.toString(), context, bookId.toString(), bookDetail?.bookName.toString(), bookDetail?.brief.toString(), 1, BookDetailShareCallback(this@BookDetailActivity))
                                }
                                3 -> {
                                    ShareUtil.shareBook2qq(bookDetail?.bookImage.toString(), context, bookId.toString(), bookDetail?.bookName.toString(), bookDetail?.brief.toString(), BookDetailShareCallback(this@BookDetailActivity))
                                }
                            }
                        }
                    }
                    dialog.show(fragmentManager, "sid")
                } ?: showMessage("数据拉取中!")
            }
            R.id.freeget -> {
                if (CommonUtils.checkLogin(context)) {
                    getForFree()
                }
            }
            R.id.group_layout -> {
                if (CommonUtils.checkLogin(context) && loadData) {
                    pause = true
                    // Passes the loaded detail as a Parcelable. A return with RESULT_OK on request
                    // code 1 reloads the page.
                    startActivityForResult(Intent(context, GroupBuyActivity::class.java).putExtra("it", bookDetail as Parcelable?), 1)
                }
            }
            R.id.study_layout -> {
                if (CommonUtils.checkLogin(context) && loadData) {
                    // The study menu opens in trial mode unless boughtStatus is exactly "Bought".
                    study("Bought" != bookDetail?.boughtStatus)
                }
            }
            R.id.grouping -> {
                if (CommonUtils.checkLogin(context) && loadData) {
                    pause = true
                    startActivity(Intent(context, MyGroupingActivity::class.java))
                }
            }
            R.id.origin_tv -> {
                if (CommonUtils.checkLogin(context) && loadData) {
                    originBuy()
                }
            }
            else -> {
            }
        }
    }

    /**
     * Shows a blocking progress dialog, then a QrDialog with the returned text and image path. Any
     * error closes the progress dialog and shows "获取失败".
     */
    private fun getForFree() {
        showProgressDialog(false)
        Api.getQrCode(object : Cback<QrEntity> {
            override fun onSuccess(data: QrEntity) {
                runOnUiThread {
                    dialogCancel()
                    val dialog = QrDialog()
                    dialog.name = data.data!!.showContent
                    dialog.path = data.data!!.imgPath
                    dialog.show(fragmentManager, "gsd")
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("获取失败")
                }
            }
        })
    }


    /**
     * Request code 1 comes from group buying, 5 from the purchase result page and 6 from
     * StudyPlanActivity.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            refresh()
        }


        if (requestCode == 5) { //购买成功页返回
            // For an offline book with no saved "studyPlan", the user must set a plan before the
            // page reloads. Every other case reloads right away.
            if("offline" == bookDetail?.type){
                var studyPlanString = SPUtils.get(context, "studyPlan", "") as String
                if (studyPlanString.isEmpty()) {
                    showForce()
                } else {
                    refresh()
                }
            }else{
                refresh()
            }
        }

        // When StudyPlanActivity returns without RESULT_OK, the dialog is shown again, so this
        // repeats until a plan is set.
        if (requestCode == 6) {
            if (resultCode == Activity.RESULT_OK) {
                refresh()
            } else {
                showForce()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * The dialog cannot be cancelled, and its only button opens StudyPlanActivity with request
     * code 6.
     */
    private fun showForce() {
        val dialog: AlertDialog? = AlertDialog.Builder(this).create()
        dialog!!.setMessage("请设置学习计划，规划学习时间")
        dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定") { _, _ ->
            startActivityForResult(Intent(this, StudyPlanActivity::class.java), 6)
        }
        dialog.setCancelable(false)
        dialog.show()
    }

    /**
     * loadDataTask only makes one layout visible, so all three are hidden first to keep a layout
     * from the earlier state from staying on screen.
     */
    private fun refresh() {
        findViewById<FrameLayout>(R.id.groupbuying_layout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.nogroup_layout).visibility = View.GONE
        findViewById<FrameLayout>(R.id.null_layout).visibility = View.GONE
        loadDataTask()
    }


    /**
     * On success, the icon shows as collected, RESULT_OK is set for the caller, and the detail is
     * reloaded so collectionId picks up the new id. On error, only block is cleared and the
     * message is shown.
     */
    private fun addCollection() {
        if (bookId.isNullOrEmpty()) {
            showMessage("数据异常")
        } else {
            showProgressDialog(false)
            Api.addCollectionBook(bookId.orEmpty(), object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {
                    runOnUiThread {
                        block = false
                        changeCollection = true
                        setResult(Activity.RESULT_OK)
                        dialogCancel()
                        Glide.with(context).load(R.mipmap.collected).into(findViewById(R.id.collect_iv))
                        showMessage("收藏已添加")
                        loadDataTask()
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        block = false
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        }
    }

    private fun cancelCollection() {
        if (bookId.isNullOrEmpty()) {
            showMessage("数据异常")
        } else {
            showProgressDialog(false)
            // collectionId!! relies on the caller, because the collect tap only reaches this
            // method when collectionId is not null or empty.
            Api.cancelCollection(collectionId!!, object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {
                    runOnUiThread {
                        block = false
                        changeCollection = true
                        setResult(Activity.RESULT_OK)
                        dialogCancel()
                        Glide.with(context).load(R.mipmap.collecte).into(findViewById(R.id.collect_iv))
                        showMessage("收藏已取消")
                        loadDataTask()
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        block = false
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        }
    }
}
