package com.dorvodex.arthour.util

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.LoginSelectActivity
import com.dorvodex.arthour.bean.beans.LoginToken
import com.dorvodex.arthour.net.OkHttpKit
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID

object CommonUtils {

    /**
     * Large and extra-large screens count as pads.
     */
    fun isPad(context: Context): Boolean {
        return (context.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >=
                Configuration.SCREENLAYOUT_SIZE_LARGE
    }

    /**
     * A random UUID made on first use and kept under SP "uuid", so it stays the same across runs.
     */
    @Synchronized
    fun getUUID(context: Context): String {
        var id = SPUtils.get(context, "uuid", "") as String
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString()
            SPUtils.put(context, "uuid", id)
        }
        return id
    }

    // ------------------------------------------------------------------ login headers

    private fun applyHeaders(token: LoginToken) {
        val headers = HashMap<String, String>()
        token.token?.let { headers["token"] = it }
        token.random?.let { headers["random"] = it }
        token.mobileCode?.let { headers["mobileCode"] = it }
        token.loginType?.let { headers["loginType"] = it }
        OkHttpKit.setMyHeaders(headers)
    }

    /**
     * Sends the token's fields as headers on every request and stores the token JSON under SP
     * "jsonToken", where loadHeader and the shop page find it.
     */
    fun setHeader(token: LoginToken) {
        applyHeaders(token)
        SPUtils.put(MyApplication.appContext, "jsonToken", token.toString())
    }

    /**
     * Restores the headers from the stored token; true only when a stored token exists.
     */
    fun loadHeader(context: Context): Boolean {
        val json = SPUtils.get(context, "jsonToken", "") as String
        if (json.isEmpty()) return false
        val token = try {
            Gson().fromJson(json, LoginToken::class.java)
        } catch (e: Exception) {
            null
        }
        if (token?.token == null) return false
        applyHeaders(token)
        return true
    }

    /**
     * Ends the local login: no headers, no stored token or user, and no user data in memory.
     */
    fun clearHeader(context: Context) {
        OkHttpKit.setMyHeaders(HashMap<String, String>())
        SPUtils.remove(context, "jsonToken")
        SPUtils.remove(context, "user")
        MyApplication.loginUser = null
        MyApplication.userDetail = null
        MyApplication.userTryData = null
    }

    /**
     * True for a logged-in user (not a guest, with a stored token). Otherwise opens
     * LoginSelectActivity and answers false.
     */
    fun checkLogin(context: Context): Boolean {
        if (!MyApplication.isGuest && (SPUtils.get(context, "jsonToken", "") as String).isNotEmpty()) return true
        val intent = Intent(context, LoginSelectActivity::class.java)
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        return false
    }

    /**
     * The customer-service chat SDK is not part of this build, so the user is told it is not
     * available.
     */
    fun chatKEFU(activity: Activity) {
        T.showShort(activity, "在线客服暂不可用")
    }

    // ------------------------------------------------------------------ trial quota

    private fun limit(scaleType: String): Int =
        MyApplication.userTryData?.scaleList?.firstOrNull { it.scaleType == scaleType }?.value ?: 0

    private fun ids(list: String?): List<String> = list?.split(",")?.filter { it.isNotEmpty() } ?: emptyList()

    /** Trial courses allowed in normal (synchronous) books, all together as StudyMenuActivity counts them. */
    val normalLimit: Int
        get() = limit("try_normal_course")

    /** Trial courses allowed in special books, all together. */
    val specialLimit: Int
        get() = limit("try_special_course")

    /** Trial courses left in normal books. */
    fun canTryNormalCount(bookId: String): Int {
        return normalLimit - ids(MyApplication.userTryData?.userTryLearning?.normalBookCourseIds).size
    }

    /** Trial courses left in special books. */
    fun canTrySpecialCount(bookId: String): Int {
        return specialLimit - ids(MyApplication.userTryData?.userTryLearning?.specialBookCourseIds).size
    }

    /**
     * 1: this course was already tried; 0: it may still be tried; -1: the trials are used up.
     */
    fun canTryNormal(bookId: String, courseId: String): Int {
        return when {
            courseId in ids(MyApplication.userTryData?.userTryLearning?.normalBookCourseIds) -> 1
            canTryNormalCount(bookId) > 0 -> 0
            else -> -1
        }
    }

    /**
     * 1: this word was already tried; 0: it may still be tried; -1: the word trials are used up.
     */
    fun canTryWord(word: String): Int {
        val tried = ids(MyApplication.userTryData?.userTryLearning?.words)
        return when {
            word in tried -> 1
            tried.size < limit("try_word") -> 0
            else -> -1
        }
    }

    // ------------------------------------------------------------------ formatting

    private val grades = arrayOf("一", "二", "三", "四", "五", "六")

    /**
     * Codes 1..12, two per school year: 1 → 一年级(上), 2 → 一年级(下) … 12 → 六年级(下). Others give "".
     */
    fun gradeTransfer2Chinese(grade: Int?): String {
        if (grade == null || grade < 1 || grade > 12) return ""
        return grades[(grade - 1) / 2] + "年级" + if (grade % 2 == 1) "(上)" else "(下)"
    }

    /**
     * 刚刚, N分钟前, N小时前, N天前 (under 30 days), then the date yyyy-MM-dd.
     */
    fun getTimeTillNow(time: Long): String {
        val diff = System.currentTimeMillis() - time
        return when {
            diff < 60_000L -> "刚刚"
            diff < 3_600_000L -> "${diff / 60_000L}分钟前"
            diff < 86_400_000L -> "${diff / 3_600_000L}小时前"
            diff < 30 * 86_400_000L -> "${diff / 86_400_000L}天前"
            else -> SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(Date(time))
        }
    }

    /**
     * Time left of a group buy, open for 24 hours from createDate: two-digit hours, minutes and
     * seconds, all "00" once it has run out.
     */
    fun getHourMinuteSecond(createDate: Long): Array<String> {
        val left = maxOf(0L, (createDate + 86_400_000L - System.currentTimeMillis()) / 1000)
        return arrayOf(
            String.format(Locale.US, "%02d", left / 3600),
            String.format(Locale.US, "%02d", left % 3600 / 60),
            String.format(Locale.US, "%02d", left % 60)
        )
    }

    fun paywayTranslation(payWay: String?): String {
        return when (payWay) {
            "alipay" -> "支付宝"
            "weixin" -> "微信"
            null -> ""
            else -> payWay
        }
    }

    /**
     * A passed writing's 0..100 score as stars: 80 and above 3, 40 and above 2, else 1.
     */
    fun getScore(score: Double): Double {
        return when {
            score >= 80 -> 3.0
            score >= 40 -> 2.0
            else -> 1.0
        }
    }

    /** A word's 0..3 stars. */
    fun showStarWord(context: Context, iv1: ImageView, iv2: ImageView, iv3: ImageView, score: Double) {
        showStars(context, arrayOf(iv1, iv2, iv3), score)
    }

    /** A menu's average stars, in steps of 0.5. */
    fun showStarMenu(context: Context, iv1: ImageView, iv2: ImageView, iv3: ImageView, score: Double) {
        showStars(context, arrayOf(iv1, iv2, iv3), score)
    }

    /**
     * Star i is full when score reaches i+1, half when it reaches i+0.5, else empty.
     */
    private fun showStars(context: Context, stars: Array<ImageView>, score: Double) {
        for (i in stars.indices) {
            val res = when {
                score >= i + 1 -> R.mipmap.dialog_m10
                score >= i + 0.5 -> R.mipmap.dialog_m5
                else -> R.mipmap.dialog_m0
            }
            Glide.with(context).load(res).dontAnimate().into(stars[i])
        }
    }
}
