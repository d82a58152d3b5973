/*
 * Makes a bundled SQLite dictionary available on disk and looks up one character's entry in it.
 * createDataBase probes the target file with a read-only open and, if that fails, streams the
 * asset of the same name into the app's database directory, reporting byte progress and completion
 * to progressListener. The database handle is opened lazily by the first query, reused by later
 * queries and released by close. Progress and completion callbacks run on whichever thread calls
 * createDataBase.
 */
package com.dorvodex.arthour.db

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.dorvodex.arthour.bean.beans.BaiduHanziInfo
import com.dorvodex.arthour.interfaces.ProgressListener

import java.io.File
import java.io.FileOutputStream
import java.io.IOException

class HanZiInfoDBHelper(context: Context) {

    /**
     * Receives running byte counts during a copy, then one complete() call, either after a
     * successful copy or straight away when the file already opens.
     */
    var progressListener: ProgressListener? = null

    /**
     * Parent directory of the path the platform gives for a database named "db", with a trailing
     * slash so a file name can be appended directly.
     */
    private val DB_PATH = context.getDatabasePath("db").parent + "/"

    private val DB_NAME = "mbsg_dict_word.db"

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
        // Any failure to open, including a missing file, is caught and leaves this false, which
        // makes createDataBase copy the asset; the directory is created first so the copy has
        // somewhere to write.
        var exists = false
        try {
            val myPath = DB_PATH + DB_NAME
            val dir = File(DB_PATH)
            if (!dir.exists()) dir.mkdirs()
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
        // The progress total is the stream's available() count, read once before copying; if it
        // gives 3000 and reads return 1024, 1024 and 952 bytes, the reports are 1024/3000,
        // 2048/3000 and 3000/3000.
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
     * Opens the database on first use. The result is never null: with no matching row it carries
     * only the requested name, and with several matching rows each overwrites the fields, so the
     * last row's values remain.
     */
    fun query(character: String): BaiduHanziInfo? {
        if (myDataBase == null) {
            openDataBase()
        }
        val cursor = myDataBase!!.query(
            "data_word",
            null, "name=?", arrayOf(character), null, null, null
        )
        val hanziInfo = BaiduHanziInfo()
        hanziInfo.name = character
        while (cursor.moveToNext()) {
            hanziInfo.type = cursor.getString(cursor.getColumnIndex("type"))
            hanziInfo.pinyin = cursor.getString(cursor.getColumnIndex("pinyin"))
            hanziInfo.stroke_count = cursor.getInt(cursor.getColumnIndex("stroke_count"))
            hanziInfo.radicals = cursor.getString(cursor.getColumnIndex("radicals"))
            hanziInfo.definition = cursor.getString(cursor.getColumnIndex("definition"))
            hanziInfo.struct_type = cursor.getString(cursor.getColumnIndex("struct_type"))
            hanziInfo.py = cursor.getString(cursor.getColumnIndex("py"))
            hanziInfo.sug_py = cursor.getString(cursor.getColumnIndex("sug_py"))
        }
        cursor.close()
        return hanziInfo
    }

    fun close() {
        if (myDataBase != null) myDataBase!!.close()
    }
}
