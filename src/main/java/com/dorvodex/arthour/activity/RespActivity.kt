/*
 * Collects a feedback report: the user picks one of four fixed categories in a two-column grid,
 * types a description, may attach one picture, and then submits it all through Api.feedBack. A
 * picture comes from the album picker or the camera, passes through a crop screen, is decoded and
 * shrunk, and is uploaded with MyOSS; the returned string is kept in img and sent with the report.
 * The uri and bitmap fields carry the picture between separate onActivityResult callbacks, so the
 * camera and crop steps depend on the uri stored by the step before. The category index and the
 * description are read only at submit time.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.MediaStore
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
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

class RespActivity : BaseActivity() {

    /**
     * Holds the picture's location between steps: it is set by openCamera70 before the camera
     * opens, or from the picker's result, then replaced by the crop target, and finally by the uri
     * of the shrunk bitmap.
     */
    private var uri:Uri? = null
    private lateinit var adapter:BaseRecyclerAdapter<String>
    /**
     * The most recently decoded picture; it is recycled at the start of every successful activity
     * result before being replaced.
     */
    private var bitmap: Bitmap?=null
    /**
     * The upload result for the attached picture, or null when none is attached or after deletion;
     * it is passed as-is to Api.feedBack.
     */
    private var img:String? = null
    /**
     * Assigned only in check(), so the submit code may read it only after check() has run.
     */
    private lateinit var input:String

    private val datas = arrayListOf("课程不满意","客服不满意","需要技术支持","其他")

    /**
     * Index into datas of the selected category; it starts at 0, so the first option is
     * preselected and a category is always sent.
     */
    internal  var checked = 0
    internal  val ckTcolor = Color.WHITE
    /**
     * These initializers run when the activity object is constructed, so MyApplication.appContext
     * must already be set by then.
     */
    internal  val ucTcolor = ContextCompat.getColor(MyApplication.appContext,R.color.black)
    /**
     * The same two Drawable objects are assigned as the background of every item; only the
     * reference is switched per item.
     */
    internal  val ckBg = ContextCompat.getDrawable(MyApplication.appContext,R.drawable.resp_ck_bg)
    internal  val ucBg = ContextCompat.getDrawable(MyApplication.appContext,R.drawable.resp_df_bg)

    /**
     * The request codes must stay distinct, since onActivityResult and onRequestPermissionsResult
     * tell the flows apart only by these values.
     */
    private val PERMISSIONS_REQUEST = 0x001
    internal val REQUEST_OPEN_CAMERA = 0x002
    internal val REQUEST_SELECT_ALBUM = 0x003
    private val REQUEST_CROP = 0x004

    private var needPermission=ArrayList<String>()

    override fun initViews() {
        setContentView(R.layout.activity_resp)


        val manager = GridLayoutManager(context,2)
        adapter = object : BaseRecyclerAdapter<String>(context,R.layout.item_resp,datas){
            override fun bindData(holder: SuperHolder, position: Int, bean: String?) {
                val convertView = holder.convertView
               bean?.let {
                   convertView.findViewById<TextView>(R.id.content_tv).text = it

                   // Exactly one position matches checked, and it gets the white text, selected
                   // background and visible check mark; every other item gets the defaults.
                   val isChecked = (position == checked)

                   convertView.findViewById<TextView>(R.id.content_tv).setTextColor(if(isChecked)ckTcolor else ucTcolor)
                   convertView.findViewById<FrameLayout>(R.id.container_layout).background = if(isChecked)ckBg else ucBg
                   convertView.findViewById<ImageView>(R.id.check_iv).visibility = if(isChecked) View.VISIBLE else View.GONE

                   convertView.setOnClickListener {
                       // Rebinding every item is what clears the highlight on the old selection;
                       // refreshing only the tapped item would leave two items highlighted.
                       checked = position
                       notifyDataSetChanged()
                   }
               }
            }
        }
        findViewById<NestedRecyclerView>(R.id.option_list).layoutManager = manager
        findViewById<NestedRecyclerView>(R.id.option_list).adapter = adapter

        findViewById<TextView>(R.id.title_tv).text = "意见反馈"

        findViewById<EditText>(R.id.input_et).addTextChangedListener(object :TextWatcher{
            override fun afterTextChanged(s: Editable?) {
                val string = s.toString()
                // Both branches show the character count: for example, "abc" shows "3" and an
                // empty field shows "0".
                if(string.isNullOrEmpty()){
                    findViewById<TextView>(R.id.count_tv).text = "0"
                }else{
                    findViewById<TextView>(R.id.count_tv).text = "${string.length}"
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) { }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {  }
        } )
    }

    private fun check():Boolean{
        // Saves the description into input, which the submit branch reads; on empty text a prompt
        // is shown and submission stops.
        input = findViewById<EditText>(R.id.input_et).text.toString()
        if(input.isNullOrEmpty()){
            showMessage("请描述您遇到的问题")
            return false
        }
        return true
    }

    override fun clickButton(v: View) {
        when(v.id){
            R.id.back_btn->{
                finish()
            }
            R.id.submit_btn->{
                if(check()){
                    // The progress dialog opened here is closed by dialogCancel in either
                    // callback, and both callbacks switch to the UI thread before touching views.
                    showProgressDialog(false)
                    // content is "<selected option>_<description>"
                    Api.feedBack(MyApplication.loginUser?.nickName.toString(),"${datas[checked]}_$input", img,
                        object : Cback<BaseEntity> {
                            override fun onSuccess(data: BaseEntity) {
                                runOnUiThread {
                                    dialogCancel()
                                    val dialog = AlertDialog.Builder(context).create()
                                    dialog.setTitle("反馈已提交,感谢您的反馈!")
                                    dialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定",
                                        DialogInterface.OnClickListener { _, _ -> finish() })
                                    dialog.show()
                                }
                            }

                            override fun onErr(errCode: Int, errorDesc: String) {
                                runOnUiThread {
                                    dialogCancel()
                                    showErrMsg(errCode,errorDesc)
                                }
                            }
                        }
                    )
                }
            }
            R.id.add_btn->{
                showCameraDialog()
            }
            R.id.del_btn->{
                // Deleting only clears img and swaps the preview back to the add button; no MyOSS
                // call is made, and the next submit sends null for the image.
                val dialog = AlertDialog.Builder(context).create()
                dialog.setTitle("确定要删除图片吗!")
                dialog.setButton(DialogInterface.BUTTON_POSITIVE,"确定",
                    DialogInterface.OnClickListener { _, _ ->
                        img = null
                        findViewById<RoundedImageView>(R.id.source_riv).visibility = View.GONE
                        findViewById<TextView>(R.id.add_btn).visibility = View.VISIBLE
                    })

                dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"取消",
                    DialogInterface.OnClickListener { _, _ -> })

                dialog.show()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Any cancelled or failed result returns here, leaving uri, bitmap and img as they were.
        if (Activity.RESULT_OK != resultCode ) { return }
        bitmap?.let { it.recycle() }
        if(requestCode == REQUEST_SELECT_ALBUM){
            // A picker result must carry data, from which the picked picture's uri is taken.
            uri =  BitmapUtils.parseIntent2Bitmap(data!!, this)
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            // The crop output goes to the returned uri, which the REQUEST_CROP branch reads back.
            uri = BitmapUtils.cropPortrait(this, uri!!, REQUEST_CROP)
        }else if(requestCode == REQUEST_OPEN_CAMERA ){
            // Relies on uri having been set by openCamera70 in showCameraDialog before the camera
            // was launched; nothing from the result intent is read here.
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            uri = BitmapUtils.cropPortrait(this, uri!!, REQUEST_CROP)
        }else if(requestCode == REQUEST_CROP){
            // shrink the cropped image before uploading it
            bitmap = BitmapUtils.uri2bitmap(uri!!, this)
            bitmap = BitmapUtils.reduce(bitmap!!, 500, 500, true)
            upload(bitmap!!)
        }
    }

    private fun upload(bm: Bitmap) {
       // Without a logged-in user's phone number nothing happens: no dialog is shown, no upload
       // runs and no picture is attached.
       if(MyApplication.loginUser?.phoneNumber != null){
           showProgressDialog(false)
           // The shrunk bitmap is written out to a new uri because MyOSS.upload takes a uri, not a
           // bitmap.
           uri = BitmapUtils.bitmap2uri(bm, context)
           if (uri != null) {
               // The phone number and "feedback" are passed along with the uri; the string
               // returned on success becomes img.
               MyOSS.upload(MyApplication.appContext,
                   uri!!,
                   MyApplication.loginUser!!.phoneNumber!!,
                   "feedback",
                   object : Cback<String> {
                       override fun onSuccess(data: String) {
                           runOnUiThread {
                               dialogCancel()
                               // bm is recycled only after a successful upload; the preview is
                               // then loaded by Glide from img rather than from the bitmap.
                               bm.recycle()
                               img = data
                               findViewById<RoundedImageView>(R.id.source_riv).visibility = View.VISIBLE
                               findViewById<TextView>(R.id.add_btn).visibility = View.GONE
                               Glide.with(context).load(img).into(findViewById<RoundedImageView>(R.id.source_riv))
                           }
                       }

                       override fun onErr(errCode: Int, errorDesc: String) {
                           runOnUiThread {
                               dialogCancel()
                               showErrMsg(errCode,errorDesc)
                           }
                       }
                   }
               )
           }
       }
    }


    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PERMISSIONS_REQUEST == requestCode) {
            // The camera dialog reopens only if every requested permission was granted.
            if (grantResults.toList().filter { it == PackageManager.PERMISSION_GRANTED }.size == grantResults.size) {
                showCameraDialog()
            } else {
                showMessage("请打开权限")
            }
        }
        // The base handling runs for every request code, including ones this activity ignores.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    private fun showCameraDialog(){
        val dialog = CameraOpenDialog()
        // The dialog reports which source was chosen; each case asks requestPerm for its
        // permissions and launches the source from the second lambda.
        dialog.resp = object :ResponseListener<CameraOpenDialog.SELECT>{
            override fun response(select: CameraOpenDialog.SELECT) {
                when(select){
                    CameraOpenDialog.SELECT.ALBUM->{
                        this@RespActivity.requestPerm(
                            {
                                add("android.permission.READ_EXTERNAL_STORAGE")
                                add("android.permission.WRITE_EXTERNAL_STORAGE")
                            },
                            { list, all ->
                                val intent =  Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
                                // If no app can handle the pick intent, nothing is launched and
                                // nothing is shown to the user.
                                if (intent.resolveActivity(packageManager) != null) {
                                    startActivityForResult(intent, REQUEST_SELECT_ALBUM)
                                }
                            },
                            { list, all -> }
                        )
                    }
                    CameraOpenDialog.SELECT.CAMERA->{
                        this@RespActivity.requestPerm(
                            {
                                add("android.permission.CAMERA")
                            },
                            { list, all ->
                                uri =  BitmapUtils.openCamera70(this@RespActivity,REQUEST_OPEN_CAMERA)
                            },
                            { list, all -> }
                        )
                    }
                    else->{}
                }
            }
        }
        // Uses the framework fragmentManager with the tag "cod".
        dialog.show(fragmentManager,"cod")
    }
}
