/*
 * A full-width dialog anchored to the bottom, 80% of the screen tall, that can scan the device's
 * JPEG and PNG images on a background thread. The scan walks the media store rows, lists each
 * parent folder once, adds its image count to totalCount and keeps the folder with the most images
 * in mImgDir, then calls scanComplete on the UI thread. mDirPaths is never cleared, so a second
 * scan skips folders it has already seen.
 */
package com.dorvodex.arthour.dialog

import android.provider.MediaStore
import android.util.Log
import android.view.Gravity
import android.view.ViewGroup

import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.util.ScreenUtils

import java.io.File
import java.util.HashSet

class MyAlbumDialog: BaseDialogFragment(Gravity.BOTTOM) {
    private var totalCount = 0
    /**
     * Largest per-folder count seen so far; mImgDir is the folder that has it.
     */
    private var mPicsSize = 0
    private var mImgDir: File? = null
    private val mDirPaths = HashSet<String>()

    override fun getCustomHeight(): Int {
        // For example, a 2000 px tall screen gives a height of 1600 px.
        return (ScreenUtils.getScreenHeight(activity)*0.8).toInt()
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun initViews() {
    }

    // Scans the external image store and remembers the folder holding the most pictures
    private fun scan(){
        // The query and the folder listings can block, so they run on a worker thread.
        Thread Runnable@ {
            var firstImg: String? = null
            val mContentResolver = activity?.contentResolver
            // The two ? placeholders are bound to image/jpeg and image/png, and rows are sorted by
            // modification date. The !! requires the fragment to be attached when the thread
            // starts.
            val mCursor = mContentResolver!!.query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.Images.Media.MIME_TYPE + "=? or "
                            + MediaStore.Images.Media.MIME_TYPE + "=?",
                    arrayOf("image/jpeg", "image/png"), MediaStore.Images.Media.DATE_MODIFIED)
            Log.e("TAG", mCursor!!.count.toString() + "")
            while (mCursor.moveToNext()) {
                val path = mCursor.getString(mCursor.getColumnIndex(MediaStore.Images.Media.DATA))
                Log.e("TAG", path)
                if (firstImg == null)
                    firstImg = path
                // A path with no parent folder is skipped.
                val parentFile = File(path).parentFile ?: continue
                val dirPath = parentFile.absolutePath
                // Each folder is listed once: 30 rows from one folder lead to a single listing.
                if (mDirPaths.contains(dirPath)) {
                    continue
                } else {
                    mDirPaths.add(dirPath)
                }
                val picSize = try {
                    // Counts files on disk by case-sensitive suffix, so ".JPG" is not counted.
                    // When list returns null for an unreadable folder, .size throws and the catch
                    // counts 0.
                    parentFile.list { _, filename -> filename?.endsWith(".jpg") == true || filename?.endsWith(".png") == true || filename?.endsWith(".jpeg") == true }.size
                } catch (e: Exception) {
                    e.printStackTrace()
                    0
                }
                totalCount += picSize
                // Strict > keeps the earlier folder on a tie: for counts 12, 40, 40 the first
                // 40-image folder wins.
                if (picSize > mPicsSize) {
                    mPicsSize = picSize
                    mImgDir = parentFile
                }
            }
            mCursor.close()
            // With no activity attached, scanComplete is not called.
            activity?.runOnUiThread {
                scanComplete()
            }

        }.start()
    }

    private fun scanComplete() {

    }
}
