/*
 * Shows the signed-in user's profile screen: a header with portrait, nickname and grade, counters
 * for coins, learning days, characters and flowers, and a list of efficiency rows with progress
 * bars. initViews inflates the layout once, routes all fifteen tappable entries through one shared
 * listener and builds the list adapter over datas. onResume and onHiddenChanged then call
 * loadData, which fetches the login user into MyApplication only when none is cached, then hands
 * over to bindView to request the detail. Network callbacks post to the UI thread through
 * activity?.runOnUiThread, so a reply that arrives after the fragment has lost its activity is
 * dropped. A guest session skips loading and shows a covering layout instead.
 */
package com.dorvodex.arthour.fragments

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import com.bumptech.glide.Glide
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.activity.HelpCenterActivity
import com.dorvodex.arthour.activity.InviteActivity
import com.dorvodex.arthour.activity.MessageCenterActivity
import com.dorvodex.arthour.activity.MissionActivity
import com.dorvodex.arthour.activity.MyCoinsActivity
import com.dorvodex.arthour.activity.MyCollectionActivity
import com.dorvodex.arthour.activity.MyGroupingActivity
import com.dorvodex.arthour.activity.MyOrderActivity
import com.dorvodex.arthour.activity.MyRecordingActivity
import com.dorvodex.arthour.activity.MyWorkActivity
import com.dorvodex.arthour.activity.SettingActivity
import com.dorvodex.arthour.activity.StaticWebActivity
import com.dorvodex.arthour.activity.StudyHistoryActivity
import com.dorvodex.arthour.activity.UserInfoActivity
import com.dorvodex.arthour.adapter.CommonAdapter
import com.dorvodex.arthour.adapter.ViewHolder
import com.dorvodex.arthour.base.BaseFragment
import com.dorvodex.arthour.bean.beans.EfficiencyBean
import com.dorvodex.arthour.bean.entity.LoginUserEntity
import com.dorvodex.arthour.bean.entity.PartEntity
import com.dorvodex.arthour.bean.entity.UserDetailEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.interfaces.MyClickListener
import com.dorvodex.arthour.interfaces.ResponseListener
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.util.CommonUtils
import com.dorvodex.arthour.util.SPUtils
import com.dorvodex.arthour.view.CircleView
import com.dorvodex.arthour.view.MyProgressView
import com.dorvodex.arthour.view.NestedListView
import com.dorvodex.arthour.view.RoundedImageView

class UserCenterFragment : BaseFragment() {

    /**
     * One instance serves all fifteen views wired in initViews and dispatches on the view id; an
     * id not listed falls through the when and does nothing.
     */
    private val clickListener = object :MyClickListener(){
        override fun onClick(v: View?) {
            // When isDoubleClick from the MyClickListener base is set, the tap is ignored and no
            // screen opens.
            if (isDoubleClick)
                return
            when{
                // activity!! throws if the fragment is no longer attached when the tap arrives.
                v?.id == R.id.kf123 ->  CommonUtils.chatKEFU(activity!!)
                // Unlike the other entries, this one opens no screen at once: it first fetches
                // partner info, and the page opens only after the reply.
                v?.id == R.id.nearyby_layout ->  getPart()
                v?.id == R.id.mywork ->  startActivity(Intent(activity,MyWorkActivity::class.java))
                v?.id == R.id.collect_layout ->  startActivity(Intent(activity,MyCollectionActivity::class.java))
                v?.id == R.id.order_layout ->  startActivity(Intent(activity,MyOrderActivity::class.java))
                v?.id == R.id.invite_layout ->  startActivity(Intent(activity,InviteActivity::class.java))
                v?.id == R.id.setting_layout ->  startActivity(Intent(activity,UserInfoActivity::class.java))
                v?.id == R.id.more_history ->  startActivity(Intent(activity,StudyHistoryActivity::class.java))
                v?.id == R.id.setting1_layout ->  startActivity(Intent(activity,SettingActivity::class.java))
                v?.id == R.id.mission_layout ->  startActivity(Intent(activity,MissionActivity::class.java))
                v?.id == R.id.coins_layout ->  startActivity(Intent(activity,MyCoinsActivity::class.java))
                v?.id == R.id.recording ->  startActivity(Intent(activity,MyRecordingActivity::class.java))
                v?.id == R.id.msg_iv ->  startActivity(Intent(activity,MessageCenterActivity::class.java))
                v?.id == R.id.grouping_layout ->  startActivity(Intent(activity,MyGroupingActivity::class.java))
                v?.id == R.id.help_layout ->  startActivity(Intent(activity,HelpCenterActivity::class.java))
            }
        }
    }


    /**
     * On success, opens StaticWebActivity with the first entry's image field as the "url" extra
     * and a fixed title. data.data!![0] requires a non-null, non-empty list.
     */
    private fun getPart(){
        Api.getPartnerInfo(object : Cback<PartEntity>{
            override fun onSuccess(data: PartEntity) {
                activity?.runOnUiThread {
                        val intent = Intent(activity, StaticWebActivity::class.java)
                        intent.putExtra("url", data.data!![0].image)
                        intent.putExtra("title", "申请成为伙伴")
                        startActivity(intent)
                }

            }

            // The code and description are passed unchanged to showErrMsg from BaseFragment.
            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    showErrMsg(errCode, errorDesc)
                }
            }
        })
    }

    /**
     * A request with code 1 that returns RESULT_OK is reported to the host through response(3).
     * The cast requires the host to implement ResponseListener<Int>, otherwise it throws. Other
     * codes or a cancelled result go straight to super.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if(requestCode == 1 && resultCode == Activity.RESULT_OK){
            (activity as ResponseListener<Int>).response(3)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * bindView clears and refills this list in place, so the adapter keeps the same reference and
     * only needs notifyDataSetChanged.
     */
    private val datas = ArrayList<EfficiencyBean>()
    /**
     * Assigned in initViews; bindView's success path assumes initViews has already run.
     */
    private lateinit var adapter:CommonAdapter<EfficiencyBean>

    /**
     * Inflates the screen into v, which onResume, bindView and the callbacks read later. It then
     * wires each entry to clickListener and attaches the efficiency adapter.
     */
    override fun initViews() {
        v = inflater.inflate(R.layout.fragment_user_center, null, false)

        v.findViewById<LinearLayout>(R.id.nearyby_layout).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.invite_layout).setOnClickListener(clickListener)
        v.findViewById<FrameLayout>(R.id.setting_layout).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.order_layout).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.collect_layout).setOnClickListener(clickListener)
        v.findViewById<TextView>(R.id.more_history).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.coins_layout).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.mywork).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.grouping_layout).setOnClickListener(clickListener)
        v.findViewById<ImageView>(R.id.msg_iv).setOnClickListener(clickListener)
        v.findViewById<ImageView>(R.id.kf123).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.help_layout).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.setting1_layout).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.recording).setOnClickListener(clickListener)
        v.findViewById<LinearLayout>(R.id.mission_layout).setOnClickListener(clickListener)

        adapter =
                object : CommonAdapter<EfficiencyBean>(activity!!, datas, R.layout.item_usercenter) {
                    override fun convert(helper: ViewHolder, item: EfficiencyBean) {
                        val v = helper.convertView
                        v.findViewById<TextView>(R.id.subt_tv).text = item.remark
                        // Labels, units and colours follow the row's scaleType, in the order
                        // bindView adds them: minutes, days, share, full mark, optional word. A
                        // missing scale shifts no other row's label.
                        val pos = listOf("efficiency_minutes", "efficiency_days", "efficiency_share", "efficiency_full_mark", "efficiency_optional_word").indexOf(item.scaleType)
                        // For example "efficiency_share" gives pos 2 and the 分享打卡 label, while an
                        // unknown scaleType gives -1 and an empty label.
                        v.findViewById<TextView>(R.id.subt_tv).text =
                                when(pos){
                                    0 -> "学习时长"
                                    1 -> "学习天数"
                                    2 -> "分享打卡"
                                    3 -> "三星闯关"
                                    4 -> "识字闯关"
                                    else -> ""
                                }
                        // value.toInt() drops the fraction of the target, so a score of 30 with a
                        // value of 60.0 shows "30/60分".
                        v.findViewById<TextView>(R.id.subt1_tv).text =
                                when(pos){
                                    0 -> "${item.score}/${item.value.toInt()}分"
                                    1 -> "${item.score}/${item.value.toInt()}天"
                                    2 -> "${item.score}/${item.value.toInt()}次"
                                    3 -> "${item.score}/${item.value.toInt()}字"
                                    4 -> "${item.score}/${item.value.toInt()}字"
                                    else -> ""
                                }

                        // Positions 3 and 4 (full mark, optional word) get the blue bar. Positions
                        // 0 to 2 and an unknown type (pos -1) get orange.
                        if (pos > 2) {
                            v.findViewById<MyProgressView>(R.id.mpv).setProgressAndColor(item.progress, blue)
                        } else {
                            v.findViewById<MyProgressView>(R.id.mpv).setProgressAndColor(item.progress, orange)
                        }
                    }
                }
        // The list gets the adapter while datas is still empty; rows appear once bindView fills
        // datas and notifies.
        v.findViewById<NestedListView>(R.id.efficiency).adapter = adapter
    }

    /**
     * Property initializers run when the fragment is constructed, so these colours are ready
     * before convert first runs even though they are declared below initViews.
     */
    val blue = Color.parseColor("#3DB2FF")
    val orange = Color.parseColor("#ff8913")

    /**
     * A failed user fetch shows the error and leaves the header unbound.
     */
    private fun loadData() {
        if (MyApplication.loginUser == null) {
            Api.getUserInfo(object : Cback<LoginUserEntity> {
                override fun onSuccess(data: LoginUserEntity) {
                    activity?.runOnUiThread {
                        MyApplication.loginUser = data.data
                        bindView()
                    }

                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    activity?.runOnUiThread {
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
        } else {
            bindView()
        }
    }

    /**
     * The header is filled at once from the cached login user. Counters, badge, scores and the
     * efficiency list change only when the detail reply carries non-null data.
     */
    private fun bindView() {
        MyApplication.loginUser?.let {
            Glide.with(context!!).load(it.userPortrait).into(v.findViewById<RoundedImageView>(R.id.portrait_riv))
            v.findViewById<TextView>(R.id.nick_tv).text = it.nickName
            v.findViewById<TextView>(R.id.grade_tv).text = CommonUtils.gradeTransfer2Chinese(it.grade)
        }
        Api.getUserDetail(object : Cback<UserDetailEntity> {
            override fun onSuccess(data: UserDetailEntity) {
                val detail = data.data

                // A null detail leaves the screen and MyApplication.userDetail untouched.
                if (detail != null) {
                    activity?.runOnUiThread {
                        MyApplication.userDetail = detail
                        // detail?.coin ?: 0 shows 0 when coin is null, e.g. "0个".
                        v.findViewById<TextView>(R.id.coins_tv).text = "${detail?.coin ?: 0}个"
                        // toInt truncates, so a fractional total such as 12.9 days shows "12".
                        v.findViewById<TextView>(R.id.days_tv).text = "${(detail?.sumLearnDay?.toInt() ?: 0)}"
                        v.findViewById<TextView>(R.id.char_count_tv).text = "${(detail?.sumWord?.toInt() ?: 0)}"
                        v.findViewById<TextView>(R.id.flower_tv).text = "${detail?.flower ?: 0}"
                        // Comparing with true treats a null flag like false and hides both badge
                        // views; INVISIBLE keeps their space in the layout.
                        if (detail?.isGroupBuying == true) {
                            v.findViewById<ImageView>(R.id.ping_iv).visibility = View.VISIBLE
                            v.findViewById<TextView>(R.id.ping_tv).visibility = View.VISIBLE
                        } else {
                            v.findViewById<ImageView>(R.id.ping_iv).visibility = View.INVISIBLE
                            v.findViewById<TextView>(R.id.ping_tv).visibility = View.INVISIBLE
                        }
                        // Math.round gives the nearest whole number, so 87.5 shows "88分"; a null
                        // score leaves the previous text.
                        detail.lastWeekScore?.let { lastScore ->
                            v.findViewById<TextView>(R.id.lastweek).text = Math.round(lastScore).toString() + "分"
                        }
                        // The same rounded total feeds the number text and the circle, e.g. 72.4
                        // gives 72 in both.
                        detail.userEfficiency?.let { efficiency ->
                            v.findViewById<TextView>(R.id.currscore).text = Math.round(efficiency.sumScore).toString()
                            v.findViewById<CircleView>(R.id.circlev).setData(Math.round(efficiency.sumScore).toInt())
                        }
                        // datas is cleared only here; if efficiencyScaleList is null, the rows
                        // from the last load stay.
                        detail.efficiencyScaleList?.let { list ->
                            datas.clear()
                            // Rows are looked up by type and added in this fixed order, so server
                            // order does not matter. A missing type adds no row, and only the
                            // first match of each type is used.
                            val minute = list.find { it.scaleType.equals("efficiency_minutes") }
                            val days = list.find { it.scaleType.equals("efficiency_days") }
                            val share = list.find { it.scaleType.equals("efficiency_share") }
                            val full = list.find { it.scaleType.equals("efficiency_full_mark") }
                            val optionalWord = list.find { it.scaleType.equals("efficiency_optional_word") }
                            // Score comes from the user's efficiency, progress is that score as a percentage of the scale value
                            minute?.let { bean ->
                                bean.score = detail.userEfficiency?.minutes ?: 0
                                // For 30 minutes against a value of 60.0, progress is 30 / 60.0 ×
                                // 100 = 50; value!! throws if the scale has no value.
                                bean.progress = ((detail.userEfficiency?.minutes ?: 0) / bean.value!! * 100).toInt()
                                datas.add(bean)
                            }
                            days?.let{ bean ->
                                bean.score = detail.userEfficiency?.days ?: 0
                                // Reuses bean.score set just above, which already holds the days
                                // count or 0.
                                bean.progress = (bean.score / bean.value!! * 100).toInt()
                                datas.add(bean)
                            }

                            share?.let { bean ->
                                bean.score = detail.userEfficiency?.share ?: 0
                                bean.progress = ((detail.userEfficiency?.share ?: 0) / bean.value!! * 100).toInt()
                                datas.add(bean)
                            }

                            full?.let { bean ->
                                bean.score = detail.userEfficiency?.fullMark ?: 0
                                bean.progress = ((detail.userEfficiency?.fullMark ?: 0) / bean.value!! * 100).toInt()
                                datas.add(bean)
                            }


                            optionalWord?.let { bean ->
                                bean.score = detail.userEfficiency?.optionalWord ?: 0
                                bean.progress = ((detail.userEfficiency?.optionalWord ?: 0) / bean.value!! * 100).toInt()
                                datas.add(bean)
                            }

                            // One notify after all five checks redraws the list once with the new
                            // rows.
                            adapter.notifyDataSetChanged()
                        }

                    }
                }
            }

            // Detail failures are dropped silently, and the screen keeps its previous values.
            override fun onErr(errCode: Int, errorDesc: String) {
            }
        })
    }

    override fun onResume() {
        super.onResume()
        // Guests see nologin_layout over the screen, and nothing is loaded.
        if (MyApplication.isGuest) {
            v.findViewById<FrameLayout>(R.id.nologin_layout).visibility = View.VISIBLE
            // An empty listener still makes the overlay clickable, so taps on it are consumed and
            // do not reach the entries beneath.
            v.findViewById<FrameLayout>(R.id.nologin_layout).setOnClickListener {
            }
        } else {
            // A hidden fragment skips loading here; onHiddenChanged loads when it is shown again.
            if (!mHidden)
                loadData()
            // The unread tip is refreshed on every resume, even while the fragment is hidden.
            val notice = MyApplication.notice
            if (notice != null) {
                // Show the unread tip unless the newest notice is the last one seen
                val id = notice!![0].id
                if (id == SPUtils.get(activity!!, "mLast", "") as String) {
                    v.findViewById<ImageView>(R.id.tip_iv).visibility = View.GONE
                } else {
                    v.findViewById<ImageView>(R.id.tip_iv).visibility = View.VISIBLE
                }
            } else {
                v.findViewById<ImageView>(R.id.tip_iv).visibility = View.GONE
            }
        }
    }

    /**
     * Starts false, so the first resume loads data.
     */
    private var mHidden = false
    /**
     * Records the state that onResume checks. Showing the fragment triggers a reload, while hiding
     * only records the flag.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        mHidden = hidden
        if (!hidden) {
            loadData()
        }
        super.onHiddenChanged(hidden)
    }

}
