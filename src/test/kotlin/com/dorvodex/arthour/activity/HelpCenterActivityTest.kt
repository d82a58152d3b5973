/*
 * Covers the help screen and the feedback screen, with user 13800000001 logged in before each
 * test. The help test reads the question rows of the ListView, expands one answer, and follows the
 * customer-service and feedback buttons. The feedback test first checks that empty text is
 * refused. It then picks an option, types text, and attaches a picture through the album and crop
 * intents, resolved by a gallery activity registered on the package manager. After submitting, it
 * checks the feedback stored on the server and the uploaded image key.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.Activity
import android.app.DialogFragment
import android.content.Intent
import android.content.ComponentName
import android.content.IntentFilter
import android.graphics.Bitmap
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** J39: the help centre (answers, customer service, feedback); J38: feedback with option, text and picture. */
@RunWith(RobolectricTestRunner::class)
class HelpCenterActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val u1 get() = Host.server.users["13800000001"]!!

    @Before
    fun server() {
        Host.fresh()
        Host.login("13800000001")
    }

    /**
     * Writes a 40×30 ARGB PNG into f and returns f, so it can be used inside an expression.
     */
    private fun png(f: File) = f.apply {
        outputStream().use { Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun helpShowsAnswersOnTapAndLeadsToServiceAndFeedback() {
        val a = Robolectric.buildActivity(HelpCenterActivity::class.java).setup().get()
        Host.settle(100)
        val list = a.findViewById<ListView>(R.id.help_list)
        // The first text of each row is its question, and the rows keep this order.
        assertEquals(listOf("如何购买课程？", "妙币有什么用？", "如何设置交易密码？"), (0 until list.childCount).map { Host.texts(list.getChildAt(it))[0] })
        // Before its arrow is tapped, the second row shows only its question.
        assertEquals(1, Host.texts(list.getChildAt(1)).size)
        // Tapping show_iv expands the row, so its answer becomes the row's second text.
        list.getChildAt(1).findViewById<View>(R.id.show_iv).performClick()
        Host.settle(100)
        assertEquals("妙币可以用来购买单字视频。", Host.texts(list.getChildAt(1))[1])

        a.findViewById<View>(R.id.kf_btn).performClick()
        assertEquals("在线客服暂不可用", ShadowToast.getTextOfLatestToast())
        a.findViewById<View>(R.id.resp_btn).performClick()
        assertEquals(RespActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test
    fun feedbackWithOptionTextAndPictureIsStoredAndEmptyTextRefused() {
        val a = Robolectric.buildActivity(RespActivity::class.java, Intent(ctx, RespActivity::class.java)).setup().get()
        Host.settle(100)
        // An empty description is refused with a toast, and nothing is stored.
        a.findViewById<View>(R.id.submit_btn).performClick()
        Host.settle()
        assertEquals("请描述您遇到的问题", ShadowToast.getTextOfLatestToast())
        assertEquals(0, u1.feedback.size)

        // Picks the option at adapter position 2. Its label later leads the stored description.
        a.findViewById<RecyclerView>(R.id.option_list).findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        a.findViewById<EditText>(R.id.input_et).setText("视频打不开")

        // A picture from the album, cropped, goes up through MyOSS to the stand-in's OSS.
        shadowOf(ctx).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val gallery = ComponentName("gallery", "gallery.Pick")
        shadowOf(ctx.packageManager).addActivityIfNotPresent(gallery)
        // Registers an activity that accepts ACTION_PICK with the content scheme, so the album
        // intent has something to resolve to.
        shadowOf(ctx.packageManager).addIntentFilterForActivity(gallery, IntentFilter(Intent.ACTION_PICK).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("content") })
        a.findViewById<View>(R.id.add_btn).performClick()
        Host.settle()
        (a.fragmentManager.findFragmentByTag("cod") as DialogFragment).dialog!!.findViewById<View>(R.id.btn_album).performClick()
        Host.settle()
        // Answers the album pick with a file Uri to a real PNG in filesDir, which leads the screen
        // to start a crop intent.
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png(File(ctx.filesDir, "pick.png")))))
        val crop = shadowOf(a).nextStartedActivity
        assertEquals("com.android.camera.action.CROP", crop.action)
        // Reads RespActivity's private uri field by reflection and writes a PNG at that path, so
        // the crop output exists before the crop result arrives.
        png(File((RespActivity::class.java.getDeclaredField("uri").apply { isAccessible = true }.get(a) as Uri).path!!))
        // The crop result carries no data; the screen uses the file it already set up.
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK, null)
        Host.settle()
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.source_riv).visibility)

        a.findViewById<View>(R.id.submit_btn).performClick()
        Host.settle()
        val fb = u1.feedback.single()
        // The stored description is the option label, an underscore and the typed text.
        assertEquals("需要技术支持_视频打不开", fb["description"].asString)
        val key = fb["image"].asString.substringAfter("/oss/")
        // The image URL's key after "/oss/" must lie under the feedback prefix and match an upload
        // the server received. The key is also the message shown if the check fails.
        assertTrue(key, key.startsWith("arthour-bucket/feedback/") && Host.server.uploads.containsKey(key))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertTrue(a.isFinishing)
    }
}
