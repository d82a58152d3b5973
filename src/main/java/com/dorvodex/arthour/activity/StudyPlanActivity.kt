/*
 * Lets the user choose up to three study days a week on a three-column grid and sends the choice
 * to the server. initViews builds eight cells, seven days plus one blank spacer, then getPlan sets
 * every checked flag from the comma-separated day list cached in SPUtils under "studyPlan". A tap
 * toggles the flag on the bound DaysPlan and redraws the grid. The confirm button runs setPlan,
 * which joins the checked day numbers and posts them, and only on success caches that string,
 * returns RESULT_OK and closes.
 */
package com.dorvodex.arthour.activity

import android.app.Activity
import android.graphics.drawable.Drawable
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.GridLayoutManager
import com.dorvodex.arthour.R
import com.dorvodex.arthour.adapter.BaseRecyclerAdapter
import com.dorvodex.arthour.adapter.SuperHolder
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.bean.beans.DaysPlan
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.SPUtils
import kotlinx.android.synthetic.main.activity_study_plan.*
import kotlinx.android.synthetic.main.item_days_plan.view.*

class StudyPlanActivity : BaseActivity() {

    // This list backs the adapter, and it is also read by the tap handler's count, getPlan and
    // setPlan; items are changed in place and the adapter is then told to redraw.
    val datas = ArrayList<DaysPlan>()
    lateinit var adapter: BaseRecyclerAdapter<DaysPlan>

    // Resolved from context on first access; the checked pair styles selected cells and the
    // unchecked pair styles all others.
    val checked: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.days_unselect)
    }

    val checkedColor by lazy {
        ContextCompat.getColor(context, R.color.white)
    }

    val unchecked: Drawable? by lazy {
        ContextCompat.getDrawable(context, R.drawable.days_selected)
    }

    val uncheckedColor by lazy {
        ContextCompat.getColor(context, R.color.black)
    }

    override fun initViews() {
        setContentView(R.layout.activity_study_plan)

        datas.clear()
        // These starting true and false flags are overwritten by getPlan at the end of initViews.
        datas.add(DaysPlan(0, "星期一", true))
        datas.add(DaysPlan(1, "星期二", true))
        datas.add(DaysPlan(2, "星期三", true))
        datas.add(DaysPlan(3, "星期四", true))
        datas.add(DaysPlan(4, "星期五", true))
        datas.add(DaysPlan(5, "星期六", true))
        // Blank grid cell placed before Sunday
        datas.add(DaysPlan(-1, "", false))
        datas.add(DaysPlan(6, "星期日", false))
        // With three columns the eight items fill rows Mon-Tue-Wed, Thu-Fri-Sat, then blank-Sun,
        // so the spacer places Sunday in the middle cell of the last row.
        listv.layoutManager = GridLayoutManager(context, 3)
        adapter = object : BaseRecyclerAdapter<DaysPlan>(context, R.layout.item_days_plan, datas) {
            override fun bindData(holder: SuperHolder, position: Int, bean: DaysPlan?) {

                val itemView = holder.convertView

                bean?.let {

                    // The spacer hides its views and clears the click listener, because a recycled
                    // cell may still carry one from a day item.
                    if (bean.dayOfWeek == -1) {
                        itemView.content_tv.visibility = View.GONE
                        itemView.mark_iv.visibility = View.GONE
                        itemView.setOnClickListener(null)
                    } else {

                        itemView.content_tv.visibility = View.VISIBLE
                        itemView.content_tv.text = it.name
                        itemView.mark_iv.visibility = if (it.checked) View.VISIBLE else View.GONE
                        itemView.content_tv.background = if (it.checked) checked else unchecked
                        itemView.content_tv.setTextColor(if (it.checked) checkedColor else uncheckedColor)
                        itemView.setOnClickListener {

                            // Only turning a day on is limited: if three cells are already
                            // checked, the tap is refused with a message, while unchecking always
                            // goes through. For example, with Mon, Wed and Fri checked, tapping
                            // Tue counts 3 and returns early.
                            if (!bean.checked) {
                                var checkedCount = 0
                                for (plan in datas) {

                                    if (plan.checked) {

                                        checkedCount++
                                    }
                                }

                                if (checkedCount >= 3) {

                                    showMessage("一周最多可选择3天")
                                    return@setOnClickListener
                                }
                            }


                            bean.checked = !bean.checked

                            adapter.notifyDataSetChanged()
                        }
                    }
                }
            }
        }
        listv.adapter = adapter

        getPlan()
    }

    private fun getPlan() {
        // An empty cached value clears every day. Otherwise a value such as "0,2,4" checks Monday,
        // Wednesday and Friday by matching each dayOfWeek as a string.
        val plan = SPUtils.get(context, "studyPlan", "") as String
        if (plan.isEmpty()) {

            for (day in datas) {

                day.checked = false
            }
        } else {

            val planArray = plan.split(",")

            for (day in datas) {

                day.checked = planArray.contains(day.dayOfWeek.toString())
            }
        }

        adapter.notifyDataSetChanged()
    }

    private fun setPlan() {

        val sb = StringBuffer()

        for (day in datas) {

            if (day.checked) {
                sb.append("${day.dayOfWeek},")
            }
        }

        if (sb.isEmpty()) {

            showMessage("请选择要学习的时间")
            return
        }

        // Drops the comma added after every day, so Mon, Wed and Fri give "0,2,4," and then
        // "0,2,4"; the empty check above ensures at least one character exists.
        val planStr = sb.substring(0, sb.length - 1)

        showProgressDialog(false)

        Api.setStudyPlan(planStr, object : Cback<BaseEntity> {
            override fun onSuccess(data: BaseEntity) {
                runOnUiThread {
                    dialogCancel()

                    showMessage("学习计划下周生效!")
                    // The cache is written only after the server accepts the plan, so a failed
                    // request leaves the previous plan cached and the screen open.
                    SPUtils.put(context, "studyPlan", planStr)
                    setResult(Activity.RESULT_OK)
                    finish()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                runOnUiThread {
                    dialogCancel()

                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    override fun clickButton(v: View) {

        when (v.id) {

            R.id.back_iv -> finish()
            R.id.confirm_text -> setPlan()
        }
    }
}
