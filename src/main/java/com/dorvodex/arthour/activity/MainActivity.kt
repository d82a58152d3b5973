/*
 * Hosts the app's five bottom tabs and its start-up checks. Each radio button maps to an index
 * into pageClasses, and setPage swaps fragments by tag, hiding the one held in currFragment;
 * response() lets other code pick a tab by that same index by clicking its button. On launch the
 * activity either opens a book from the launch URI or runs checkVersion, which shows an update
 * dialog or falls through to init(). init() loads or reuses the shared initial data, refreshes the
 * cached welcome image and shows the campaign dialog once per campaign id. Every resume re-checks
 * whether notifications are enabled.
 */
package com.dorvodex.arthour.activity

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.KeyEvent
import android.view.View
import android.widget.RadioButton
import android.widget.RadioGroup
import androidx.core.app.NotificationManagerCompat
import androidx.fragment.app.Fragment
import com.dorvodex.arthour.BuildConfig
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.base.BaseFragment
import com.dorvodex.arthour.bean.entity.InitialEntity
import com.dorvodex.arthour.bean.entity.UpdateEntity
import com.dorvodex.arthour.dialog.HotspotDialog
import com.dorvodex.arthour.dialog.UpdateDialog
import com.dorvodex.arthour.fragments.CourseFragment
import com.dorvodex.arthour.fragments.FriendFragment
import com.dorvodex.arthour.fragments.HomePageFragment
import com.dorvodex.arthour.fragments.ShopFragment
import com.dorvodex.arthour.fragments.UserCenterFragment
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.OkHttpKit
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.util.ScreenUtils

/**
 * The tab index sent to response() is the same index used for pageClasses and setPage: 0 home, 1 course, 2
 * shop, 3 friend, 4 mine.
 */
class MainActivity : BaseActivity(), ResponseListener<Int> {

    /**
     * Switches tabs by clicking the matching radio button, so the RadioGroup listener in initViews
     * does the page change and the button stays in sync; indices outside 0..4 are ignored.
     */
    override fun response(data: Int) {
        //0 1  2  3  4
        when (data) {
            0 -> findViewById<RadioButton>(R.id.home_btn).performClick()
            1 -> {
                findViewById<RadioButton>(R.id.course_btn).performClick()
                // Only the course tab sets this shared companion flag, and it is set after the
                // click has already switched the page.
                shouldShowFirstPage = true
            }
            2 -> findViewById<RadioButton>(R.id.shop_btn).performClick()
            3 -> findViewById<RadioButton>(R.id.friend_btn).performClick()
            4 -> findViewById<RadioButton>(R.id.mine_btn).performClick()
        }
    }

    /**
     * The fragment currently shown, which the next setPage hides; it is null only before the first
     * setPage call.
     */
    private var currFragment: Fragment? = null
    /**
     * The order must match the indices used by response() and the RadioGroup listener, because
     * setPage indexes this array directly.
     */
    private val pageClasses =
        arrayOf(
            HomePageFragment::class.java,
            CourseFragment::class.java,
            ShopFragment::class.java,
            FriendFragment::class.java,
            UserCenterFragment::class.java
        )


    private val contentId by lazy { R.id.content_frame }

    private var needPermission = ArrayList<String>()

    private val PERMISSIONS_REQUEST = 5

    /**
     * Sizes the icon as a width-by-width square and places it above the button text;
     * setCompoundDrawables draws nothing without bounds, so setBounds must come first.
     */
    private fun initDrawable(rb: RadioButton, drawableId: Int, width: Int) {
        val drawable = resources.getDrawable(drawableId)
        drawable.setBounds(0, 0, width, width)
        rb.setCompoundDrawables(null, drawable, null, null);
    }

    override fun initViews() {
        setContentView(R.layout.activity_main)
        // 25dp is converted to pixels for the current screen density.
        var width = ScreenUtils.dp2px(context, 25f)
        initDrawable(findViewById(R.id.home_btn), R.drawable.radio_hom, width)
        initDrawable(findViewById(R.id.course_btn), R.drawable.radio_course, width)
        initDrawable(findViewById(R.id.shop_btn), R.drawable.radio_shop, width)
        initDrawable(findViewById(R.id.friend_btn), R.drawable.radio_friend, width)
        initDrawable(findViewById(R.id.mine_btn), R.drawable.radio_mine, width)
        findViewById<RadioGroup>(R.id.r_group).setOnCheckedChangeListener { _, checkedId ->
            when (checkedId) {
                R.id.home_btn -> {
                    setPage(0)
                }
                R.id.course_btn -> {
                    setPage(1)
                }
                R.id.shop_btn -> {
                    setPage(2)
                }
                R.id.friend_btn -> {
                    setPage(3)
                }
                R.id.mine_btn -> {
                    // The result of the login check is not used, so the mine page is shown
                    // whatever it decides.
                    CommonUtils.checkLogin(context)
                    setPage(4)
                }
            }
        }
        //网页跳转APP,并且APP未启动
        setPage(0)
        // A launch that carries a URI opens the linked book and skips checkVersion, so init() and
        // its campaign dialog do not run on that launch.
        var data = intent.data
        if (data == null) {
            checkVersion()
        } else {
            jump(data)
        }
    }

    /**
     * Handles a URI delivered to an already running instance; an intent without data changes
     * nothing.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        var uri = intent?.data
        if (uri != null) {
            jump(uri)
        }
    }

    private fun jump(uri: Uri) {
        // Only the bookId query parameter is read; a URI without it opens nothing.
        var bookId = uri.getQueryParameter("bookId")
        if (bookId != null) {
            startActivity(Intent(context, BookDetailActivity::class.java).putExtra("bookId", bookId))
        }
    }

    private fun checkVersion() {
        // The callback is not assumed to run on the main thread, so the work that touches the UI
        // is posted with runOnUiThread.
        Api.versionCheck(object : Cback<UpdateEntity> {
            override fun onSuccess(data: UpdateEntity) {
                runOnUiThread {
                    data.data?.run {
                        var newVersion = version
                        // With no forceVersion in the response, 100 is used, so the update is
                        // forced for any VERSION_CODE below 100.
                        var forceBelow: Int = forceVersion ?: 100
                        var content = info
                        var url = url
                        newVersion?.run {
                            // init() runs only when the server reports a version and it is not
                            // newer than the installed one; a newer version shows the dialog
                            // instead of continuing start-up.
                            if (BuildConfig.VERSION_CODE < this) {
                                var dialog = UpdateDialog()
                                dialog.content = content
                                // Example: installed 12, version 15, forceVersion 13 gives a
                                // dialog with force true; with forceVersion 10 it gives force
                                // false.
                                dialog.force = BuildConfig.VERSION_CODE < forceBelow
                                dialog.resp = object : ResponseListener<Boolean> {
                                    override fun response(data: Boolean) {
                                        // Only a true answer opens the download url in a browser
                                        // via ACTION_VIEW.
                                        if (data) {
                                            val uri = Uri.parse(url)
                                            val intent = Intent(Intent.ACTION_VIEW, uri)
                                            startActivity(intent)
                                        }
                                    }
                                }
                                dialog.show(fragmentManager, "")
                            } else {
                                init()
                            }
                        }

                    }
                }
            }

            // A failed version check is ignored, so init() is not reached on that launch.
            override fun onErr(errCode: Int, errorDesc: String) {
            }

        })
    }

    /** Opens what the campaign points at when its hotspot dialog is tapped; both branches of init() use it. */
    private val hotspotResp = object : ResponseListener<Boolean> {
        override fun response(data: Boolean) {
            // The Boolean passed in is not read; the target comes from the shared initial data's
            // activityOut, and nothing opens if it is null or its content is empty.
            MyApplication.initialData?.activityOut?.run {
                if (content.isNullOrEmpty()) return
                // "app" treats content as a book id and "html" treats it as a web address; any
                // other type opens nothing.
                if (type == "app") {
                    context.startActivity(
                        Intent(
                            context,
                            BookDetailActivity::class.java
                        )
                            .putExtra("bookId", content)
                    )
                } else if (type == "html") {
                    context.startActivity(
                        Intent(
                            context,
                            StaticWebActivity::class.java
                        )
                            .putExtra("type", "data")
                            .putExtra("title", name)
                            .putExtra("url", content)
                    )
                }
            }
        }
    }

    private fun init() {
        // The initial data is fetched once and kept in MyApplication; later calls reuse it and
        // skip the welcome-image refresh.
        if (MyApplication.initialData == null) {
            Api.getInitialData(object : Cback<InitialEntity> {
                override fun onSuccess(data: InitialEntity) {
                    runOnUiThread {
                        MyApplication.initialData = data.data
                        // tipId holds the id of the last campaign whose dialog was shown, or the
                        // empty string before any has been.
                        var id = SPUtils.get(context, "tipId", "") as String
                        var initialData = data.data
                        var welcomeImg = initialData?.startImage
                        if (!welcomeImg.isNullOrEmpty()) {
                            (SPUtils.get(
                                context,
                                "welcomeUrl",
                                ""
                            ) as String)?.run {
                                // The image is downloaded only when its URL differs from the one
                                // saved after the last successful download.
                                if (this != welcomeImg) {
                                    OkHttpKit.downLoadImgs(context,
                                        welcomeImg,
                                        object : Cback<String> {
                                            override fun onSuccess(data: String) {
                                                runOnUiThread {
                                                    // The URL and the string returned by the download
                                                    // are saved together, and only on success, so a
                                                    // failed download is retried on a later launch.
                                                    SPUtils.put(
                                                        context,
                                                        "welcomeUrl",
                                                        welcomeImg
                                                    )
                                                    SPUtils.put(
                                                        context,
                                                        "welcome",
                                                        data
                                                    )
                                                }
                                            }

                                            override fun onErr(errCode: Int, errorDesc: String) {

                                            }
                                        })
                                }
                            }
                        }
                        // The dialog appears once per new campaign id: the id is saved before
                        // showing it, and an empty or missing id shows nothing.
                        if (id != initialData?.activityOut?.id) {
                            initialData?.activityOut?.id?.takeIf { it.isNotEmpty() }?.run {
                                SPUtils.put(context, "tipId", this);
                                var dialog = HotspotDialog()
                                dialog.resp = hotspotResp
                                dialog.show(fragmentManager, "hd");
                            }

                        }
                    }
                }

                // Unlike a failed version check, a failed data load is reported to the user.
                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        showErrMsg(errCode, errorDesc)
                    }
                }

            })
        } else {
            var id = SPUtils.get(context, "tipId", "") as String
            var initialData = MyApplication.initialData
            if (id != initialData?.activityOut?.id) {
                initialData?.activityOut?.id?.takeIf { it.isNotEmpty() }?.run {
                    SPUtils.put(context, "tipId", this);
                    var dialog = HotspotDialog()
                    dialog.resp = hotspotResp
                    dialog.show(fragmentManager, "hd");
                }

            }
        }
    }

    companion object {
        /**
         * Shared across instances; response() sets it to true when it switches to the course tab.
         */
        var shouldShowFirstPage: Boolean = false
    }

    /**
     * Reuses a fragment found by tag, so each tab is created once and keeps its state; e.g. moving
     * from tab 0 to tab 2 the first time adds ShopFragment to content_frame and hides
     * HomePageFragment in the same transaction.
     */
    private fun setPage(position: Int) {
        var tag = getTag(pageClasses[position])
        val fragment =
            supportFragmentManager.findFragmentByTag(tag) ?: pageClasses[position].newInstance()
        var transaction = supportFragmentManager.beginTransaction()
        if (fragment.isAdded.not()) {
            transaction.add(contentId, fragment, tag)
        } else {
            transaction.show(fragment)
        }
        currFragment?.run {
            transaction.hide(this)
        }
        transaction.commit()
        // Recorded after commit so the next call hides this fragment.
        currFragment = fragment
    }

    /**
     * The tag is "mtag_" plus the class name, e.g.
     * "mtag_com.dorvodex.arthour.fragments.ShopFragment".
     */
    private fun getTag(clazz: Class<out BaseFragment>): String {
        // Tags derive from the class name, so each page class has exactly one tag.
        return "mtag_${clazz.name}"
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back never finishes the activity: on the first key-down it sends the user to the home
        // screen, and true is returned for every back event so the default handling never runs.
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) {
                var intent = Intent(Intent.ACTION_MAIN)
                intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                intent.addCategory(Intent.CATEGORY_HOME)
                startActivity(intent)
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun clickButton(v: View) {

    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so the prompt can reappear after the user returns from settings
        // without enabling notifications.
        checkNotifyEnabled()
    }

    private fun checkNotifyEnabled() {
        val notification: NotificationManagerCompat = NotificationManagerCompat.from(this)
        val isEnabled: Boolean = notification.areNotificationsEnabled()
        if (!isEnabled) {//没打开
            notifyOpen()
        }
    }


    private fun notifyOpen() {
        // The negative button stores neverNotify, which stops this prompt for good; the positive
        // button opens the settings screen.
        var neverNotify = SPUtils.get(context, "neverNotify", false) as Boolean
        if (neverNotify) return
        val dialog = AlertDialog.Builder(context).create()
        dialog.setMessage("请打开消息通知")
        dialog.setButton(DialogInterface.BUTTON_POSITIVE, "确定") { _, _ ->
            open()
        }
        dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "忽略") { _, _ ->
            SPUtils.put(context, "neverNotify", true)
        }
        dialog.show();

    }

    private fun open() {
        val intent = Intent()
        // If setting up the notification-settings intent throws, the intent is switched to the
        // app-details settings screen; either way finally starts it.
        try {
            intent.putExtra("app_package", packageName)
            intent.putExtra("app_uid", applicationInfo.uid)
            intent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
            intent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
            intent.putExtra(Settings.EXTRA_CHANNEL_ID, applicationInfo.uid)
        } catch (e: Exception) {
            e.printStackTrace()
            intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
            intent.putExtra("package", packageName)
        } finally {
            startActivity(intent)
        }
    }

}
