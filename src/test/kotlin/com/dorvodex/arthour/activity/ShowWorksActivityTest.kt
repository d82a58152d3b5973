/*
 * Opens ShowWorksActivity and checks its title and right button. It then opens the award list
 * twice through right_btn and closes it once with back_ib and once with add_ib. Each time, the
 * list's result code is handed back by hand. Only the add_ib pass finishes the promo, which ends
 * with RESULT_OK.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import com.dorvodex.arthour.R
import com.dorvodex.arthour.fragments.Works.click
import com.dorvodex.arthour.fragments.Works.text
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** J40: the show-works promo and its award list (which loads nothing, as written). */
@RunWith(RobolectricTestRunner::class)
class ShowWorksActivityTest {
    @Test
    fun theAwardListsBackKeepsThePromoItsAddButtonClosesBothWithOk() {
        val show = Robolectric.buildActivity(ShowWorksActivity::class.java).setup().get()
        assertEquals(listOf("晒作品得妙币", "获奖记录"), listOf(text(show, R.id.title_tv), text(show, R.id.right_btn)))
        for (button in listOf(R.id.back_ib, R.id.add_ib)) {
            click(show, R.id.right_btn)
            // The list is started for a result; its intent both builds the list and is matched
            // when receiveResult returns the code.
            val open = shadowOf(show).nextStartedActivityForResult.intent
            val awards = Robolectric.buildActivity(WorksAwardListActivity::class.java, open).setup().get()
            click(awards, button)
            assertTrue(awards.isFinishing)
            shadowOf(show).receiveResult(open, shadowOf(awards).resultCode, null)
            assertEquals(button == R.id.add_ib, show.isFinishing)
        }
        assertEquals(Activity.RESULT_OK, shadowOf(show).resultCode)
    }
}
