/*
 * Displays the image at path with a button labelled name, and saves that image to the device when
 * the button is tapped. The tap downloads through OkHttpKit, decodes the returned file path into a
 * bitmap and hands it to BitmapUtils, switching to the UI thread before dismissing. Set path and
 * name before the views are built, since initViews reads them once.
 */
package com.dorvodex.arthour.dialog

import android.graphics.BitmapFactory
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.bumptech.glide.Glide
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.MyClickListener
import com.dorvodex.arthour.net.OkHttpKit
import com.dorvodex.arthour.util.BitmapUtils

class QrDialog : BaseDialogFragment(Gravity.CENTER) {
   var path = ""
   var name = ""

   override fun initViews() {
      v = inflater.inflate(R.layout.dialog_qr,null,false)
      v.findViewById<TextView>(R.id.bt).setOnClickListener(listener)
      v.findViewById<TextView>(R.id.bt).text = name
      // If loading path fails, Glide shows the error_short image instead.
      Glide.with(activity).load(path).error(R.mipmap.error_short).into(v.findViewById<ImageView>(R.id.im))
   }
   private val listener = object : MyClickListener(){
      override fun onClick(v: View?) {
         // Returns early when the inherited isDoubleClick check flags the tap, so quick repeat
         // taps do not start extra downloads.
         if (isDoubleClick) {
            return
         }
         when(v?.id){
            R.id.bt -> {
               OkHttpKit.downLoadImgs(activity,path,object : Cback<String>{
                  override fun onSuccess(bmpPath: String) {
                     activity.runOnUiThread {
                        val bitmap = BitmapFactory.decodeFile(bmpPath)
                        BitmapUtils.saveImage(bitmap,activity)
                        dismiss()
                        Toast.makeText(context,"图片保存成功",Toast.LENGTH_SHORT).show()

                     }
                  }

                  // A failed download only closes the dialog; the error code and text are dropped.
                  override fun onErr(code: Int, err: String) {
                     activity.runOnUiThread {
                        dismiss()
                     }
                  }

               })
            }
         }
      }
   }

   override fun getCustomHeight(): Int {
      return ViewGroup.LayoutParams.WRAP_CONTENT
   }

   override fun getCustomWidth(): Int {
      return ViewGroup.LayoutParams.WRAP_CONTENT
   }
}
