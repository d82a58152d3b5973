/*
 * Exercises HanziSearchActivity by typed search, the hot-word list, search history with its delete
 * confirmation, and the camera and OCR route. Checks cover the results RecyclerView in the latest
 * dialog, toasts, SearchHistory rows in LitePal and the searches the server records for a user or
 * a guest. open() comes before every interaction because it waits for the "prepareDB" preference.
 * search() goes through the EditText's editor action. Camera results are fed back with
 * receiveResult using the camera intent that the screen started.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.bean.beans.SearchHistory
import com.dorvodex.arthour.util.SPUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.crud.DataSupport
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** J17: character search (typed, hot words, history) and the photo path (camera and OCR stand-ins). */
@RunWith(RobolectricTestRunner::class)
class HanziSearchActivityTest {
    private val ctx get() = RuntimeEnvironment.getApplication()

    @Before
    fun server() {
        Host.fresh()
    }

    /** Opens the screen as HomePageFragment does and waits for the shipped databases to be copied. */
    private fun open(): HanziSearchActivity {
        val a = Robolectric.buildActivity(HanziSearchActivity::class.java).setup().get()
        val end = System.currentTimeMillis() + 20000
        // Polls the preference every 10 ms. If 20 s pass without it turning true, the loop simply
        // ends and the test goes on.
        while (!(SPUtils.get(ctx, "prepareDB", false) as Boolean) && System.currentTimeMillis() < end) Thread.sleep(10)
        Host.settle()
        return a
    }

    private fun search(a: HanziSearchActivity, text: String) {
        val et = a.findViewById<EditText>(R.id.search_et)
        et.setText(text)
        // Sends the search editor action, the same path as the keyboard's search key.
        et.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        Host.settle()
    }

    private fun history(a: HanziSearchActivity) = Host.texts(a.findViewById<View>(R.id.history_list))

    /**
     * Always reads the most recently shown dialog, so it must be called after the search that
     * opens the results.
     */
    private fun results() = ShadowDialog.getLatestDialog().findViewById<RecyclerView>(R.id.result_list)

    @Test
    fun typedCharactersAreRecordedKeptInHistoryAndOpenTheWord() {
        Host.login("13800000001")
        val a = open()
        // The hot-word list holds 4 entries.
        assertEquals(4, a.findViewById<RecyclerView>(R.id.frequency_list).adapter!!.itemCount)
        search(a, "大口")
        // The server records each character on its own, while history keeps the whole query "大口"
        // as one entry.
        assertEquals(listOf("大", "口"), Host.server.user("13800000001").searchRecords)
        assertEquals(listOf("大口"), history(a))
        assertEquals(2, results().adapter!!.itemCount)
        results().getChildAt(1).performClick()
        assertEquals("口", shadowOf(a).nextStartedActivity.getStringExtra("key"))

        // Latin letters are refused with a toast.
        search(a, "ab")
        assertEquals("请输入汉字!不要输入数字或者符号或者表情哦!", ShadowToast.getTextOfLatestToast())
        search(a, "日")
        // A newly opened screen shows the stored history, newest first.
        assertEquals(listOf("日", "大口"), history(open()))
        assertEquals(listOf("大", "口", "日"), Host.server.user("13800000001").searchRecords)
    }

    @Test
    fun hotWordOpensTheWordAndHistoryIsCleared() {
        // No login here, so the hot-word tap runs as a guest.
        val a = open()
        a.findViewById<RecyclerView>(R.id.frequency_list).getChildAt(2).performClick()
        // peekNextStartedActivity leaves the intent in place; nextStartedActivity on the following
        // line consumes it.
        assertEquals(WordDetail1Activity::class.java.name, shadowOf(a).peekNextStartedActivity().component!!.className)
        assertEquals("人", shadowOf(a).nextStartedActivity.getStringExtra("key"))
        assertEquals(listOf("人"), history(a))

        a.findViewById<View>(R.id.delete_history).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        Host.settle()
        assertEquals(emptyList<String>(), history(a))
        // Clearing must also empty the SearchHistory table, not just the list on screen.
        assertEquals(0, DataSupport.order("id").find(SearchHistory::class.java).size)
    }

    @Test
    fun photoGoesThroughCameraAndOcrBackToTheSearch() {
        val a = open()
        // The camera permission is granted up front, so the photo tap starts the camera screen.
        shadowOf(ctx).grantPermissions(Manifest.permission.CAMERA)
        a.findViewById<View>(R.id.photo_layout).performClick()
        val cam = shadowOf(a).nextStartedActivityForResult
        // The camera is started for result with request code 5.
        assertEquals(5, cam.requestCode)
        val c = Robolectric.buildActivity(MyCameraActivity::class.java, cam.intent).setup().get()
        Host.settle()
        c.findViewById<View>(R.id.work_btn).performClick()
        val end = System.currentTimeMillis() + 20000
        // Settles repeatedly until the camera screen finishes, with a 20 s cap.
        while (!c.isFinishing && System.currentTimeMillis() < end) Host.settle()
        // The OCR stand-in reads no words from the blank picture: its JSON flows back as a failed recognition.
        shadowOf(a).receiveResult(cam.intent, shadowOf(c).resultCode, shadowOf(c).resultIntent)
        assertEquals("识别失败，请重试", ShadowToast.getTextOfLatestToast())

        // An answer with words keeps only the characters, and those without stroke data drop out of the results.
        val ocr = """{"words_result_num":2,"words_result":[{"words":"大家，"},{"words":"1 口"}]}"""
        // -1 is RESULT_OK. The recognition JSON travels in the "result" extra.
        shadowOf(a).receiveResult(cam.intent, -1, Intent().putExtra("result", ocr))
        Host.settle()
        // Three characters are sent (大, 家, 口), but only two have results.
        assertEquals(2, results().adapter!!.itemCount)
        assertEquals(listOf("大口"), history(a))
        val toasts = ShadowToast.shownToastCount()
        shadowOf(a).receiveResult(cam.intent, -1, Intent().putExtra("result", "{words"))
        // Malformed JSON produces exactly one new toast.
        assertEquals(toasts + 1, ShadowToast.shownToastCount())
        assertEquals("识别失败，请重试", ShadowToast.getTextOfLatestToast())
        // The server saw all three recognised characters, including 家, which has no result.
        assertTrue(Host.server.guestSearches.containsAll(listOf("大", "家", "口")))
    }
}
