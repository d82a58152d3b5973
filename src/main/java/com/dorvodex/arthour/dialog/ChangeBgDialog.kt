/*
 * Lets the user pick a share background from a pager of preset images plus one final custom page,
 * and reports the chosen page index through resp. initViews resets state, wires the confirm button
 * and calls initvp, which builds every page after the pager is posted. Tapping the custom page
 * opens CameraOpenDialog. The album or camera request is started on the host activity, so its
 * result reaches this dialog only when the host forwards it to onResult, which chains pick, crop
 * and rotation before drawing the image. The host must be an InviteActivity, whose bmp fills the
 * QR image views.
 */
package com.dorvodex.arthour.dialog

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.InviteActivity
import com.dorvodex.arthour.adapter.ViewPagerAdapter
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.dialog.CameraOpenDialog.SELECT
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.util.BitmapUtils
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.view.RoundedImageView

class ChangeBgDialog : BaseDialogFragment(Gravity.CENTER) {

    /**
     * Gets the selected page index. Indices below imgs.size are preset images, and the last index
     * is the custom page.
     */
    var resp : ResponseListener<Int>? = null

    /**
     * Pages handed to ViewPagerAdapter. The list is cleared and rebuilt in each posted initvp
     * pass.
     */
    var datas : ArrayList<View> = ArrayList()

    /**
     * Image sources that Glide loads into the preset pages. Null gives a pager holding only the
     * custom page.
     */
    var imgs: ArrayList<String>? = null
    var portrait: String = ""
    var days: String = ""
    var count: String = ""

    /**
     * Request codes passed to startActivityForResult and matched in onResult. Results are told
     * apart only by these values.
     */
    private val REQUEST_OPEN_CAMERA = 2
    private val REQUEST_SELECT_ALBUM = 3
    private val REQUEST_CROP = 4

    /**
     * Image location carried across the request chain: first the camera file or the picked image,
     * then the uri returned by crop43, which the crop step reads.
     */
    private var uri: Uri? = null
    var bitmap: Bitmap? = null

    /**
     * Background view of the custom page. It is set when that page is tapped and filled after
     * cropping.
     */
    private var showView: ImageView? = null

    /**
     * Becomes true once any request returns RESULT_OK. Confirm on the custom page is refused while
     * it is false.
     */
    private var pick : Boolean = false

    /**
     * Current pager page. It is -1 until initViews resets it to 0, then the first page listener
     * keeps it updated.
     */
    private var position: Int = -1

    override fun initViews() {
        position = 0
        pick = false
        v = inflater.inflate(R.layout.dialog_changebg, null, false)
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            // The last page is the custom one. With 3 images datas holds 4 pages, so at position 3
            // with nothing picked the prompt shows instead of confirming.
            if (position == datas.size - 1 && !pick) {
                showMsg("请选择图片")
            } else {
                resp?.response(position)
                dismiss()
            }
        }

        initvp()
    }

    override fun getCustomHeight(): Int {
        return ScreenUtils.getScreenHeight(MyApplication.appContext)
    }

    override fun getCustomWidth(): Int {
        return ScreenUtils.getScreenWidth(MyApplication.appContext)
    }

    private fun initvp() {
        // Keeps position in step with the visible page, which the confirm button reads.
        v.findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(page: Int) {
                position = page
            }

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(
                    page: Int,
                    pageOffset: Float,
                    pageOffsetPixels: Int
            ) {
            }
        })
        if (imgs != null) {
            // With more than two images every page stays built off screen. For example, 3 images
            // give a limit of 3, covering the other 3 of the 4 pages.
            if (imgs!!.size > 2) {
                position = 0
                v.findViewById<ViewPager>(R.id.vp).apply {
                    this.offscreenPageLimit = imgs!!.size
                }
            }
        }
        // Pages are built in a posted runnable, so the adapter is set only after initvp returns.
        // The fragment must still be attached then, or activity!! throws.
        v.findViewById<ViewPager>(R.id.vp).post {
            datas.clear()
            if (imgs != null) for (s in imgs!!) {
                val view = LayoutInflater.from(activity!!).inflate(R.layout.share_item_layout, null, false)
                Glide.with(activity).load(s).into(view.findViewById<RoundedImageView>(R.id.preinstall_iv))
                Glide.with(activity).load(portrait).into(view.findViewById<RoundedImageView>(R.id.portrait_riv1))
                // Casts the host to InviteActivity, so any other host throws a ClassCastException
                // here.
                view.findViewById<ImageView>(R.id.qr_iv1).setImageBitmap((activity as InviteActivity).bmp)
                view.findViewById<FrameLayout>(R.id.preinstall_layout).visibility = View.VISIBLE
                view.findViewById<FrameLayout>(R.id.custom_layout).visibility = View.GONE
                view.scaleX = 1f
                view.scaleY = 1f
                datas.add(view)
            }

            // The custom page is always appended last, so its index is imgs.size, or 0 when imgs
            // is null.
            val view = LayoutInflater.from(activity!!).inflate(R.layout.share_item_layout, null, false)
            view.findViewById<FrameLayout>(R.id.preinstall_layout).visibility = View.GONE
            view.findViewById<FrameLayout>(R.id.custom_layout).visibility = View.VISIBLE
            Glide.with(activity).load(portrait).into(view.findViewById<RoundedImageView>(R.id.portrait_riv))
            view.findViewById<ImageView>(R.id.camera_iv).setColorFilter(ContextCompat.getColor(MyApplication.appContext, R.color.orange2))
            view.findViewById<TextView>(R.id.days_tv).text = days
            view.findViewById<TextView>(R.id.count_tv).text = count
            if ((activity as InviteActivity).bmp!=null)  view.findViewById<ImageView>(R.id.qr_iv).setImageBitmap((activity as InviteActivity).bmp)

            // Remembers this page's background view so onResult knows where to draw the cropped
            // image.
            view.setOnClickListener {
                showView = view.findViewById(R.id.bg_iv)
                showCameraDialog()
            }

            view.scaleX = 1f
            view.scaleY = 1f

            datas.add(view)

            val adapter = ViewPagerAdapter(datas)
            v.findViewById<ViewPager>(R.id.vp).adapter = adapter

            // Arrows only matter with more than one page. At first only the right arrow shows,
            // because the pager starts on page 0.
            if (datas.size > 1) {
                v.findViewById<ImageView>(R.id.right_btn).visibility = View.VISIBLE
                v.findViewById<ImageView>(R.id.right_btn).setOnClickListener {
                    v.findViewById<ViewPager>(R.id.vp).setCurrentItem(1)
                }
                v.findViewById<ViewPager>(R.id.vp).addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(page: Int) {
                        // Both arrows are rebound on every page change to step one page from the new page.
                        if (page > 0) {
                            v.findViewById<ImageView>(R.id.left_btn).visibility = View.VISIBLE
                            v.findViewById<ImageView>(R.id.left_btn).setOnClickListener {
                                v.findViewById<ViewPager>(R.id.vp).setCurrentItem(page - 1)
                            }
                        } else {
                            v.findViewById<ImageView>(R.id.left_btn).visibility = View.GONE
                        }
                        // Here datas.size > 1 means imgs is non-null; page below imgs.size means a
                        // later page exists.
                        if (page < imgs!!.size) {
                            v.findViewById<ImageView>(R.id.right_btn).visibility = View.VISIBLE
                            v.findViewById<ImageView>(R.id.right_btn).setOnClickListener {
                                v.findViewById<ViewPager>(R.id.vp).setCurrentItem(page + 1)
                            }
                        } else {
                            // For example, with 2 images page 2 is the custom page: 2 < 2 fails,
                            // so the right arrow hides.
                            v.findViewById<ImageView>(R.id.right_btn).visibility = View.GONE
                        }
                    }

                    override fun onPageScrollStateChanged(state: Int) {
                    }

                    override fun onPageScrolled(
                            page: Int,
                            pageOffset: Float,
                            pageOffsetPixels: Int
                    ) {
                    }
                })
            } else {
                v.findViewById<ImageView>(R.id.left_btn).visibility = View.GONE
                v.findViewById<ImageView>(R.id.right_btn).visibility = View.GONE
            }
        }
    }

    /**
     * 拍照或从相册选择
     */
    private fun showCameraDialog() {
        // Album picks use ACTION_PICK on external images and start only if some activity resolves
        // the intent. The camera path keeps the uri from openCamera70 for onResult.
        val cameraOpenDialog = CameraOpenDialog().apply {
            resp = object : ResponseListener<SELECT> {
                override fun response(select: SELECT) {
                    when (select) {
                        SELECT.ALBUM -> {
                            val intent = Intent(
                                Intent.ACTION_PICK,
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            )
                            if (intent.resolveActivity(this@ChangeBgDialog.activity!!.packageManager) != null) {
                                this@ChangeBgDialog.activity!!.startActivityForResult(
                                    intent,
                                    REQUEST_SELECT_ALBUM
                                )
                            }
                        }
                        SELECT.CAMERA -> {
                            uri = BitmapUtils.openCamera70(this@ChangeBgDialog.activity!!, REQUEST_OPEN_CAMERA)
                        }
                    }
                }
            }
        }
        cameraOpenDialog.show(fragmentManager, "cod")
    }

    fun onResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Cancelled or failed results are ignored and leave pick unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return
        }
        // pick is set before the request code is checked, so an OK result for the first step
        // already counts as a pick.
        pick = true
        if (requestCode == REQUEST_SELECT_ALBUM) {
            // Album result: the picked uri is read from data and decoded, then crop43 is started
            // and its returned uri replaces uri for the crop step.
            uri = BitmapUtils.parseIntent2Bitmap(data!!, activity!!)
            bitmap = BitmapUtils.uri2bitmap(uri!!, activity!!)
            uri = BitmapUtils.crop43(activity!!, uri!!, REQUEST_CROP)
        } else if (requestCode == REQUEST_OPEN_CAMERA) {
            // Camera result: uri still holds the value from openCamera70, so it is decoded and
            // sent to crop43 the same way.
            bitmap = BitmapUtils.uri2bitmap(uri!!, activity!!)
            uri = BitmapUtils.crop43(activity!!, uri!!, REQUEST_CROP)
        } else if (requestCode == REQUEST_CROP) {
            // Crop result: the file's rotation is read from its real path and applied to the
            // decoded bitmap before it is shown. showView stays untouched if the custom page was
            // never tapped.
            val path = BitmapUtils.getRealFilePath(context, uri)
            val degree = BitmapUtils.getBitmapDegree(path.toString())
            bitmap = BitmapUtils.uri2bitmap(uri!!, activity!!)
            bitmap = BitmapUtils.rotateBitmapByDegree(bitmap!!, degree)
            showView?.setImageBitmap(bitmap)
        }
    }
}
