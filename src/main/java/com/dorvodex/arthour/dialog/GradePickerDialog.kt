/*
 * Bottom-anchored, full-width picker for grades one to six, shown in a RecyclerView driven by
 * PickerLayoutManager. The selection listener keeps selected in step with the highlighted row, and
 * confirm turns that index into a numeric code for resp. offset is recomputed from
 * MyApplication.initialData each time initViews runs.
 */
package com.dorvodex.arthour.dialog

import android.view.Gravity
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseDialogFragment
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.view.PickerLayoutManager

class GradePickerDialog : BaseDialogFragment(Gravity.BOTTOM) {
    var resp: ResponseListener<in Int>? = null
    private val datas = arrayListOf<String>("一年级", "二年级", "三年级", "四年级", "五年级", "六年级")
    private var selected = 0
    var offset = 0

    override fun initViews() {
        v = inflater.inflate(R.layout.dialog_grade_picker, null, false)
        // offset is 1 only when initialData exists and its termInfo is anything other than "上";
        // null data or "上" give 0.
        offset = if (MyApplication.initialData != null && "上" != MyApplication.initialData?.termInfo) {
            1
        } else {
            0
        }
        val lm = PickerLayoutManager(activity, v.findViewById<RecyclerView>(R.id.recycler_v), LinearLayout.VERTICAL, false, 3, 0.4f, true)
        v.findViewById<RecyclerView>(R.id.recycler_v).layoutManager = lm
        // activity!! throws if the dialog has no activity when its views are built.
        v.findViewById<RecyclerView>(R.id.recycler_v).adapter = object : BaseRecyclerAdapter<String>(activity!!, R.layout.item_picker, datas) {
            override fun bindData(holder: SuperHolder, position: Int, bean: String?) {
                holder.convertView.findViewById<TextView>(R.id.content_tv).text = bean ?: ""
            }
        }
        lm.setOnSelectedViewListener { view, position ->
            selected = position
        }
        v.findViewById<TextView>(R.id.cancel_btn).setOnClickListener { dismiss() }
        v.findViewById<TextView>(R.id.confirm_btn).setOnClickListener {
            // Each grade maps to two codes, index*2+1 with offset 0 and one more with offset 1;
            // e.g. third grade (index 2) gives 5 or 6. If the user never moves the picker,
            // selected stays 0, giving 1 or 2.
            resp?.response((selected * 2) + 1 + offset)
            dismiss()
        }
    }

    override fun getCustomHeight(): Int {
        return ViewGroup.LayoutParams.WRAP_CONTENT
    }

    override fun getCustomWidth(): Int {
        return ViewGroup.LayoutParams.MATCH_PARENT
    }

}
