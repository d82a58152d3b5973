/*
 * Prepares both bundled databases once per install, then forwards character lookups to them. On
 * construction it reads a persisted prepareDB flag. When the flag is unset, a background thread
 * builds both helpers, attaches listeners that turn byte counts into percentages and runs both
 * copies; checkComplete then reports success and stores the flag once both reach 100. When the
 * flag is set, success is reported at once and fresh helpers are created, which open their files
 * on first query. Errors on either path reach cback as code 100.
 */
package com.dorvodex.arthour.db

import android.content.Context

import com.dorvodex.arthour.bean.beans.BaiduHanziInfo
import com.dorvodex.arthour.bean.beans.StrokeData
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ProgressListener
import com.dorvodex.arthour.util.SPUtils

class MyDbHelper(private val context:Context,private val cback:Cback<String>) {
    /**
     * A percentage from 0 to 100, written by the copy thread; 512 of 2048 bytes gives 25.0.
     */
    var strokeProgress = 0.0
    var infoProgress = 0.0
    private var infoDB: HanZiInfoDBHelper? = null
    private var strokeDB: StrokeDBHelper? = null

    init {
        try {
            val prepareDB = SPUtils.get(context, "prepareDB", false) as Boolean
            if (!prepareDB) {
                Thread {
                    infoDB = HanZiInfoDBHelper(context)
                    // complete() is also called when the file already exists, so a database left
                    // by an earlier run still counts toward the total.
                    infoDB!!.progressListener = object : ProgressListener {
                        override fun report(curr: Int, total: Int) {
                            infoProgress = curr * 100.0 / total
                        }
                        override fun complete() {
                            infoProgress = 100.0
                            checkComplete()
                        }
                    }
                    strokeDB = StrokeDBHelper(context)
                    strokeDB!!.progressListener = object : ProgressListener {
                        override fun report(curr: Int, total: Int) {
                            strokeProgress = curr * 100.0 / total
                        }
                        override fun complete() {
                            strokeProgress = 100.0
                            checkComplete()
                        }
                    }
                    // The two copies run one after another on this same thread, dictionary first; a
                    // failure is reported as code 100 with its message.
                    try {
                        infoDB!!.createDataBase()
                        strokeDB!!.createDataBase()
                    } catch (e: Exception) {
                        cback.onErr(100, e.message.toString())
                    }
                }.start()
            } else {
                cback.onSuccess("")
                infoDB?.close()
                strokeDB?.close()
                infoDB = HanZiInfoDBHelper(context)
                strokeDB = StrokeDBHelper(context)
            }
        } catch (e: Exception) {
            cback.onErr(100, e.message.toString())
        }
    }

    fun close(){
        strokeDB?.close()
        infoDB?.close()
    }

    /**
     * Returns null while the helper is not yet assigned, for example before the preparation thread
     * has started.
     */
    fun queryStroke(character: String): StrokeData? {
        return strokeDB?.query(character)
    }

    fun queryInfo(character: String): BaiduHanziInfo? {
        return infoDB?.query(character)
    }

    // Both databases report 100 once copied, so 200 means everything is ready
    fun checkComplete(){
        // Each complete() sets exactly 100.0, so the sum equals 200.0 only after both have
        // finished. With info at 100.0 and strokes at 40.0 the sum is 140.0 and nothing happens.
        // Callers are serialised on the string literal's monitor.
        synchronized("lock") {
            if (strokeProgress + infoProgress == 200.0) {
                cback.onSuccess("")
                SPUtils.put(context, "prepareDB", true)
            }
        }
    }
}
