/*
 * Builds a fixed-size centered card showing a code, a struck-through original price, a group
 * price, a bracketed title and a user name, with a QR code made on a background thread. initViews
 * reads the public fields once, so they must be set before the views are built, and later changes
 * do not update the card. Each of the four share buttons renders the card layout into a fresh
 * bitmap before calling resp. qrBitmap is released in onDestroy.
 */
package com.dorvodex.arthour.dialog

import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.view.Gravity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.zxing.encoding.EncodingUtils

/**
 * Shows a group-buy card with a QR code. resp receives 0..3 from the four share buttons, after
 * cardBitmap holds the rendered card, and 100 when dismissed.
 */
class GroupBuyDialog : BaseDialogFragment(Gravity.CENTER) {

    var resp:ResponseListener<in Int>?=null
    var bookId:String?=null
    var code = ""
    var origin = "0"
    var groupPrice = "0"
    var bname = ""
    var user = ""
    var qrBitmap:Bitmap?=null
    var cardBitmap:Bitmap?=null

    override fun initViews() {
        val v = inflater.inflate(R.layout.dialog_group_buy, null, false)
        this.v = v
        // OR-ing the strike-through bit into the existing flags crosses out the original price and
        // keeps the paint's other flags, such as anti-aliasing.
        v.findViewById<TextView>(R.id.priceo_tv).paint.run { flags = flags or Paint.STRIKE_THRU_TEXT_FLAG }
        v.findViewById<TextView>(R.id.code_tv).text = code
        v.findViewById<TextView>(R.id.priceo_tv).text = "${origin}元"
        v.findViewById<TextView>(R.id.priceg_tv).text = "￥${groupPrice}元"
        v.findViewById<TextView>(R.id.bname_tv).text = "《${bname}》"
        v.findViewById<TextView>(R.id.user_tv).text = user
        // The QR bitmap is 75dp square in pixels, for example 225 px on a density-3 screen.
        val qrSize = ScreenUtils.dp2px(activity, 75f)
        // Encoding runs off the UI thread, and the image is set back on the UI thread; if the
        // fragment has lost its activity by then, the image is never set.
        Thread {
            // Without a bookId a fixed test string is encoded; otherwise shareURL with bookId
            // appended.
            qrBitmap = EncodingUtils.createQRCode(if (bookId == null) "testContent://abc.123.com" else "${Constants.shareURL}${bookId}", qrSize, qrSize, null)
            activity?.runOnUiThread {
                v.findViewById<ImageView>(R.id.qr_iv).setImageBitmap(qrBitmap)
            }
        }.start()

        v.findViewById<LinearLayout>(R.id.wx_btn).setOnClickListener {
            createBmp(0)
        }
        v.findViewById<LinearLayout>(R.id.pyq_btn).setOnClickListener {
            createBmp(1)
        }
        v.findViewById<LinearLayout>(R.id.wb_btn).setOnClickListener {
            createBmp(2)
        }
        v.findViewById<LinearLayout>(R.id.qq_btn).setOnClickListener {
            createBmp(3)
        }
    }

    override fun getCustomHeight(): Int = ScreenUtils.dp2px(MyApplication.appContext, 512f)

    override fun getCustomWidth(): Int = ScreenUtils.dp2px(MyApplication.appContext, 347f)

    override fun onDismiss(dialog: DialogInterface?) {
        // 100 tells the listener that the dialog was closed
        resp?.response(100)
        super.onDismiss(dialog)
    }

    // Renders the card layout into cardBitmap, then reports the chosen share target
    private fun createBmp(type:Int){
        // The render is posted to the card view, so it runs on the UI thread after work already
        // queued there, such as a pending layout, and width and height come from the laid-out
        // card.
        v.findViewById<FrameLayout>(R.id.card_layout1).post {
            v.findViewById<FrameLayout>(R.id.card_layout1).let {
                // ARGB_8888 takes 4 bytes per pixel, so a 1041×1536 px card needs about 6.4 MB;
                // each button press replaces cardBitmap with a new bitmap.
                cardBitmap = Bitmap.createBitmap(it.width, it.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(cardBitmap!!)
                // If the QR thread has not finished yet, the card is drawn without the code image.
                it.draw(canvas)
                // The listener is called only after cardBitmap is drawn, so it can read the finished
                // image.
                resp?.response(type)
            }
        }

    }

    override fun onDestroy() {
        qrBitmap?.recycle()
        super.onDestroy()
    }
}
