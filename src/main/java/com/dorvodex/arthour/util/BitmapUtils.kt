package com.dorvodex.arthour.util

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import androidx.exifinterface.media.ExifInterface
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL

/**
 * Picture helpers for the camera, album, crop, upload, share and save paths.
 *
 * Uris handed back to the app are file:// uris of files in the app's own folders, so that
 * getRealFilePath can turn them into paths. Only the intents sent to other apps (camera, crop) carry
 * content:// uris of the FileProvider "<package>.fileprovider" (manifest provider with xml/file_paths
 * covering the app's external files and cache folders), as Android 7.0 and later require.
 */
object BitmapUtils {

    /** Writes the bitmap as a JPEG file in the app's cache and returns its file uri; null on failure. */
    fun bitmap2uri(bmp: Bitmap, ctx: Context): Uri? {
        val file = File(ctx.externalCacheDir ?: ctx.cacheDir, "img_${System.currentTimeMillis()}.jpg")
        return try {
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
            Uri.fromFile(file)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** The file path behind a file uri or a media content uri; null when there is none. */
    fun getRealFilePath(ctx: Context, uri: Uri?): String? {
        if (uri == null) return null
        return when (uri.scheme) {
            null, ContentResolver.SCHEME_FILE -> uri.path
            ContentResolver.SCHEME_CONTENT -> try {
                ctx.contentResolver.query(uri, arrayOf(MediaStore.Images.ImageColumns.DATA), null, null, null)?.use {
                    if (it.moveToFirst()) it.getString(0) else null
                }
            } catch (e: Exception) {
                null
            }
            else -> null
        }
    }

    /** Downloads a picture; blocking, so callers use a worker thread. Null on any failure. */
    fun downloadBitmap(url: String): Bitmap? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(url).openConnection() as HttpURLConnection
            conn.connectTimeout = 10000
            conn.readTimeout = 10000
            conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        } finally {
            conn?.disconnect()
        }
    }

    /** Lowers the JPEG quality until the picture takes at most maxKb kilobytes (quality 10 at least). */
    fun compressImage(bmp: Bitmap, maxKb: Int): Bitmap {
        val out = ByteArrayOutputStream()
        var quality = 100
        bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        while (out.size() / 1024 > maxKb && quality > 10) {
            out.reset()
            quality -= 10
            bmp.compress(Bitmap.CompressFormat.JPEG, quality, out)
        }
        val bytes = out.toByteArray()
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.size) ?: bmp
    }

    /** JPEG bytes, e.g. for the WeChat thumbnail. */
    fun bitmap2ByteArray(bmp: Bitmap): ByteArray {
        val out = ByteArrayOutputStream()
        bmp.compress(Bitmap.CompressFormat.JPEG, 90, out)
        return out.toByteArray()
    }

    /**
     * Starts the camera for a full-size photo written to a new file and returns that file's uri,
     * which the caller keeps for its onActivityResult (the camera sends no data back).
     */
    fun openCamera70(activity: Activity, requestCode: Int): Uri? {
        val file = newImageFile(activity, "camera")
        val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(activity, file))
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return if (start(activity, intent, requestCode)) Uri.fromFile(file) else null
    }

    /** The picked picture's uri from an album (ACTION_PICK) result. */
    fun parseIntent2Bitmap(data: Intent, ctx: Context): Uri? = data.data

    fun uri2bitmap(uri: Uri, ctx: Context): Bitmap? {
        return try {
            if (uri.scheme == null || uri.scheme == ContentResolver.SCHEME_FILE) {
                BitmapFactory.decodeFile(uri.path)
            } else {
                ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /** Starts a 4:3 crop of uri (the background pictures); returns the uri the crop is written to. */
    fun crop43(activity: Activity, uri: Uri, requestCode: Int): Uri? = crop(activity, uri, 4, 3, requestCode)

    /** Starts a square crop of uri (portraits, feedback pictures); returns the uri the crop is written to. */
    fun cropPortrait(activity: Activity, uri: Uri, requestCode: Int): Uri? = crop(activity, uri, 1, 1, requestCode)

    /** The EXIF rotation of the picture file in degrees (0, 90, 180, 270); 0 when unreadable. */
    fun getBitmapDegree(path: String): Int {
        return try {
            when (ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        } catch (e: Exception) {
            0
        }
    }

    fun rotateBitmapByDegree(bmp: Bitmap, degree: Int): Bitmap {
        if (degree % 360 == 0) return bmp
        val matrix = Matrix()
        matrix.postRotate(degree.toFloat())
        return Bitmap.createBitmap(bmp, 0, 0, bmp.width, bmp.height, matrix, true)
    }

    /**
     * Scales the picture down to w by h; with keepRatio it fits inside w by h instead. A picture
     * already small enough is returned as it is.
     */
    fun reduce(bmp: Bitmap, w: Int, h: Int, keepRatio: Boolean): Bitmap {
        if (bmp.width <= w && bmp.height <= h) return bmp
        if (!keepRatio) return Bitmap.createScaledBitmap(bmp, w, h, true)
        val scale = minOf(w.toFloat() / bmp.width, h.toFloat() / bmp.height)
        return Bitmap.createScaledBitmap(bmp, maxOf(1, (bmp.width * scale).toInt()), maxOf(1, (bmp.height * scale).toInt()), true)
    }

    /**
     * Saves the picture as a JPEG in the app's pictures folder, adds it to the gallery and returns
     * the file's path (MyCameraActivity reads it back for recognition); null when it cannot be written.
     */
    fun saveImage(bmp: Bitmap, ctx: Context): String? {
        val file = newImageFile(ctx, "save")
        try {
            FileOutputStream(file).use { bmp.compress(Bitmap.CompressFormat.JPEG, 100, it) }
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }
        try {
            MediaStore.Images.Media.insertImage(ctx.contentResolver, file.absolutePath, file.name, null)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return file.absolutePath
    }

    private fun crop(activity: Activity, uri: Uri, aspectX: Int, aspectY: Int, requestCode: Int): Uri? {
        val out = newImageFile(activity, "crop")
        val source = if (uri.scheme == ContentResolver.SCHEME_FILE) shareUri(activity, File(uri.path!!)) else uri
        val intent = Intent("com.android.camera.action.CROP")
        intent.setDataAndType(source, "image/*")
        intent.putExtra("crop", "true")
        intent.putExtra("aspectX", aspectX)
        intent.putExtra("aspectY", aspectY)
        intent.putExtra("scale", true)
        intent.putExtra("return-data", false)
        intent.putExtra(MediaStore.EXTRA_OUTPUT, shareUri(activity, out))
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString())
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
        return if (start(activity, intent, requestCode)) Uri.fromFile(out) else null
    }

    private fun newImageFile(ctx: Context, prefix: String): File {
        val dir = ctx.getExternalFilesDir(Environment.DIRECTORY_PICTURES) ?: ctx.filesDir
        dir.mkdirs()
        return File(dir, "${prefix}_${System.currentTimeMillis()}.jpg")
    }

    /** A uri another app may write or read: the FileProvider's from Android 7.0 on, else the file's. */
    private fun shareUri(ctx: Context, file: File): Uri {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return Uri.fromFile(file)
        return FileProvider.getUriForFile(ctx, "${ctx.packageName}.fileprovider", file)
    }

    private fun start(activity: Activity, intent: Intent, requestCode: Int): Boolean {
        return try {
            activity.startActivityForResult(intent, requestCode)
            true
        } catch (e: ActivityNotFoundException) {
            false
        }
    }
}
