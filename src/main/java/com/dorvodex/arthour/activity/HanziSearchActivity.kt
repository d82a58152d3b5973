/*
 * Lets the user look up Chinese characters in four ways: by typing them, by tapping a grid of hot
 * searches, by replaying a saved history entry, or by photographing text for OCR. Every path ends
 * in searchInDb, which turns each character into stroke view data through the local MyDbHelper.
 * Successful searches are saved as SearchHistory rows, the history list is rebuilt, and a result
 * dialog or the detail screen is opened. The progress dialog stays up until the database helper
 * reports ready. Its success callback posts to the main-thread handler, which then loads the
 * hot-search grid and the history, so searches depend on dbhelper having been assigned in
 * initViews.
 */
package com.dorvodex.arthour.activity

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import com.google.gson.Gson
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.HanzViewData
import com.dorvodex.arthour.bean.beans.OcrResult
import com.dorvodex.arthour.bean.beans.SearchHistory
import com.dorvodex.arthour.bean.beans.WordBean
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.StrArrEntity
import com.dorvodex.arthour.bean.entity.WordBeanEntity
import com.dorvodex.arthour.db.MyDbHelper
import com.dorvodex.arthour.dialog.HanzSearchResultDialog
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.ScreenUtils
import com.dorvodex.arthour.util.Validator
import com.dorvodex.arthour.view.MyHanzView1
import kotlinx.android.synthetic.main.activity_hanzi_search.*
import org.litepal.crud.DataSupport

class HanziSearchActivity : BaseActivity() {

    /**
     * Request code matched in onRequestPermissionsResult before it opens the camera screen.
     */
    private val PERMISSIONS_REQUEST = 1
    private var needPermission = ArrayList<String>()

    /**
     * Assigned at the end of initViews and closed in onDestroy; searchInDb and loadFrequency both
     * read stroke data through it.
     */
    private lateinit var dbhelper: MyDbHelper
    /**
     * Request code for MyCameraActivity; onActivityResult handles only results that carry it.
     */
    private val REQUEST_CROP = 5
    /**
     * Reports the searched characters to the server. Both callbacks are empty, so the outcome
     * never affects the local search that follows.
     */
    private fun addSearch(arr: ArrayList<String>){
        Api.addSearch(arr,object :Cback<BaseEntity>{
            override fun onErr(errCode: Int, errorDesc: String) {

            }

            override fun onSuccess(data: BaseEntity) {

            }

        })
    }
    override fun initViews() {
        setContentView(R.layout.activity_hanzi_search)
        inflater = LayoutInflater.from(this)
        // One highlight colour is parsed once and passed to every MyHanzView1 in the grid.
        val color = Color.parseColor("#FF8E16")
        // Each grid cell draws the stroke data held in fData. A tap looks the character up again
        // and opens the detail screen only when stroke data is found, saving it to history first.
        fAdapter = object : BaseRecyclerAdapter<HanzViewData>(context, R.layout.item_search_frequency, fData) {
            override fun bindData(holder: SuperHolder, position: Int, bean: HanzViewData?) {
                if (bean != null) {
                    val it = holder.convertView
                    val vhanz = it.findViewById<MyHanzView1>(R.id.hanz1)
                    vhanz.setData(color, bean)
                    it.setOnClickListener {
                        val result = ArrayList<HanzViewData>()
                        searchInDb(result, bean.character.toString())
                        if (result.size > 0) {
                            saveHistory(result)
                            loadHistory()
                            startActivity(Intent(context, WordDetail1Activity::class.java).putExtra("key", bean.character))
                        }
                    }
                }
            }

        }
        // Hot-search grid with four characters per row.
        frequency_list.layoutManager = GridLayoutManager(context, 4)
        frequency_list.adapter = fAdapter
        search_et.setOnEditorActionListener({ textView, actionId, keyEvent ->
            var handled = false
            // Besides the search action, a hardware Enter is accepted, on its
            // key-down only (the listener is called for key-up too).
            if (actionId == EditorInfo.IME_ACTION_SEARCH || (keyEvent != null && keyEvent.keyCode == KeyEvent.KEYCODE_ENTER && keyEvent.action == KeyEvent.ACTION_DOWN)) {
                // The trimmed text must pass Validator.isChinese. For "山水" the words list becomes
                // ["山","水"] and searchInDb adds one entry for each character that has stroke data.
                val text = search_et.text.toString().trim()
                if (text.isNotEmpty()) {
                    if (Validator.isChinese(text)) {
                        val words = ArrayList<String>()
                        for (i in text.indices) {
                            val key = text[i].toString()
                            // Spaces inside the text are left out of the list sent to addSearch.
                            if (key.isNotEmpty() && key != " ") {
                                words.add(key)
                            }
                        }
                        addSearch(words)
                        val result = ArrayList<HanzViewData>()
                        searchInDb(result, text)
                        if (result.size > 0) {
                            saveHistory(result)
                            loadHistory()
                            showResultDialog(result)
                            handled = true
                        }
                    } else {
                        showMessage("请输入汉字!不要输入数字或者符号或者表情哦!")
                    }
                }
            }
            return@setOnEditorActionListener handled
        })
        // Runs on the main looper whatever thread posts to it. Any message ends the progress
        // dialog and loads the grid and history.
        handler = Handler(Looper.getMainLooper(), Handler.Callback { msg ->
            dialogCancel()
            loadDataTask()
            return@Callback true
        })
        // Stays visible until the MyDbHelper callback below either posts to the handler or reports
        // an error.
        showProgressDialog(false)
        // Created after handler is assigned, because onSuccess posts to it. onErr switches to the
        // UI thread itself before touching views.
        dbhelper = MyDbHelper(context, object : Cback<String> {
            override fun onSuccess(data: String) {
                handler.sendEmptyMessage(1)
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }

    /**
     * Joins the found characters into one keyword. If only 山 of "山水" has stroke data, the row
     * stores "山". Every call saves a new row, so repeated searches give repeated entries.
     */
    internal fun saveHistory(result: ArrayList<HanzViewData>) {
        val history = SearchHistory()
        val keyWord = StringBuffer()
        result.forEach {
            keyWord.append(it.character)
        }
        history.keyWord = keyWord.toString()
        history.save()
    }

    private fun loadDataTask() {
        loadFrequency()
        loadHistory()
    }

    /**
     * Asks the server for hot-search characters and replaces fData on the UI thread. Characters
     * with no local stroke data are silently dropped, and the grid is left unchanged when data is
     * null.
     */
    private fun loadFrequency() {
        Api.getHotSearch(object : Cback<StrArrEntity> {
            override fun onSuccess(data: StrArrEntity) {
                runOnUiThread {
                    val words = data.data
                    if (words != null) {
                        fData.clear()
                        for (word in words) {
                            // Every cell is built at 40dp by 40dp, the same size searchInDb uses.
                            dbhelper.queryStroke(word)?.transfer2ViewData(dp40, dp40)?.let { fData.add(it) }
                        }
                        fAdapter.notifyDataSetChanged()
                    }
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }

        })
    }

    /**
     * Rebuilds the whole list from the database, newest first by id. Rows with a null or empty
     * keyword are inflated but never added.
     */
    internal fun loadHistory() {
        history_list.removeAllViews()
        val all = DataSupport.order("id desc").find(SearchHistory::class.java)
        if (all != null && all.size > 0) {
            for (item in all) {
                val v = inflater.inflate(R.layout.item_search_history, null, false)
                v.findViewById<TextView>(R.id.content_tv).text = item.keyWord
                val kw = item.keyWord
                if (kw != null && kw.isNotEmpty()) {
                    // Replaying an entry shows the dialog with whatever searchInDb finds now,
                    // without saving another history row.
                    v.setOnClickListener {
                        val result = ArrayList<HanzViewData>()
                        searchInDb(result, kw)
                        showResultDialog(result)
                    }
                    history_list.addView(v)
                }
            }
        }
    }

    /**
     * Opens the camera only when every entry in grantResults is granted; an empty array gives 0 ==
     * 0 and also counts as granted.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        if (PERMISSIONS_REQUEST == requestCode) {
            val allowed = ArrayList<Int>()
            for (grant in grantResults) {
                if (grant == PackageManager.PERMISSION_GRANTED) {
                    allowed.add(grant)
                }
            }
            if (allowed.size == grantResults.size) {
                startActivityForResult(Intent(this@HanziSearchActivity, MyCameraActivity::class.java), REQUEST_CROP)
            } else {
                showMessage("请打开权限")
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back -> {
                finish()
            }
            R.id.photo_layout -> {
                // The second lambda opens the camera screen for REQUEST_CROP; the third, for a
                // refused permission, does nothing.
                this@HanziSearchActivity.requestPerm({ add(Manifest.permission.CAMERA) },
                        { permissions, all ->
                            startActivityForResult(Intent(this@HanziSearchActivity, MyCameraActivity::class.java), REQUEST_CROP)
                        }, { permissions, never -> })
            }
            // Only after the positive button are all SearchHistory rows deleted, after which the
            // list is rebuilt empty.
            R.id.delete_history -> {
                val dialog = AlertDialog.Builder(context).create()
                dialog.setTitle("确定删除历史记录吗?")
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, "确定", { _, _ ->
                    DataSupport.deleteAll(SearchHistory::class.java)
                    loadHistory()
                })
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, "取消", { _, _ -> })
                dialog.show()
            }
        }
    }

    /**
     * Parses the "result" extra as OcrResult JSON, joins all recognised words, and then follows
     * the typed-search path. Any exception during parsing ends in the catch with the same failure
     * message.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (resultCode == RESULT_OK && requestCode == REQUEST_CROP) {
            try {
                val strExtra = data?.getStringExtra("result")
                val ocrResult = Gson().fromJson<OcrResult>(strExtra, OcrResult::class.java)
                val recognised = StringBuffer()
                ocrResult.words_result?.forEach { recognised.append(it.words) }
                var text = recognised.toString()
                val result = StringBuffer()
                for (i in text.indices) {
                    val s = text[i].toString()
                    // keep only CJK unified ideographs
                    if (s.matches(Regex("[\\u4E00-\\u9FA5]"))) {
                        result.append(text[i].toString())
                    }
                }
                text = result.toString()
                text.replace(" ", "")
                text.replace(",", "")
                text.replace("。", "")
                text.replace("，", "")
                // Only the first ten characters are searched; a 15-character recognition keeps
                // characters 0 through 9.
                if (text.length > 10) {
                    text = text.substring(0, 10)
                }
                if (Validator.isChinese(text)) {
                    val words = ArrayList<String>()
                    for (i in text.indices) {
                        val key = text[i].toString()
                        if (key.isNotEmpty() && key != " ") {
                            words.add(key)
                        }
                    }
                    addSearch(words)
                    val wordsDatas = ArrayList<HanzViewData>()
                    searchInDb(wordsDatas, text)
                    if (wordsDatas.size > 0) {
                        saveHistory(wordsDatas)
                        loadHistory()
                        showResultDialog(wordsDatas)
                    } else {
                        showMessage("识别失败，请重试")
                    }
                } else {
                    showMessage("识别失败，请重试")
                }
            } catch (e: Exception) {
                showMessage("识别失败，请重试")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Picking an item in the dialog opens the detail screen with that string as "key". setData is
     * called after show has been requested.
     */
    private fun showResultDialog(datas: ArrayList<HanzViewData>) {
        val dialog = HanzSearchResultDialog()
        dialog.resp = object : ResponseListener<String> {
            override fun response(data: String) {
                startActivity(Intent(context, WordDetail1Activity::class.java).putExtra("key", data))
            }

        }
        dialog.show(fragmentManager, "")
        dialog.setData(datas)
    }

    /**
     * A WordBean whose word is null or empty gets an error message; any other opens the detail
     * screen with isTry true.
     */
    private fun checkWordStatus(wb: WordBean) {
        val word = wb.word
        if (word == null || word.isEmpty()) {
            showMessage("数据异常")
        } else {
            go2WordDetail(wb, true)
        }
    }

    /**
     * Passes the whole WordBean along with a "word" type and a null progressData list.
     */
    private fun go2WordDetail(wb: WordBean, isTry: Boolean) {
        startActivity(Intent(context, WordDetail1Activity::class.java)
                .putExtra("wb", wb)
                .putExtra("isTry", isTry)
                .putExtra("type", "word")
                .putParcelableArrayListExtra("progressData", null))
    }

    /**
     * Looks the key up on the server and uses only the first returned WordBean. A null or empty
     * data list shows a not-found message on the UI thread.
     */
    private fun searchWord(key: String) {
        Api.getWordByKey(key,
                object : Cback<WordBeanEntity> {
                    override fun onSuccess(data: WordBeanEntity) {
                        runOnUiThread {
                            if (data.data != null) {
                                val wordBeans = data.data
                                if (wordBeans != null && wordBeans.isNotEmpty()) {
                                    val word = wordBeans[0]
                                    checkWordStatus(word)
                                } else {
                                    showMessage("没查到这个字")
                                }
                            } else {
                                showMessage("没查到这个字")
                            }
                        }
                    }

                    override fun onErr(errCode: Int, errorDesc: String) {
                        runOnUiThread {
                            showErrMsg(errCode, errorDesc)
                        }
                    }

                })
    }

    /**
     * Appends to vDatas without clearing it, one UTF-16 char at a time and in input order. A
     * character is skipped when it has no stroke record or its converted view data has no strokes,
     * so "山水" with no data for 水 yields one entry.
     */
    internal fun searchInDb(vDatas: ArrayList<HanzViewData>, characters: String) {
        for (i in characters.indices) {
            var vData: HanzViewData? = null
            val stroke = dbhelper.queryStroke(characters[i].toString())
            if (stroke != null) {
                vData = stroke.transfer2ViewData(dp40, dp40)
            }
            if (vData != null && vData.strokes.size > 0) {
                vDatas.add(vData)
            }
        }
    }

    private lateinit var inflater: LayoutInflater

    private lateinit var handler: Handler

    /**
     * The database helper is closed before the superclass teardown.
     */
    override fun onDestroy() {
        dbhelper.close()
        super.onDestroy()
    }

    private lateinit var fAdapter: BaseRecyclerAdapter<HanzViewData>
    /**
     * Backing list shared with fAdapter; loadFrequency clears and refills it, then notifies the
     * adapter.
     */
    private val fData = ArrayList<HanzViewData>()
    /**
     * Computed at construction from the application context, so it does not depend on the activity
     * having been created.
     */
    private val dp40 = ScreenUtils.dp2px(MyApplication.appContext, 40f)
}
