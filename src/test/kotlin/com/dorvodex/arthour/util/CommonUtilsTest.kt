/*
 * Pins CommonUtils and SPUtils by their outputs: term names from grade codes, star counts from
 * scores, the word-trial answer, and settings read back with their stored type. Robolectric
 * supplies the application context that SPUtils needs.
 */
package com.dorvodex.arthour.util

import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.bean.beans.ScaleList
import com.dorvodex.arthour.bean.beans.UserTryData
import com.dorvodex.arthour.bean.beans.UserTryLearning
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that grades, stars, trials and stored settings rest on. */
@RunWith(RobolectricTestRunner::class)
class CommonUtilsTest {
    @Test
    fun gradeCodesNameTheTermOfEachSchoolYear() {
        // Each school year takes two codes, first term then second: 12 is the sixth year's second
        // term, and 13, past it, gives an empty string.
        assertEquals("一年级(上)", CommonUtils.gradeTransfer2Chinese(1))
        assertEquals("一年级(下)", CommonUtils.gradeTransfer2Chinese(2))
        assertEquals("六年级(下)", CommonUtils.gradeTransfer2Chinese(12))
        assertEquals("", CommonUtils.gradeTransfer2Chinese(13))
    }

    @Test
    fun scoresBecomeOneToThreeStars() {
        // 80 is the lowest score for three stars; 79.9 already gets two.
        assertEquals(3.0, CommonUtils.getScore(80.0), 0.0)
        assertEquals(2.0, CommonUtils.getScore(79.9), 0.0)
        assertEquals(1.0, CommonUtils.getScore(39.0), 0.0)
    }

    @Test
    fun wordTrialsFollowTheQuotaAndWhatWasTried() {
        MyApplication.userTryData = UserTryData().apply {
            scaleList = arrayListOf(ScaleList().apply { scaleType = "try_word"; value = 2 })
            userTryLearning = UserTryLearning().apply { words = "大" }
        }
        // With a quota of 2 and "大" already tried, "大" answers 1 and a new word answers 0; once
        // two words are tried, a new word answers -1.
        assertEquals(1, CommonUtils.canTryWord("大"))
        assertEquals(0, CommonUtils.canTryWord("人"))
        MyApplication.userTryData!!.userTryLearning!!.words = "大,口"
        assertEquals(-1, CommonUtils.canTryWord("人"))
        // The trial data is global, so it is cleared for the other tests.
        MyApplication.userTryData = null
    }

    @Test
    fun storedSettingsComeBackTypedAndNullRemoves() {
        val ctx = RuntimeEnvironment.getApplication()
        SPUtils.put(ctx, "welcome", "http://x/1.png")
        SPUtils.put(ctx, "agreeProtocol", true)
        assertEquals("http://x/1.png", SPUtils[ctx, "welcome", ""])
        assertEquals(true, SPUtils[ctx, "agreeProtocol", false])
        SPUtils.put(ctx, "welcome", null)
        assertEquals("", SPUtils[ctx, "welcome", ""])
    }
}
