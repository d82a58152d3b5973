/*
 * Robolectric tests check the invite poster, its QR code, sharing, saving and background choice,
 * and the invitation records, against the server data Host holds for the logged-in user. Setup
 * resets Host and logs in as 13800000001 before each test. qr decodes the bitmap in an ImageView
 * with ZXing so a test can compare the encoded text: Constants.inviteURL followed by u1. Other
 * tests follow the poster's right button to InvitationRecordActivity, or open two posters to check
 * that destroying one leaves the other's QR bitmap usable.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.DialogFragment
import android.graphics.drawable.BitmapDrawable
import android.os.Environment
import android.view.View
import android.widget.ImageView
import androidx.viewpager.widget.ViewPager
import com.dorvodex.arthour.Host
import com.dorvodex.arthour.R
import com.dorvodex.arthour.dialog.ChangeBgDialog
import com.dorvodex.arthour.fragments.InvitedBoughtListFragment
import com.dorvodex.arthour.fragments.InvitedRegisteredListFragment
import com.dorvodex.arthour.net.Constants
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** J30: the invite poster (QR of the invite URL, background, share, save) and the invitation records. */
@RunWith(RobolectricTestRunner::class)
class InviteActivityTest {
    @Before
    fun server() {
        Host.fresh()
        Host.login("13800000001")
    }

    private fun qr(iv: ImageView): String {
        val b = (iv.drawable as BitmapDrawable).bitmap
        // getPixels fills px row by row with a stride of b.width, which is the packed ARGB layout
        // that RGBLuminanceSource takes.
        val px = IntArray(b.width * b.height).also { b.getPixels(it, 0, b.width, 0, 0, b.width, b.height) }
        val bin = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(b.width, b.height, px)))
        // PURE_BARCODE tells the reader the image holds only the code with nothing around it.
        // decode throws if it finds no code, which fails the test.
        return QRCodeReader().decode(bin, mapOf(DecodeHintType.PURE_BARCODE to true)).text
    }

    @Test
    fun posterCarriesTheInviteQrAndIsSharedSavedAndRestyled() {
        // Storage permissions are granted up front so the long-press save further down can write
        // its file.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        Host.settle(100)
        assertEquals(Constants.inviteURL + "u1", qr(a.findViewById(R.id.qr_iv)))

        // Share to QQ: the QQ stand-in answers that QQ is absent, and the screen says the share failed.
        a.findViewById<View>(R.id.invite_btn).performClick()
        Host.settle()
        (a.fragmentManager.findFragmentByTag("sid") as DialogFragment).dialog!!.findViewById<View>(R.id.qq).performClick()
        Host.settle(400)
        assertEquals("分享失败", ShadowToast.getTextOfLatestToast())

        // A long press saves the card as a picture.
        a.findViewById<View>(R.id.card_layout1).performLongClick()
        Host.settle(400)
        assertEquals("图片保存成功", ShadowToast.getTextOfLatestToast())
        // The saved file is looked for in the app's external Pictures directory by its save_
        // prefix.
        assertTrue(a.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.list()!!.any { it.startsWith("save_") })

        // The background dialog: the custom page needs a picture first; a preset page is taken at once.
        a.findViewById<View>(R.id.preinstall_rl).performClick()
        Host.settle()
        val bg = a.fragmentManager.fragments.filterIsInstance<ChangeBgDialog>().last()
        val vp = bg.v.findViewById<ViewPager>(R.id.vp)
        assertEquals(3, vp.adapter!!.count) // two backgrounds from the server, then the custom page
        // Page 2 is the custom page. Confirming it without a picture shows a toast and keeps the
        // dialog added.
        vp.currentItem = 2
        bg.v.findViewById<View>(R.id.confirm_btn).performClick()
        assertEquals("请选择图片", ShadowToast.getTextOfLatestToast())
        assertTrue(bg.isAdded)
        // Page 1 is one of the server backgrounds, so confirming it dismisses the dialog once
        // settled.
        vp.currentItem = 1
        bg.v.findViewById<View>(R.id.confirm_btn).performClick()
        Host.settle()
        assertFalse(bg.isAdded)
    }

    @Test
    fun closingOnePosterLeavesTheQrOfAnotherDrawable() {
        val first = Robolectric.buildActivity(InviteActivity::class.java).setup()
        Host.settle(100)
        val second = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        Host.settle(100)
        // Only the first activity is taken through destroy. The second activity's QR bitmap must
        // still not be recycled afterwards.
        first.pause().stop().destroy()
        assertFalse((second.findViewById<ImageView>(R.id.qr_iv).drawable as BitmapDrawable).bitmap.isRecycled)
    }

    @Test
    fun recordsListInvitedFriendsByDayWithMaskedPhones() {
        val invite = Robolectric.buildActivity(InviteActivity::class.java).setup().get()
        invite.findViewById<View>(R.id.right_btn).performClick()
        // The records screen is built from the intent that the poster's right button started.
        val a = Robolectric.buildActivity(InvitationRecordActivity::class.java, shadowOf(invite).nextStartedActivity).setup().get()
        Host.settle(100)
        val frags = a.supportFragmentManager.fragments
        val reg = Host.texts(frags.first { it is InvitedRegisteredListFragment }.requireView())
        assertEquals("您已成功邀请3位好友注册", reg[0])
        // Rows are grouped by day: a header with that day's count, then a name and a masked phone
        // for each friend, here 2 and then 1 for the three registrations. The filter keeps only
        // headers, names and phones.
        assertEquals(listOf("邀请2人", "小刚", "139****0011", "小丽", "139****0012", "邀请1人", "小强", "139****0013"),
            reg.filter { it.startsWith("邀请") || it.startsWith("小") || it.startsWith("139") })
        val bought = frags.first { it is InvitedBoughtListFragment }.requireView()
        val texts = Host.texts(bought)
        assertEquals("您邀请的好友已有2位购课", texts[0])
        assertEquals(listOf("《硬笔基础·笔画篇》", "《一年级上册·同步写字》"), texts.filter { it.startsWith("《") })

        bought.findViewById<View>(R.id.jump_btn).performClick() // "go invite" returns to the poster
        assertTrue(a.isFinishing)
    }
}
