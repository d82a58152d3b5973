/*
 * Lets the user attach images from the camera or the photo album, uploads each one through MyOSS
 * and collects the returned strings in dataList, which a horizontal list shows as thumbnails. The
 * flow runs clickButton, then showCameraDialog and requestPerm, then a camera or gallery activity,
 * then onActivityResult, which decodes and rotates the bitmap and passes it to upload. A
 * successful upload appends to dataList. Tapping a thumbnail opens ImagePagerActivity, and the
 * list it returns under request code 10 replaces dataList. The right button calls check and then
 * pubMyWork, which submits the text and images as homework or through Api.pubCircle, depending on
 * the "homework" extra.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.dialog.CameraOpenDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.BitmapUtils
import com.dorvodex.arthour.util.MyOSS
import com.dorvodex.arthour.view.NestedRecyclerView
import com.dorvodex.arthour.view.RoundedImageView

class AddNewWorkActivity : BaseActivity(){

    /**
     * Binds each string in dataList to one thumbnail cell; it must be notified after every change
     * to dataList.
     */
    private lateinit var adapter: BaseRecyclerAdapter<String>
    /**
     * Latest decoded image. Each RESULT_OK result recycles it before a new image replaces it.
     */
    private var bitmap: Bitmap? = null
    /**
     * Set when a submission starts and cleared only on error. On success the screen finishes, so
     * repeated taps while a request is pending are ignored.
     */
    private var inProcess:Boolean = false
    /**
     * Filled by check from the text field. pubMyWork reads it with !! only after check returned
     * true.
     */
    private var input:String? = null
    /**
     * Keeps the camera's output uri between opening the camera and its result. The album branch
     * and bitmap2uri in upload also overwrite it.
     */
    var uri: Uri? = null
    /**
     * Compared against requestCode in onRequestPermissionsResult.
     */
    private val PERMISSIONS_REQUEST = 1
    val REQUEST_OPEN_CAMERA = 2
    val REQUEST_SELECT_ALBUM = 3
    private val REQUEST_CROP = 4

    private var needPermission = arrayListOf<String>()

    override fun onSaveInstanceState(outState: Bundle) {
        // The camera's file uri outlives a recreation of this screen while the camera is in front.
        outState.putParcelable("uri", uri)
        super.onSaveInstanceState(outState)
    }

    private fun showCameraDialog() {
        val dialog = CameraOpenDialog()
        dialog.resp = object : ResponseListener<CameraOpenDialog.SELECT> {
            override fun response(select: CameraOpenDialog.SELECT) {
                when (select) {
                    CameraOpenDialog.SELECT.CAMERA -> {
                        // The first lambda adds the permissions to ask for, the second opens the
                        // camera and stores its file uri, and the third is empty, so a refusal
                        // does nothing.
                        this@AddNewWorkActivity.requestPerm({ add(Manifest.permission.CAMERA) }, { _, _ ->
                            uri = BitmapUtils.openCamera70(this@AddNewWorkActivity, REQUEST_OPEN_CAMERA)
                        }, { _, _ -> })
                    }
                    CameraOpenDialog.SELECT.ALBUM -> {
                        this@AddNewWorkActivity.requestPerm({
                            add("android.permission.READ_EXTERNAL_STORAGE")
                            add("android.permission.WRITE_EXTERNAL_STORAGE")
                        }, { _, _ ->
                            val intentToPickPic = Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                            // If no activity can handle the pick intent, nothing starts and the
                            // tap has no effect.
                            if (intentToPickPic.resolveActivity(packageManager) != null) {
                                startActivityForResult(intentToPickPic, REQUEST_SELECT_ALBUM)
                            }
                        }, { _, _ -> })
                    }
                }
            }
        }
        dialog.show(fragmentManager, "cod")
    }



    override fun initViews() {
        setContentView(R.layout.activity_add_new_work)
        // Restores the uri saved in onSaveInstanceState; on a first launch there is no saved state
        // and it stays null.
        uri = savedInstanceState?.getParcelable("uri")
        // The "homework" extra sets the title and button text here, and pubMyWork later reads it
        // to pick the endpoint.
        if (intent.getBooleanExtra("homework", false)) {
            findViewById<TextView>(R.id.title_tv).text = "完成作业"
            findViewById<TextView>(R.id.right_btn).text = "提交"
        } else {
            findViewById<TextView>(R.id.title_tv).text = "发布练习"
            findViewById<TextView>(R.id.right_btn).text = "发布"
        }
        // Each cell loads its string with Glide. A tap opens the pager with the whole list and the
        // tapped index under request code 10, and onActivityResult takes back the edited list.
        adapter = object : BaseRecyclerAdapter<String>(context, R.layout.item_pub_work, dataList) {
            override fun bindData(holder: SuperHolder, position: Int, bean: String?) {
                Glide.with(this@AddNewWorkActivity.context).load(bean).into(holder.convertView.findViewById<RoundedImageView>(R.id.cell_riv))
                holder.convertView.setOnClickListener { view ->
                    val intent = Intent(this@AddNewWorkActivity.context, ImagePagerActivity::class.java)
                    intent.putExtra("image_urls", dataList)
                    intent.putExtra("image_index", position)
                    intent.putExtra("method", "handle")
                    startActivityForResult(intent, 10)
                }
            }
        }
        val layoutManager = LinearLayoutManager(context)
        // Thumbnails scroll sideways rather than down.
        layoutManager.orientation = LinearLayoutManager.HORIZONTAL
        findViewById<NestedRecyclerView>(R.id.listv).layoutManager = layoutManager
        findViewById<NestedRecyclerView>(R.id.listv).adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Canceled or failed results leave the current bitmap and dataList untouched.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // The previous image is freed before any branch decodes a new one.
        if (bitmap != null) {
            bitmap!!.recycle()
        }
        if (requestCode == REQUEST_SELECT_ALBUM) {
            // The album returns the chosen image in data, so a RESULT_OK result here is expected
            // to carry data.
            uri = BitmapUtils.parseIntent2Bitmap(data!!, this)
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            // The degree comes from the image's real file path, and the bitmap is rotated by it
            // before upload.
            val photoDegree = BitmapUtils.getBitmapDegree("${BitmapUtils.getRealFilePath(context, uri)}")
            bitmap = BitmapUtils.rotateBitmapByDegree(bitmap!!, photoDegree)
            upload(bitmap!!)
        } else if (requestCode == REQUEST_OPEN_CAMERA) {
            // The camera returns no data here; the file uri was stored when the camera was opened
            // in showCameraDialog, or restored from the saved state.
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            val photoDegree = BitmapUtils.getBitmapDegree("${BitmapUtils.getRealFilePath(context, uri)}")
            bitmap = BitmapUtils.rotateBitmapByDegree(bitmap!!, photoDegree)
            upload(bitmap!!)
        }else if(requestCode == REQUEST_CROP){

        } else if (requestCode == 10) {
            // image pager returns the remaining image list
            dataList.clear()
            if (data != null) {
                val result = data.getStringArrayListExtra("result")
                if (result != null) {
                    dataList.addAll(result)
                }
            }
            adapter.notifyDataSetChanged()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (PERMISSIONS_REQUEST == requestCode) {
            // Keeps the entries equal to 0, the granted value. The dialog opens only when every
            // entry is granted, and an empty array also passes this test.
            val filter = grantResults.filter { a -> a == 0 }
            if (filter.size == grantResults.size) {
                showCameraDialog()
            } else {
                showMessage("请打开权限")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun upload(bm: Bitmap) {
        // Without a logged-in user that has a phone number, upload returns at once and shows no
        // dialog.
        if (MyApplication.loginUser?.phoneNumber != null) {
            showProgressDialog(false)
            // The bitmap is written out to get a uri for the upload; a null uri just closes the
            // progress dialog.
            uri = BitmapUtils.bitmap2uri(bm, context)
            if (uri != null) {
                // The uri, the user's phone number and "work" go to MyOSS. The string returned on
                // success is what dataList stores and what is later submitted.
                MyOSS.upload(MyApplication.appContext, uri!!, MyApplication.loginUser!!.phoneNumber!!, "work", object : Cback<String> {
                    override fun onSuccess(data: String) {
                        runOnUiThread {
                            dialogCancel()
                            // The uploaded bitmap is freed only on success; on error it stays
                            // until the next result recycles it.
                            bm.recycle()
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
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> {
                finish()
            }
            R.id.right_btn -> {
                // check fills input, so pubMyWork only sends text that was validated just now.
                if (check()) {
                    pubMyWork(input!!,dataList)
                }
            }
            R.id.add_img_iv -> {
                showCameraDialog()
            }
        }
    }

    private fun check(): Boolean {
        input = findViewById<EditText>(R.id.input_et).text.toString()
        // Images are checked first, so when both images and text are missing, only the image
        // message shows.
        if (dataList.size == 0) {
            showMessage("请至少添加一张图片")
            return false
        }
        if (input == null || input!!.length == 0) {
            showMessage("请输入文字")
            return false
        }
        return true
    }

    /**
     * Strings returned by uploads, in the order they were added; the adapter, the pager intent and
     * the submission all share this one list.
     */
    val dataList = arrayListOf<String>()


    private fun pubMyWork(brief:String, pics:ArrayList<String>) {
        // Ignores a second submission while one is still in flight.
        if (inProcess) return
        inProcess = true
        if(intent.getBooleanExtra("homework",false)){
            // In homework mode the "id" extra must be present, or the !! below throws.
            var cid=intent.getStringExtra("id")
            Api.submitHomework(cid!!,brief,pics,object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {
                    runOnUiThread {
                        showMessage("提交成功")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        inProcess = false
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        }else{
            Api.pubCircle(brief,pics,object : Cback<BaseEntity> {
                override fun onSuccess(data: BaseEntity) {
                    runOnUiThread {
                        showMessage("发布成功")
                        setResult(Activity.RESULT_OK)
                        finish()
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    runOnUiThread {
                        inProcess = false
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        }

    }

}
