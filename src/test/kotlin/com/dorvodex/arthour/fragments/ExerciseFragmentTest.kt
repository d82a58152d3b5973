/*
 * Drives the main shell's course tab under Robolectric for a given phone number, then checks the
 * homework list's state labels and where each row's buttons lead. courses() logs in through Host,
 * builds MainActivity and drains the starts it made on launch. It then clicks the course button
 * and looks for an ExerciseFragment among the tab's child fragments. row() finds a list row by its
 * course_tv text, and started() pops the next intent the activity started. Before each test,
 * server() calls Host.fresh() and WorkGallery.allow().
 */
package com.dorvodex.arthour.fragments

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.ListView
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.fragments.Works.text
import com.dorvodex.arthour.fragments.Works.sent
import com.dorvodex.arthour.fragments.Works.click
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.AddNewWorkActivity
import com.dorvodex.arthour.activity.WorkGallery
import com.dorvodex.arthour.activity.MainActivity
import com.dorvodex.arthour.activity.MyWorkActivity
import com.dorvodex.arthour.activity.StudyRecordActivity
import com.dorvodex.arthour.activity.VideoPlayerActivity
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** J23: the homework book of a school user. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h4000dp")
class ExerciseFragmentTest {
    private lateinit var main: MainActivity

    @Before
    fun server() {
        Host.fresh()
        WorkGallery.allow()
    }

    /** The course tab of the main shell; the homework book, when there is one. */
    private fun courses(phone: String): ExerciseFragment? {
        Host.login(phone)
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        Host.settle()
        // nextStartedActivity removes the intent it returns, so this empty loop discards every
        // launch-time start until it yields null; without it, started() in a test could return one
        // of those instead of the intent its own click produced.
        while (shadowOf(main).nextStartedActivity != null) Unit
        click(main, R.id.course_btn)
        // Null when no child fragment is an ExerciseFragment, as for the pupil in
        // aPupilWithoutASchoolHasNoHomeworkBook; casting null to the nullable type does not throw.
        return pages().firstOrNull { it is ExerciseFragment } as ExerciseFragment?
    }

    /** The course tab's pages, which its pager keeps in the tab's own fragment manager. */
    private fun pages() = main.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }

    private fun row(f: ExerciseFragment, course: String): View {
        val l = f.view!!.findViewById<ListView>(R.id.listv)
        // Only ListView children, the rows currently laid out, are searched, which is what the
        // class's tall 4000dp screen qualifier serves; first throws NoSuchElementException when no
        // laid-out row shows the course.
        return (0 until l.childCount).map { l.getChildAt(it) }.first { text(it, R.id.course_tv) == course }
    }

    /**
     * Consumes the intent, so successive calls walk through the started activities and end with
     * null.
     */
    private fun started() = shadowOf(main).nextStartedActivity

    @Test
    fun homeworkOpensAfterItsDayAndIsSubmittedWithAPicture() {
        val f = courses("13800000001")!!
        // The state labels of the four seed homework rows, newest course first: two unfinished,
        // then one finished late and one on time.
        assertEquals(listOf("未完成", "未完成", "延时完成", "按时完成"),
            listOf("横的写法", "第3课 大 口 日", "第2课 十 人", "第1课 一 二 三").map { text(row(f, it), R.id.state) })
        click(row(f, "横的写法"), R.id.go_tv)
        assertNull(started())

        click(row(f, "第3课 大 口 日"), R.id.go_tv)
        val start = started()
        // The intent is rebuilt through sent(), so the editor reads only the extras that survive
        // parcelling.
        val add = Robolectric.buildActivity(AddNewWorkActivity::class.java, sent(start)).setup().get()
        assertEquals(listOf("完成作业", "提交"), listOf(text(add, R.id.title_tv), text(add, R.id.right_btn)))
        WorkGallery.shoot(add, R.id.add_img_iv)
        add.findViewById<EditText>(R.id.input_et).setText("第3课的作业")
        click(add, R.id.right_btn)
        // Submission is checked against Host.server: the homework's writingShowId must name a
        // stored work carrying the typed brief, and its homeworkStatus must read "1".
        val hw3 = Host.server.users["13800000001"]!!.homework.first { it["id"].asString == "hw3" }
        val work = Host.server.works[hw3["writingShowId"].asString]!!
        assertEquals(listOf("第3课的作业", "1"), listOf(work["brief"].asString, hw3["homeworkStatus"].asString))
        assertTrue(add.isFinishing)

        // Robolectric does not carry the editor's finish back to main, so the result for the
        // recorded start intent is delivered by hand; the row is then looked up again, since the
        // list is expected to rebind to the on-time state with edit_layout shown.
        shadowOf(main).receiveResult(start, Activity.RESULT_OK, null)
        Host.settle()
        val done = row(f, "第3课 大 口 日")
        assertEquals("按时完成", text(done, R.id.state))
        assertEquals(View.VISIBLE, done.findViewById<View>(R.id.edit_layout).visibility)
    }

    @Test
    fun scoredHomeworkCourseVideoAndRecordOpenTheirScreens() {
        val f = courses("13800000001")!!
        click(row(f, "第1课 一 二 三"), R.id.comment_tv)
        val comment = started()
        assertEquals(listOf(MyWorkActivity::class.java.name, "ws3"), listOf(comment.component!!.className, comment.getStringExtra("writingShowId")))
        click(row(f, "第3课 大 口 日"), R.id.study_tv)
        val video = started()
        assertEquals(VideoPlayerActivity::class.java.name, video.component!!.className)
        // The ids come from the seed data; auth is only required to be non-empty, and bookSize is
        // read with a default of 0, so a missing extra fails the comparison with 3.
        assertEquals(listOf("vc-c1013", "c1013", "b101"), listOf("vid", "courseId", "bookId").map { video.getStringExtra(it) })
        assertTrue(video.getStringExtra("auth")!!.isNotEmpty())
        assertEquals(3, video.getIntExtra("bookSize", 0))
        click(f.view!!, R.id.brief_layout)
        assertEquals(StudyRecordActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun courseVideoOfAHomeworkWithoutAVideoOpensNothing() {
        // The course's video field is removed before the fragment loads, so the same study button
        // that opened the player in the previous test must start nothing.
        Host.server.courses["c1013"]!!.remove("video")
        val f = courses("13800000001")!!
        click(row(f, "第3课 大 口 日"), R.id.study_tv)
        assertNull(started())
    }

    @Test
    fun aPupilWithoutASchoolHasNoHomeworkBook() {
        // This phone's user gets no ExerciseFragment; the tab shows a MyCourseFragment page
        // instead.
        assertNull(courses("13800000002"))
        assertTrue(pages().any { it is MyCourseFragment })
    }
}
