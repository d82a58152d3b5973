/*
 * Shows and edits the signed-in user's profile: portrait, nickname, phone, gender, birthday,
 * grade, WeChat binding and trade-password state. Data comes from MyApplication.loginUser and
 * userDetail, fetched through Api when either is missing, and bindView copies them into both the
 * views and private fields. Each edit changes one field, then updateUserInfo sends all of those
 * fields back, refetches and rebinds. A portrait change runs as a chain of onActivityResult steps:
 * pick or shoot, crop, shrink, upload, then save the returned string as the portrait. A local
 * broadcast carries the WeChat authorization code back for binding, and clicks are ignored until
 * dataLoaded is set.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.LoginUserEntity
import com.dorvodex.arthour.bean.entity.UserDetailEntity
import com.dorvodex.arthour.dialog.CameraOpenDialog
import com.dorvodex.arthour.dialog.CommonInputDialog
import com.dorvodex.arthour.dialog.DatePickDialog
import com.dorvodex.arthour.dialog.GradePickerDialog
import com.dorvodex.arthour.dialog.PicGenderDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.BitmapUtils
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.MyOSS
import com.dorvodex.arthour.view.RoundedImageView
import com.tencent.mm.opensdk.modelmsg.SendAuth

import java.text.SimpleDateFormat
import java.util.Date

/**
 *
 * 用户信息
 */
class UserInfoActivity : BaseActivity() {
    //是否已绑定微信
    private var wechat = false
    //用于处理微信授权回调
    private lateinit var lbm: LocalBroadcastManager
    /**
     * Assigned together with lbm in initViews and read in onDestroy, so initViews must run before
     * onDestroy or the lateinit access throws.
     */
    private lateinit var receiver: BroadcastReceiver
    /**
     * Holds the most recently decoded image; the previous one is recycled at the start of each
     * successful onActivityResult.
     */
    private var bitmap: Bitmap? = null
    /**
     * Passed between the portrait steps: first the camera output or picked image, then the crop
     * target, then the file handed to upload.
     */
    var uri :Uri? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // The camera's or the crop's file uri outlives a recreation of this screen while that app
        // is in front.
        outState.putParcelable("uri", uri)
        super.onSaveInstanceState(outState)
    }
    /**
     * Gate for clickButton; becomes true once both cached entities exist and is not set back to
     * false here.
     */
    var dataLoaded = false

    /**
     * These fields mirror the last bound values; updateUserInfo sends all of them, so an edit to
     * one resends the others unchanged.
     */
    private var userPortrait: String? = null
    private var nickName: String? = null
    private var gender: String? = null
    private var birthday: String? = null
    private var phone: String? = null
    private var code: String? = null
    private var grade: Int? = null

    /**
     * Kept distinct from 10 and 11, which clickButton uses for the password and phone screens, so
     * onActivityResult can tell every result apart.
     */
    private val REQUEST_SELECT_ALBUM = 2
    private val REQUEST_OPEN_CAMERA = 3
    private val REQUEST_CROP = 4

    private val PERMISSIONS_REQUEST = 1
    /**
     * Filled by checkPermission with each permission it finds not granted, and cleared at the
     * start of each call.
     */
    private val needPermission = ArrayList<String>()

    override fun initViews() {
        setContentView(R.layout.activity_user_info)
        // Restores the uri saved in onSaveInstanceState so a camera or crop result after
        // recreation still finds its file; on a first launch there is no saved state and uri stays
        // null.
        uri = savedInstanceState?.getParcelable("uri")
        findViewById<TextView>(R.id.title_tv).text = "个人信息"

        lbm = LocalBroadcastManager.getInstance(this)
        // Ignores broadcasts with a missing or empty "code" extra; otherwise binds the account
        // with that code on the UI thread.
        receiver = object :BroadcastReceiver(){
            override fun onReceive(context: Context?, intent: Intent?) {
                intent?.let {
                    code = intent.getStringExtra("code")
                    if (!code.isNullOrEmpty()){
                        runOnUiThread {
                            // Copies the mutable field into a local so the null check smart-casts
                            // and a later broadcast cannot change the value between the check and
                            // resetWechat.
                            val code = code
                            if (code == null || code.isEmpty()){
                                showMessage("获取code失败")
                            }else{
                                resetWechat(code)
                            }
                        }
                    }
                }
            }
        }
        // Listens only for Constants.ACTION_WECHAT_CODE, and through LocalBroadcastManager, so
        // only broadcasts sent inside this app's process arrive.
        lbm.registerReceiver(receiver, IntentFilter(Constants.ACTION_WECHAT_CODE))

        loadData()
    }


    private fun loadData(){
        // Uses the cached entities when both exist; if either is null, both are fetched again.
        if (MyApplication.loginUser != null && MyApplication.userDetail != null){
            dataLoaded = true
            bindView()
        }else{
            getUserInfo()
        }
    }

    //获取用户登录信息 和 详细信息
    private fun getUserInfo(){
        // Two requests in sequence: the detail is fetched only after loginUser is stored, and
        // dataLoaded is set only after both succeed. An error at either step leaves dataLoaded
        // unchanged.
        Api.getUserInfo(object : Cback<LoginUserEntity> {
            override fun onSuccess(data: LoginUserEntity) {
                runOnUiThread {
                    // Stored before the detail request starts, so when bindView runs after the
                    // second call both entities are present.
                    MyApplication.loginUser = data.data
                    // 获取用户详细信息
                    Api.getUserDetail(object : Cback<UserDetailEntity> {
                        override fun onSuccess(data: UserDetailEntity) {
                            runOnUiThread {
                                MyApplication.userDetail = data.data
                                dataLoaded = true
                                bindView()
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

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    // 绑定用户信息
    fun bindView(){
        // Each block runs only when its entity is non-null, so a missing entity leaves its views
        // and fields as they were; nickName and grade are each shown in two views.
        MyApplication.loginUser?.let {
            userPortrait = it.userPortrait
            Glide.with(context).load(userPortrait).into(findViewById<RoundedImageView>(R.id.portrait_riv))

            nickName = it.nickName
            findViewById<TextView>(R.id.nick_tv).text = nickName

            findViewById<TextView>(R.id.n_tv).text = nickName

            phone = it.phoneNumber
            findViewById<TextView>(R.id.phone_tv).text = phone

            grade = it.grade
            findViewById<TextView>(R.id.class_tv).text = CommonUtils.gradeTransfer2Chinese(grade)

            findViewById<TextView>(R.id.g_tv).text = CommonUtils.gradeTransfer2Chinese(grade)
        }

        MyApplication.userDetail?.let {
            // A null binding flag counts as unbound, so tapping the WeChat row starts binding
            // instead of asking to unbind.
            wechat = it.isBindingWeixin ?: false
            Glide.with(context).load(if (wechat) R.mipmap.default_on else R.mipmap.default_off)
                    .into(findViewById<ImageView>(R.id.wechat_iv))

            // Both null and false show "设置"; only an explicit true shows "修改".
            if (it.isSetTradePassword == true)
                findViewById<TextView>(R.id.pwd_tv).text = "修改"
            else
                findViewById<TextView>(R.id.pwd_tv).text = "设置"

            gender = it.gender
            // Any value other than "male", null included, shows "女".
            findViewById<TextView>(R.id.sex_tv).text = if (gender == "male") "男" else "女"
            findViewById<TextView>(R.id.s_tv).text = if (gender == "male") "男" else "女"

            // ms.toLong() is used as epoch milliseconds and formatted in the default time zone,
            // e.g. 86400000 becomes "1970-01-02" when that zone is UTC; when ms is null the
            // birthday field keeps its previous value.
            val ms = it.birthday
            if (ms != null){
                val sdf = SimpleDateFormat("yyyy-MM-dd")
                birthday = sdf.format(Date(ms.toLong()))
                findViewById<TextView>(R.id.birth_tv).text = birthday
            }else{
                findViewById<TextView>(R.id.birth_tv).text = "未设置"
            }
        }
    }

    /**
     * On success the profile is refetched so the screen shows what the server stored; on error the
     * field the caller changed keeps its new value locally and goes out again with the next edit.
     */
    private fun updateUserInfo(){
        showProgressDialog(false)

        // grade is sent as text, so 3 is sent as "3" and a null grade as "null".
        Api.setUserInfo(nickName, userPortrait, gender, grade.toString(), null, birthday, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("修改成功")
                    getUserInfo()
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

    //拍照
    private fun showCameraDialog(){
        // Both choices first request runtime permissions through requestPerm, and each acts only
        // in its onGranted callback.
        val dialog = CameraOpenDialog()
        dialog.resp = object : ResponseListener<CameraOpenDialog.SELECT>{
            override fun response(data: CameraOpenDialog.SELECT) {
                when(data){
                    CameraOpenDialog.SELECT.CAMERA -> {
                        // The uri returned by openCamera70 is kept so the REQUEST_OPEN_CAMERA
                        // result can decode the photo from it.
                        this@UserInfoActivity.requestPerm(permissions = {
                            add(Manifest.permission.CAMERA)
                        }, onGranted = { _, _ ->
                            uri = BitmapUtils.openCamera70(this@UserInfoActivity, REQUEST_OPEN_CAMERA)
                        }, onDenied = { _, _ ->
                        })
                    }
                    CameraOpenDialog.SELECT.ALBUM ->{
                        // The picker is launched only if some activity can handle ACTION_PICK;
                        // otherwise the choice does nothing.
                        this@UserInfoActivity.requestPerm(permissions = {
                            add(Manifest.permission.READ_EXTERNAL_STORAGE)
                            add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        } , onGranted = {
                            _, _ ->
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            if (intent.resolveActivity(packageManager) != null)
                                startActivityForResult(intent, REQUEST_SELECT_ALBUM)
                        }, onDenied = {
                            _, _ ->
                            // do nothing
                        })
                    }
                }
            }

        }
        dialog.show(fragmentManager, "cod")
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled or failed result returns here, before the current bitmap is recycled.
        if (resultCode != Activity.RESULT_OK) return

        // Frees the previous image before any branch replaces the field.
        if (bitmap != null)
            bitmap!!.recycle()

        // Results from the password (10) and phone (11) screens only trigger a refetch so the
        // changed state is shown.
        if (requestCode == 10 || requestCode == 11){
            if (resultCode == RESULT_OK)
                getUserInfo()
        }else if (requestCode == REQUEST_SELECT_ALBUM){
            // The picked image's uri is taken from the returned intent, decoded, then handed to
            // cropPortrait.
            uri = BitmapUtils.parseIntent2Bitmap(data!!, this)
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            // The crop result arrives as REQUEST_CROP and reads uri, so this value must not be
            // overwritten before then.
            uri = BitmapUtils.cropPortrait(this, uri!!, REQUEST_CROP)
        } else if (requestCode == REQUEST_OPEN_CAMERA){
            // uri was set by openCamera70 when the camera was launched, or restored from the saved
            // state.
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            uri = BitmapUtils.cropPortrait(this, uri!!, REQUEST_CROP)
        }else if (requestCode == REQUEST_CROP){
            // Decodes the cropped file, passes it through reduce and compressImage, and uploads
            // the result.
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            bitmap = BitmapUtils.reduce(bitmap!!, 200, 200, true)
            bitmap = BitmapUtils.compressImage(bitmap!!, 200)
            //上传头像
            upload(bitmap!!)
        }
    }

    // 处理图片
    private fun upload(bm: Bitmap) {
        // The phone number is an argument to MyOSS.upload; without it the method returns before
        // any progress dialog is shown.
        if (MyApplication.loginUser?.phoneNumber == null) return
        showProgressDialog(false)

        // Writes the processed bitmap back to a uri; if that gives null, the elvis branch below
        // only closes the progress dialog.
        uri = BitmapUtils.bitmap2uri(bm, context)

        uri?.let {
            MyOSS.upload(MyApplication.appContext, it, MyApplication.loginUser!!.phoneNumber!!, "test", object : Cback<String> {
                    override fun onSuccess(data: String) {
                        runOnUiThread {
                            dialogCancel()
                            // The string reported on success becomes the portrait, and
                            // updateUserInfo saves it with the other profile fields; bm is
                            // recycled only on this path.
                            userPortrait = data
                            bm.recycle()
                            updateUserInfo()
                        }
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        runOnUiThread {
                            dialogCancel()
                            showErrMsg(errCode, errorDesc)
                        }
                    }
                })
        } ?: dialogCancel()

    }

    override fun clickButton(v: View) {
        // Every click, the back button included, is ignored until the profile has loaded.
        if (!dataLoaded) return

        when(v.id){
            R.id.back_btn-> finish()
            R.id.portrait_riv-> showCameraDialog()
            R.id.nick_layout -> {
                val dialog = CommonInputDialog()
                dialog.title = "设置昵称"
                dialog.resp = ResponseListener<String> {
                    // isEmpty rejects only the empty string, so a nickname of spaces is accepted.
                    if (it.isEmpty())
                        showMessage("请输入昵称")
                    else {
                        nickName = it
                        updateUserInfo()
                    }
                }
                dialog.show(fragmentManager, "")
            }
            // Request code 11 brings the phone screen's result back to onActivityResult, which
            // refetches the profile.
            R.id.phone_layout -> startActivityForResult(Intent(context, ResetPhoneActivity::class.java), 11)
            R.id.wechat_layout -> {
                // A bound account asks for confirmation before unbind; an unbound one starts
                // authorization through preBind.
                if (wechat)
                    AlertDialog.Builder(context).create().let {
                        it.setTitle("确定解绑微信吗?")
                        it.setButton(DialogInterface.BUTTON_POSITIVE, "确定") { _,_ ->
                            unbind()
                        }
                        it.setButton(DialogInterface.BUTTON_NEGATIVE, "取消"){ _,_ ->

                        }
                        it.show()
                    }
                else
                    preBind()
            }
            R.id.sex_layout -> {
                val dialog = PicGenderDialog()
                dialog.resp = ResponseListener<String> {
                    // The value from the dialog is sent as given, with no mapping.
                    gender = it
                    updateUserInfo()
                }
                dialog.show(fragmentManager, "")
            }
            R.id.birth_layout -> {
                val dialog = DatePickDialog()
                dialog.resp = ResponseListener<String> {
                    // The dialog's string replaces the yyyy-MM-dd value formatted in bindView and
                    // is sent as given.
                    birthday = it
                    updateUserInfo()
                }
                dialog.show(fragmentManager, "")
            }
            // Request code 10 brings the password screen's result back, which refetches the
            // profile so the label can change between "设置" and "修改".
            R.id.pwd_layout -> startActivityForResult(Intent(context, PassWordActivity::class.java), 10)
            R.id.class_layout -> {
                val dialog = GradePickerDialog()
                dialog.resp = object : ResponseListener<Int>{
                    override fun response(data: Int) {
                        grade = data
                        updateUserInfo()
                    }
                }
                dialog.show(fragmentManager, "")
            }
        }
    }

    //发起微信授权
    private fun preBind(){
        // The !! throws if iwxapi is null. The receiver registered in initViews picks up a code
        // broadcast under Constants.ACTION_WECHAT_CODE and passes it to resetWechat.
        if (MyApplication.iwxapi!!.isWXAppInstalled){
            val req = SendAuth.Req()
            req.scope = "snsapi_userinfo"
            req.state = "diandi_wx_login"//自定义字段
            MyApplication.iwxapi!!.sendReq(req)
        }else{
            showMessage("您还未安装微信客户端")
        }
    }

    private fun unbind(){
        showProgressDialog(false)
        // On success the refetch updates the wechat flag and switch image through bindView.
        Api.unsetWechat(object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("解绑成功")
                    getUserInfo()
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
     * Below Android 6.0 these permissions are granted at install time, so it returns true.
     * Otherwise it counts each of the four permissions not granted; for example, with only
     * RECORD_AUDIO missing, needPermission becomes [RECORD_AUDIO] and it returns false.
     */
    private fun checkPermission(): Boolean{
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true
        var i = 0
        needPermission.clear()
        if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ++i
            needPermission.add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            ++i
            needPermission.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        }
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED){
            ++i
            needPermission.add(Manifest.permission.CAMERA)
        }
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            ++i
            needPermission.add(Manifest.permission.RECORD_AUDIO)
        }
        return i == 0
    }

    //绑定新微信
    private fun resetWechat(code: String){
        // Sends the authorization code; on success the refetch turns the switch on when
        // isBindingWeixin comes back true.
        showProgressDialog(false)
        Api.setWechat(code, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()
                    showMessage("绑定成功!")
                    getUserInfo()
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

    override fun onDestroy() {
        // Unregisters so the local broadcast manager no longer holds a receiver that refers to
        // this destroyed activity.
        lbm.unregisterReceiver(receiver)
        super.onDestroy()
    }
}
