/*
 * Drives the publish-work screen through the album and the camera against Host.server. WorkGallery
 * opens the screen's add-picture dialog, answers the pick or capture intent the screen started
 * with a small generated picture, and settles so the upload can finish. allow has to run after
 * Host.fresh and before the screen asks for a picture, because it grants the permissions and
 * registers an activity for the pick intent. The first test goes from the works circle to
 * publishing and back, checking the work the server stored. The second checks that a photo reaches
 * a screen that was recreated while the camera was open.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.widget.EditText
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.fragments.WorksCircle
import com.dorvodex.arthour.fragments.Works.click
import com.dorvodex.arthour.fragments.Works.sent
import com.dorvodex.arthour.fragments.Works.text
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.File

/** The gallery's and the camera's part: the user allows them, picks a picture or takes a photo. */
internal object WorkGallery {
    private val app get() = RuntimeEnvironment.getApplication()

    fun allow() {
        // FileProvider keeps its roots in a static cache, while each Robolectric test has its own files folder.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        // Robolectric's package manager has no gallery installed, so an activity that answers
        // ACTION_PICK on the image store is registered here for the pick intent to resolve to.
        shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "gallery"; name = "gallery.Pick" } })
    }

    /**
     * A 40 by 30 bitmap of one colour, written as a PNG for the album and as a JPEG for the
     * camera.
     */
    private fun picture() = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).apply { eraseColor(0xff3db2ff.toInt()) }

    /**
     * Clicks the view [add], then the row [button] in the dialog that opens, and returns the
     * intent the screen started for a result, so the caller can answer that same intent.
     */
    private fun choose(a: Activity, add: Int, button: Int): Intent {
        click(a, add)
        ShadowDialog.getLatestDialog().findViewById<android.view.View>(button).performClick()
        Host.settle()
        return shadowOf(a).nextStartedActivityForResult.intent
    }

    fun pick(a: Activity, add: Int) {
        val pick = choose(a, add, R.id.btn_album)
        // The album answer is a file: URI of a PNG in the cache folder, handed back as the
        // result's data.
        val f = File.createTempFile("album", ".png", app.cacheDir)
        f.outputStream().use { picture().compress(Bitmap.CompressFormat.PNG, 100, it) }
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, Intent().setData(Uri.fromFile(f)))
        Host.settle()
    }

    /** [back] is the screen the photo comes back to: [a], or the one the system recreated meanwhile. */
    fun shoot(a: Activity, add: Int, back: () -> Activity = { a }) {
        val shot = choose(a, add, R.id.btn_camera)
        // The last path segment of the EXTRA_OUTPUT URI is taken as the file name inside the app's
        // external Pictures folder, and the JPEG is written there before the result is sent; the
        // result then carries no data, since the photo is already in that file.
        val out = shot.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!.lastPathSegment!!
        File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), out).outputStream()
            .use { picture().compress(Bitmap.CompressFormat.JPEG, 90, it) }
        // back() is called only at this point, so any recreation it performs falls after the
        // camera intent was started and before its result arrives.
        shadowOf(back()).receiveResult(shot, Activity.RESULT_OK, null)
        Host.settle()
    }
}

/** J21: publishing a work with pictures from the album and the camera. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class AddNewWorkActivityTest {
    @Before
    fun server() {
        // Order matters: fresh resets the server and clears the session, allow clears the
        // FileProvider cache and grants access, and login then stores the headers for phone
        // 13800000001.
        Host.fresh()
        WorkGallery.allow()
        Host.login("13800000001")
    }

    @Test
    fun picturesUploadedThenTheWorkShowsInTheCircleAndMyWorks() {
        val c = WorksCircle()
        click(c.view, R.id.right_btn)
        val start = shadowOf(c.a).nextStartedActivity
        val add = Robolectric.buildActivity(AddNewWorkActivity::class.java, sent(start)).setup().get()
        assertEquals(listOf("发布练习", "发布"), listOf(text(add, R.id.title_tv), text(add, R.id.right_btn)))
        click(add, R.id.right_btn)
        // Publishing with no picture is refused by a toast on the screen.
        assertEquals("请至少添加一张图片", ShadowToast.getTextOfLatestToast())

        WorkGallery.pick(add, R.id.add_img_iv)
        WorkGallery.shoot(add, R.id.add_img_iv)
        // Each picture is uploaded as soon as it is chosen: two rows in the grid and two files on
        // the server before publish is pressed.
        assertEquals(2, add.findViewById<RecyclerView>(R.id.listv).adapter!!.itemCount)
        assertEquals(2, Host.server.uploads.size)
        click(add, R.id.right_btn)
        assertEquals("请输入文字", ShadowToast.getTextOfLatestToast())

        add.findViewById<EditText>(R.id.input_et).setText("我的新作品")
        click(add, R.id.right_btn)
        // The newest stored work is the one just published; u1 is the id the server holds for the
        // logged-in phone.
        val work = Host.server.works.values.last()
        assertEquals(listOf("u1", "我的新作品"), listOf(work["userId"].asString, work["brief"].asString))
        val pics = work["writingImages"].asJsonArray.map { it.asString }
        assertEquals(add.dataList, pics)
        // Each picture URL ends with the key of one upload, so the work points at files the server
        // received.
        assertTrue(pics.all { url -> Host.server.uploads.keys.any { url.endsWith(it) } })
        assertEquals(Activity.RESULT_OK, shadowOf(add).resultCode)
        assertTrue(add.isFinishing)

        // RESULT_OK is delivered to the circle's screen, and after the settle its list counts five
        // items.
        shadowOf(c.a).receiveResult(start, Activity.RESULT_OK, null)
        Host.settle()
        assertEquals(5, c.list.adapter!!.itemCount)
        c.row("我的新作品")
        val mine = Robolectric.buildActivity(MyWorkActivity::class.java).setup().get()
        Host.settle()
        assertTrue(Host.texts(mine).contains("我的新作品"))
    }

    @Test
    fun aPhotoStillArrivesWhenTheScreenWasRecreatedWhileTheCameraWasInFront() {
        val c = Robolectric.buildActivity(AddNewWorkActivity::class.java).setup()
        // The lambda recreates the activity through its controller, so the photo result goes to
        // the new instance, which must still add the picture and upload it.
        WorkGallery.shoot(c.get(), R.id.add_img_iv) { c.recreate().get() }
        assertEquals(1, c.get().dataList.size)
        assertEquals(1, Host.server.uploads.size)
    }
}
