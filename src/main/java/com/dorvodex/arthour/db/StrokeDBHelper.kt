/*
 * Makes a bundled SQLite table of character strokes available on disk and turns one character's
 * row into path builders. createDataBase probes the file with a read-only open and, if that fails,
 * streams the same-named asset into the app's database directory under a temporary name, reporting
 * byte progress and completion to progressListener. query opens the handle lazily, reads the
 * character's row and parses its stroke and median columns as JSON arrays, each element becoming
 * one builder. close releases the handle.
 */
package com.dorvodex.arthour.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.dorvodex.arthour.bean.beans.MedianPathBuilder
import com.dorvodex.arthour.bean.beans.StrokeData
import com.dorvodex.arthour.bean.beans.StrokePathBuilder
import com.dorvodex.arthour.interfaces.ProgressListener

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

import org.json.JSONArray

class StrokeDBHelper(context: Context) {

    /**
     * Receives running byte counts during a copy, then one complete() call, either after the copy
     * or at once when the file already opens.
     */
    var progressListener: ProgressListener? = null

    private val DB_PATH = context.getDatabasePath("db").parent + "/"

    private val DB_NAME = "strokes.db"

    private var myContext: Context = context

    fun createDataBase() {
        val dbExist = checkDataBase()
        if (!dbExist) {
            try {
                copyDataBase()
            } catch (e: IOException) {
                // Rethrown as an IOException, so a catch (Exception) around this call intercepts it.
                throw IOException("Error copying database", e)
            }
        } else {
            progressListener?.complete()
        }
    }

    private fun checkDataBase(): Boolean {
        var exists = false
        try {
            val myPath = DB_PATH + DB_NAME
            val dir = File(DB_PATH)
            if (!dir.exists()) dir.mkdirs()
            // A missing or unreadable file throws here and leaves exists false, which sends
            // createDataBase into the copy; the directory was created just before so the output
            // stream can be opened.
            val checkDB = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY)
            checkDB?.close()
            exists = checkDB != null
        } catch (e: Throwable) {
        }
        return exists
    }

    @Throws(IOException::class)
    private fun copyDataBase() {
        val myInput = myContext.getAssets().open(DB_NAME)
        val outFileName = DB_PATH + DB_NAME
        // Written under a temporary name and renamed once complete, so an interrupted copy never
        // leaves a truncated database under the real name.
        val myOutput = FileOutputStream("$outFileName.tmp")
        val buffer = ByteArray(1024)
        var totalRead = 0
        // The total is the stream's available() count, taken once; if it gives 2048 and reads
        // return 1024 twice, the reports are 1024/2048 and 2048/2048.
        val totalLen = myInput.available()
        var length: Int
        while ((myInput.read(buffer)).also { length = it } != -1) {
            totalRead += length
            progressListener?.report(totalRead, totalLen)
            myOutput.write(buffer, 0, length)
        }

        myOutput.flush()
        myOutput.close()
        myInput.close()
        if (!File("$outFileName.tmp").renameTo(File(outFileName))) throw IOException("Error copying database")
        progressListener?.complete()
    }

    fun openDataBase() {
        val myPath = DB_PATH + DB_NAME
        myDataBase = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.OPEN_READONLY)
    }

    private var myDataBase: SQLiteDatabase? = null

    /**
     * The result is never null and always carries the requested character; when no row matches,
     * every other field stays at whatever StrokeData sets by default.
     */
    fun query(character: String): StrokeData? {
        if (myDataBase == null) {
            openDataBase()
        }
        val cursor = myDataBase!!.query(
            "t_stroke",
            null, "character=?", arrayOf(character), null, null, null
        )
        val strokeData = StrokeData()
        strokeData.character = character
        while (cursor.moveToNext()) {
            strokeData.id = cursor.getInt(cursor.getColumnIndex("id"))
            strokeData.code = cursor.getInt(cursor.getColumnIndex("code"))
            val stroke = cursor.getString(cursor.getColumnIndex("stroke"))
            // The column must hold a JSON array, and malformed text throws out of query. Each
            // element's string form is handed, in order, to one StrokePathBuilder, so the list
            // holds one builder per element.
            val strokeArray = JSONArray(stroke)
            val strokePathBuilders = ArrayList<StrokePathBuilder>()
            for (i in 0 until strokeArray.length()) {
                strokePathBuilders.add(StrokePathBuilder(strokeArray[i].toString()))
            }
            // Strokes and medians are replaced, not appended, on each row, so with several
            // matching rows only the last row's lists remain.
            strokeData.strokes = strokePathBuilders
            val median = cursor.getString(cursor.getColumnIndex("median"))
            // Medians are parsed the same way as strokes, giving one MedianPathBuilder per element
            // of the median array.
            val medianArray = JSONArray(median)
            val medianPathBuilders = ArrayList<MedianPathBuilder>()
            for (i in 0 until medianArray.length()) {
                medianPathBuilders.add(MedianPathBuilder(medianArray[i].toString()))
            }
            strokeData.medians = medianPathBuilders
        }
        cursor.close()
        return strokeData
    }

    fun close() {
        if (myDataBase != null) myDataBase!!.close()
    }
}
