package com.dorvodex.arthour.zxing.encoding

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel

/**
 * QR codes for the invite and share cards. Callers run it on a worker thread.
 */
object EncodingUtils {

    /**
     * A black-on-white QR code of content, w by h pixels (more if the code needs them). A logo, when
     * given, is drawn over the centre at a fifth of the size; the high error correction keeps the
     * code readable. If encoding fails the result is a plain white bitmap, never null.
     */
    fun createQRCode(content: String, w: Int, h: Int, logo: Bitmap?): Bitmap {
        val bmp: Bitmap
        try {
            val hints = mapOf(
                EncodeHintType.CHARACTER_SET to "utf-8",
                EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.H,
                EncodeHintType.MARGIN to 1
            )
            val matrix = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, w, h, hints)
            val mw = matrix.width
            val mh = matrix.height
            val pixels = IntArray(mw * mh)
            for (y in 0 until mh) {
                for (x in 0 until mw) {
                    pixels[y * mw + x] = if (matrix.get(x, y)) Color.BLACK else Color.WHITE
                }
            }
            bmp = Bitmap.createBitmap(mw, mh, Bitmap.Config.ARGB_8888)
            bmp.setPixels(pixels, 0, mw, 0, 0, mw, mh)
        } catch (e: Exception) {
            e.printStackTrace()
            val blank = Bitmap.createBitmap(maxOf(w, 1), maxOf(h, 1), Bitmap.Config.ARGB_8888)
            blank.eraseColor(Color.WHITE)
            return blank
        }
        if (logo != null) {
            val lw = bmp.width / 5
            val lh = bmp.height / 5
            val l = (bmp.width - lw) / 2
            val t = (bmp.height - lh) / 2
            Canvas(bmp).drawBitmap(logo, null, Rect(l, t, l + lw, t + lh), null)
        }
        return bmp
    }
}
