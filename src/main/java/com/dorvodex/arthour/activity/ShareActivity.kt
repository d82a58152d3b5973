/*
 * Lets a logged-in user publish a post made of uploaded images and text, and optionally share a
 * card drawn from the screen to WeChat. Images come in through onActivityResult from the album or
 * camera. They are turned upright and uploaded by MyOSS, and the strings returned for them collect
 * in dataList, which the horizontal list shows and the image pager can trim. Submitting runs check
 * and then a callback chain: pubCircle, and if the share box is ticked, drawing card_layout1 into
 * a bitmap, then share2wx, setEfficiency and addRecording, each started only from the previous
 * step's success. The flags inProgress and published guard that chain, and onDestroy recycles
 * whichever bitmaps were created.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseHorizActivity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.CourseSumEntity
import com.dorvodex.arthour.dialog.CameraOpenDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.BitmapUtils
import com.dorvodex.arthour.util.MyOSS
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.util.ShareUtil
import com.dorvodex.arthour.view.NestedRecyclerView
import com.dorvodex.arthour.view.RoundedImageView
import com.dorvodex.arthour.zxing.encoding.EncodingUtils

class ShareActivity : BaseHorizActivity() {

    /**
     * Read from the launching intent in initViews, falling back to an empty string. It is shown on
     * the card as the title and sent along with addRecording.
     */
    lateinit var courseName : String

    override fun onDestroy() {
        // cardBitmap exists only if the share-to-WeChat path ran.
        if(cardBitmap!=null)cardBitmap!!.recycle()
        // the QR code is generated on a background thread and may not exist yet
        if(::qrBitmap.isInitialized)qrBitmap.recycle()
        if(bitmap!=null)bitmap!!.recycle()
        super.onDestroy()
    }

    /**
     * Each choice first asks for its permissions through requestPerm, using a builder block that
     * adds them. The second lambda runs when they are granted, and the third, empty one leaves a
     * refusal silent. Results come back to onActivityResult under REQUEST_SELECT_ALBUM or
     * REQUEST_OPEN_CAMERA.
     */
    private fun showCameraDialog(){
        val dialog = CameraOpenDialog()
        dialog.resp = object : ResponseListener<CameraOpenDialog.SELECT> {
            override fun response(select: CameraOpenDialog.SELECT) {
                when (select) {
                    CameraOpenDialog.SELECT.ALBUM -> {
                        this@ShareActivity.requestPerm({
                            add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
                            add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        }, {_,_->
                            val intent = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            // The picker is started only when some activity can handle
                            // ACTION_PICK; otherwise the tap does nothing.
                            if (intent.resolveActivity(packageManager) != null) {
                                startActivityForResult(intent, REQUEST_SELECT_ALBUM )
                            }
                        },{_, _ ->})
                    }
                    CameraOpenDialog.SELECT.CAMERA -> {
                        this@ShareActivity.requestPerm({
                            add(android.Manifest.permission.CAMERA)
                        }, {_,_->
                            uri = BitmapUtils.openCamera70(this@ShareActivity, REQUEST_OPEN_CAMERA)
                        },{_, _ ->})
                    }
                    else -> {}
                }
            }
        }
        dialog.show(fragmentManager, "cod")
    }

    /**
     * bitmap holds the latest decoded image and uri holds the latest image location. uri is
     * overwritten by the camera, the album result and upload in turn.
     */
    var bitmap : Bitmap? = null
    var uri: Uri? = null

    override fun onSaveInstanceState(outState: Bundle) {
        // The camera's file uri outlives a recreation of this screen while the camera is in front.
        outState.putParcelable("uri", uri)
        super.onSaveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled results change nothing. Any accepted result recycles the previous bitmap
        // before a new one is decoded.
        if(resultCode!= RESULT_OK)return
        if(bitmap!=null)bitmap!!.recycle()
        if (requestCode == REQUEST_SELECT_ALBUM) {
            // The picked uri is kept, its real file path is used to read the stored rotation, and
            // the rotated bitmap is what gets uploaded.
            uri = BitmapUtils.parseIntent2Bitmap(data!!,this)
            bitmap = BitmapUtils.uri2bitmap(uri!!,this)
            val path = BitmapUtils.getRealFilePath(context, uri)
            val bitmapDegree = BitmapUtils.getBitmapDegree(path.toString())
            // 把图片旋转为正的方向
            bitmap = BitmapUtils.rotateBitmapByDegree(bitmap!!,bitmapDegree)
            upload(bitmap!!)
        }else if (requestCode == REQUEST_OPEN_CAMERA){
            // The camera returns no data here, so this relies on uri having been set by
            // openCamera70 before the camera opened, or restored from the saved state.
            bitmap = BitmapUtils.uri2bitmap(uri!!,this)
            val path = BitmapUtils.getRealFilePath(context, uri)
            val bitmapDegree = BitmapUtils.getBitmapDegree(path.toString())
            // 把图片旋转为正的方向
            bitmap = BitmapUtils.rotateBitmapByDegree(bitmap!!,bitmapDegree)
            upload(bitmap!!)
        } else if (requestCode == REQUEST_CROP) {
            bitmap = BitmapUtils.uri2bitmap(uri!!,this)
        }else if (requestCode == 10) {
            dataList.clear()
            if (data != null) {
                val result = data.getStringArrayListExtra("result")
                dataList.addAll(result!!)
            }
            adapter.notifyDataSetChanged()
      }
    }

    /**
     * inProgress is true from a submit until its chain fails or finishes.
     */
    var inProgress = false
    // Set once the post is published, so no later submit publishes it again.
    var published = false
    /**
     * Nothing happens, not even the progress dialog, when the user has no phone number. The number
     * and "work" are passed to MyOSS.upload alongside the uri.
     */
    private fun upload(bm:Bitmap){
        if(MyApplication.loginUser?.phoneNumber==null)return
        showProgressDialog(false)
        // The bitmap is written back to a uri because MyOSS.upload takes a uri, not a bitmap. A
        // null result just closes the dialog.
        uri = BitmapUtils.bitmap2uri(bm, context)
        if (uri != null) {
            MyOSS.upload(MyApplication.appContext, uri!!,MyApplication.loginUser!!.phoneNumber!!,"work", object : Cback<String> {
                override fun onSuccess(data: String) {
                    // Upload callbacks are moved to the UI thread before touching the dialog, the
                    // list or the adapter.
                    runOnUiThread {
                        dialogCancel()
                        bm.recycle()
                        // The string returned on success is added to dataList. The adapter later
                        // hands it to Glide as an image source, and pubCircle and addRecording
                        // send it.
                        dataList.add(data)
                        adapter.notifyDataSetChanged()
                    }
                }
                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        } else dialogCancel()
    }


    private lateinit var input : String
    private lateinit var qrBitmap : Bitmap
    private var cardBitmap : Bitmap?=null
    private val PERMISSIONS_REQUEST = 1
    val REQUEST_OPEN_CAMERA = 2
    val REQUEST_SELECT_ALBUM = 3
    private val REQUEST_CROP = 4
    private var needPermission = ArrayList<String>()
    /**
     * Side length in pixels of the QR code, 60dp on this device.
     */
    private val dp60 = ScreenUtils.dp2px(MyApplication.appContext,60f)
    /**
     * A result counts as granted only if every entry is PERMISSION_GRANTED. For example, [GRANTED,
     * DENIED] gives 1 of 2 and shows the message. An empty array gives 0 of 0 and opens the
     * dialog.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PERMISSIONS_REQUEST == requestCode) {
            val granted = ArrayList<Int>()
            grantResults.forEach {
                if (it == PackageManager.PERMISSION_GRANTED)granted.add(it)
            }
            if (granted.size == grantResults.size) {
                showCameraDialog()
            } else {
                showMessage("请打开权限")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    val dataList = ArrayList<String>()
    private lateinit var adapter : BaseRecyclerAdapter<String>

    override fun clickButton(v: View) {
        when(v.id){
            R.id.iv_title_back ->finish()
            R.id.iv_camera -> {
                showCameraDialog()
            }
            R.id.bt_submit -> {
                // inProgress blocks repeat submits while requests are pending. Every error path
                // clears it, and so does the final success; published blocks them once the post is
                // out, so a failed share cannot publish it again. The path without sharing
                // finishes the activity instead.
                if(inProgress || published)return
                if(!check())return
                inProgress = true
                showProgressDialog(false)
                // input was filled by check just before, so the text sent is the box's content at
                // the moment of submitting.
                Api.pubCircle(input,dataList,object : Cback<BaseEntity> {
                    override fun onSuccess(data: BaseEntity) {
                        // Set off the UI thread as soon as the post exists, before any share step
                        // runs.
                        published = true
                        runOnUiThread {
                            dialogCancel()
                            // Without the share box ticked, a published post simply closes the
                            // screen. inProgress stays true, but the activity is finishing.
                            if(findViewById<CheckBox>(R.id.pub2_cb).isChecked) {
                                // The card is drawn 300 ms later, into a bitmap sized to the
                                // layout's current width and height. What is on screen then is
                                // what gets shared.
                                findViewById<LinearLayout>(R.id.card_layout1).postDelayed({
                                    cardBitmap = Bitmap.createBitmap(findViewById<LinearLayout>(R.id.card_layout1).width, findViewById<LinearLayout>(R.id.card_layout1).height, Bitmap.Config.ARGB_8888)
                                    findViewById<LinearLayout>(R.id.card_layout1).draw(Canvas(cardBitmap!!))
                                    // The 1 passed here and to setEfficiency is handed on
                                    // unchanged; its meaning lies inside those calls.
                                    ShareUtil.share2wx(context, cardBitmap!!,1, object : Cback<String> {
                                        override fun onSuccess(data: String) {
                                            runOnUiThread {
                                                showProgressDialog(true)
                                                Api.setEfficiency(null,1,null,null,object : Cback<BaseEntity> {
                                                    override fun onSuccess(data: BaseEntity) {
                                                        runOnUiThread {
                                                            Api.addRecording(dataList,courseName,object : Cback<BaseEntity> {
                                                                override fun onSuccess(data: BaseEntity) {
                                                                    inProgress = false
                                                                    runOnUiThread {
                                                                        dialogCancel()
                                                                        finish()
                                                                    }
                                                                }
                                                                override fun onErr(errCode: Int, errorDesc: String) {
                                                                    inProgress = false
                                                                    runOnUiThread {
                                                                        dialogCancel()
                                                                        showErrMsg(errCode,errorDesc)
                                                                    }
                                                                }
                                                            })
                                                        }
                                                    }
                                                    override fun onErr(errCode: Int, errorDesc: String) {
                                                        inProgress = false
                                                        runOnUiThread {
                                                            dialogCancel()
                                                            showErrMsg(errCode,errorDesc)
                                                        }
                                                    }
                                                })
                                            }
                                        }
                                        // The progress dialog was already dismissed after
                                        // pubCircle, so a share failure only shows the error.
                                        // published stays true, so the post cannot be resubmitted.
                                        override fun onErr(errCode: Int, errorDesc: String) {
                                            inProgress = false
                                            runOnUiThread {
                                                showErrMsg(errCode, errorDesc)
                                            }
                                        }
                                    })
                                },300)
                            }else finish()
                        }
                    }
                    override fun onErr(errCode: Int, errorDesc: String) {
                        inProgress = false
                        runOnUiThread {
                            dialogCancel()
                            showErrMsg(errCode, errorDesc)
                        }
                    }
                })
            }
        }
    }

    override fun initViews() {
        setContentView(R.layout.activity_share)
        // Restores the camera uri saved in onSaveInstanceState. It stays null on a fresh start.
        uri = savedInstanceState?.getParcelable("uri")
        // The caller receives RESULT_OK however this screen is left, including via the back
        // button.
        setResult(Activity.RESULT_OK)
        courseName = intent.getStringExtra("courseName")?:""
        // The adapter is bound to dataList itself, so changes to that list appear after
        // notifyDataSetChanged.
        adapter = object : BaseRecyclerAdapter<String>(context, R.layout.item_share, dataList){
            override fun bindData(holder: SuperHolder, position: Int, bean: String?) {
                Glide.with(this@ShareActivity.context).load(bean).into(holder.convertView.findViewById<RoundedImageView>(R.id.cell_riv))
                holder.convertView.setOnClickListener {
                    // Each tap opens the pager with the full list and the tapped position. It
                    // returns under code 10 to onActivityResult.
                    val intent = Intent(this@ShareActivity.context,ImagePagerActivity::class.java)
                    intent.putExtra("image_urls",dataList)
                    intent.putExtra("image_index",position)
                    intent.putExtra("method","handle")
                    startActivityForResult(intent,10)
                }
            }
        }
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<NestedRecyclerView>(R.id.listv).layoutManager = manager
        findViewById<NestedRecyclerView>(R.id.listv).adapter = adapter

        // The QR code is built off the main thread. onDestroy checks that qrBitmap exists before
        // recycling it.
        Thread {
            // With a logged-in user id, the invite address is Constants.inviteURL followed by that
            // id; otherwise the literal fallback is encoded.
            val url = if(MyApplication.loginUser?.id!=null) Constants.inviteURL+MyApplication.loginUser?.id else "testContent://abc.123.com"
            qrBitmap = EncodingUtils.createQRCode(url, dp60, dp60, null)
            runOnUiThread {
                findViewById<ImageView>(R.id.qrcode).setImageBitmap(qrBitmap)
            }
        }.start()

        findViewById<TextView>(R.id.name_tv).text = MyApplication.loginUser?.nickName + "的妙笔时光"
        findViewById<TextView>(R.id.cname_tv).text = "《$courseName》"
        Glide.with(context).load(MyApplication.loginUser?.userPortrait).error(R.mipmap.portrait_df).into(findViewById<RoundedImageView>(R.id.portrait_riv))
        // The day count falls back to 1 when the response carries none. Errors are ignored,
        // leaving the text as the layout defines it.
        Api.getSum(object : Cback<CourseSumEntity> {
            override fun onSuccess(data: CourseSumEntity) {
                runOnUiThread {
                    findViewById<TextView>(R.id.time_tv).text = "第${data.data?.day?:1}天"
                }
            }
            override fun onErr(errCode: Int, errorDesc: String) {
            }
        })
    }

    /**
     * Stores the typed text in input for pubCircle. Images are checked before text, so with
     * neither only the image message appears.
     */
    private fun check(): Boolean {
        input = findViewById<EditText>(R.id.input_et).text.toString()
        // At least one uploaded image is required.
        if(dataList.size==0){
            showMessage("请至少添加一张图片")
            return false
        } else  if(input.isEmpty()){
            showMessage("请输入文字")
            return false
        }
        return true
    }
}
