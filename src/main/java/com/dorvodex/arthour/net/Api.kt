/*
 * Wraps each backend endpoint the app calls in a method that does the network work on a shared
 * cached thread pool and reports the outcome through a Cback. A typical method builds a fresh
 * parameter map, sends it with OkHttpKit to a URL from Constants, and parses the response text
 * with one shared Gson into an entity type. It then hands that entity to handleResult, which picks
 * onSuccess or onErr from the entity's status block. Methods return at once, and every callback
 * runs on a pool worker thread, so callers that touch views must move back to the main thread
 * themselves. Payment methods parse the same text twice and split into a string-entity callback
 * for "alipay" and a map callback for "weixin". Shared state is the pool, the Gson instance and
 * fields of MyApplication, such as address, which getLocation stores and the login calls later
 * send.
 */
package com.dorvodex.arthour.net

import com.google.gson.Gson
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.bean.beans.AliyunToken
import com.dorvodex.arthour.bean.beans.WechatUserInfo
import com.dorvodex.arthour.bean.entity.AliGroupBuyOrderEntity
import com.dorvodex.arthour.bean.entity.BalanceEntity
import com.dorvodex.arthour.bean.entity.BannerEntity
import com.dorvodex.arthour.bean.entity.BaseEntity
import com.dorvodex.arthour.bean.entity.BillListEntity
import com.dorvodex.arthour.bean.entity.BookByTypeEntity
import com.dorvodex.arthour.bean.entity.BookCommonListEntity
import com.dorvodex.arthour.bean.entity.BookDetailEntity
import com.dorvodex.arthour.bean.entity.BookProgressEntity
import com.dorvodex.arthour.bean.entity.BooleanEntity
import com.dorvodex.arthour.bean.entity.BoughtBookEntity
import com.dorvodex.arthour.bean.entity.ChargeScaleEntity
import com.dorvodex.arthour.bean.entity.CollectedBookEntity
import com.dorvodex.arthour.bean.entity.CourseListEntity
import com.dorvodex.arthour.bean.entity.CourseProgressEntity
import com.dorvodex.arthour.bean.entity.CourseSumEntity
import com.dorvodex.arthour.bean.entity.FriendCircleListEntity
import com.dorvodex.arthour.bean.entity.GroupingListEntity
import com.dorvodex.arthour.bean.entity.HelpCenterListEntity
import com.dorvodex.arthour.bean.entity.HomePageEntity
import com.dorvodex.arthour.bean.entity.HomeworkListEntity
import com.dorvodex.arthour.bean.entity.HomeworkRecordListEntity
import com.dorvodex.arthour.bean.entity.InitialEntity
import com.dorvodex.arthour.bean.entity.IntroEntity
import com.dorvodex.arthour.bean.entity.InvitedRegisteredEntity
import com.dorvodex.arthour.bean.entity.LoginTokenEntity
import com.dorvodex.arthour.bean.entity.LoginUserEntity
import com.dorvodex.arthour.bean.entity.NoticeListEntity
import com.dorvodex.arthour.bean.entity.PartEntity
import com.dorvodex.arthour.bean.entity.PlayAuthEntity
import com.dorvodex.arthour.bean.entity.QrEntity
import com.dorvodex.arthour.bean.entity.QualityBookEntity
import com.dorvodex.arthour.bean.entity.RSAEntity
import com.dorvodex.arthour.bean.entity.StrArrEntity
import com.dorvodex.arthour.bean.entity.StrEntity
import com.dorvodex.arthour.bean.entity.StudyHistoryEntity
import com.dorvodex.arthour.bean.entity.TeacherCommentEntity
import com.dorvodex.arthour.bean.entity.UpdateEntity
import com.dorvodex.arthour.bean.entity.UserDetailEntity
import com.dorvodex.arthour.bean.entity.UserTryDataEntity
import com.dorvodex.arthour.bean.entity.UserWritingShareEntity
import com.dorvodex.arthour.bean.entity.WeeklyDetailListEntity
import com.dorvodex.arthour.bean.entity.WordBeanEntity
import com.dorvodex.arthour.bean.entity.WordOrderEntity
import com.dorvodex.arthour.bean.entity.WordProgressEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.util.CommonUtils
import java.util.concurrent.Executors

/**
 * A process-wide singleton, so the pool and Gson below serve every caller. Requests run
 * concurrently and finish in any order, so two calls issued back to back may report back in
 * reverse order.
 */
object Api {
    /**
     * A cached pool starts a new thread whenever no idle one is free and reuses idle threads, so
     * bursts of calls are not queued behind each other and the number of threads has no fixed
     * upper bound.
     */
    private val threadPool = Executors.newCachedThreadPool()!!

    /**
     * Built on first use; the lazy delegate synchronizes that first initialization by default.
     * Gson instances can be shared across threads, so one instance serves all workers.
     */
    private val gson: Gson by lazy { Gson() }
    /**
     * Success needs succeed to be exactly the string "1"; any other value, including null or "0",
     * takes the error path. There, errorCode goes through Integer.valueOf, so it must be a decimal
     * integer string, and errorDesc must be non-null; otherwise the call throws on the worker
     * thread and no callback fires. Example: status {succeed "0", errorCode "401", errorDesc "x"}
     * gives onErr(401, "x"). A response with no status block reports code 555 with a fixed
     * message.
     */
    private fun <T : BaseEntity> handleResult(entity: T, cback: Cback<T>) {
        val status = entity.status
        if (status != null) {
            if (status.succeed == "1") {
                cback.onSuccess(entity)
            } else {
                cback.onErr(Integer.valueOf(status.errorCode), status.errorDesc!!)
            }
        } else {
            cback.onErr(555, "数据异常")
        }
    }

    /**
     * Each request gets its own new map, so concurrent calls never share parameters. The nullable
     * value type lets setUserInfo and feedBack store null arguments directly.
     */
    private fun getP() = HashMap<String, String?>()

    /**
     * Requests a verification code. phoneNum goes both into the query and as the extra argument of
     * connGetWithJwt; captchaType passes through unchanged.
     */
    fun getSms(phoneNum: String, captchaType: String, cback: Cback<BaseEntity>) {
        threadPool.execute {
            val p = getP()
            p["phoneNum"] = phoneNum
            p["captchaType"] = captchaType
            val url = Constants.getSms
            val json = OkHttpKit.connGetWithJwt(url, p, phoneNum)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Same parameters and flow as getSms, sent to the getSmsTrading URL instead.
     */
    fun getSmsTrading(phoneNum: String, captchaType: String, cback: Cback<BaseEntity>) {
        threadPool.execute {
            val p = getP()
            p["phoneNum"] = phoneNum
            p["captchaType"] = captchaType
            val url = Constants.getSmsTrading
            val json = OkHttpKit.connGetWithJwt(url, p, phoneNum)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //定位
    fun getLocation(cback: Cback<Map<String, String>>) {
        // Skips handleResult. It reads content.address from the raw response, caches it in
        // MyApplication.address, and wraps it in a one-entry map under the key "address". Any
        // exception inside the try reports code 123, whether it is a missing key or one thrown by
        // onSuccess itself, so onErr can follow an onSuccess that threw.
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.locationApi, null)
            val map = HashMap<String, String>()
            try {
                val address = json.getJSONObject("content").getString("address")
                map["address"] = address
                // Stored before onSuccess runs. loginSms and wechatLogin calls whose worker reads
                // the field after this point include the address; calls that read it earlier do
                // not.
                MyApplication.address = address
                cback.onSuccess(map)
            } catch (e: Exception) {
                cback.onErr(123, "获取地址失败")
            }
        }
    }

    fun versionCheck(cback: Cback<UpdateEntity>) {
        threadPool.execute {
            // The type query is fixed to "Android". A plain non-null HashMap is used here rather
            // than getP.
            val param = HashMap<String, String>()
            param["type"] = "Android"
            val json = OkHttpKit.connGet(Constants.versionCheck, param)
            val entity = gson.fromJson(json.toString(), UpdateEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun registerSms(
        phoneNum: String,
        verifyCode: String,
        grade: Int,
        nickName: String,
        address: String,
        cback: Cback<LoginTokenEntity>
    ) {
        // Registers by phone code. deviceType, loginType and mobileCode are fixed by the client,
        // with mobileCode taken from CommonUtils.getUUID on the application context. grade is sent
        // as its decimal text, so 3 becomes "3". address comes from the caller's argument, not
        // from MyApplication.address, and phoneNum is also the extra argument to connPostWithJWT.
        threadPool.execute {
            val p = getP()
            p["phoneNum"] = phoneNum
            p["deviceType"] = "Android"
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            p["loginType"] = "mobile"
            p["verifyCode"] = verifyCode
            p["grade"] = grade.toString()
            p["nickName"] = nickName
            p["address"] = address
            val json = OkHttpKit.connPostWithJWT(Constants.smsRegister, p, phoneNum)
            val entity = gson.fromJson(json.toString(), LoginTokenEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun loginSms(phoneNum: String, verifyCode: String, cback: Cback<LoginTokenEntity>) {
        // Same fixed device fields as registerSms, without grade or nickName. The cached address
        // is read on the worker thread when the request is built.
        threadPool.execute {
            val p = getP()
            p["phoneNum"] = phoneNum
            p["deviceType"] = "Android"
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            p["loginType"] = "mobile"
            p["verifyCode"] = verifyCode
            // The key is left out entirely when the cached address is null or empty, so the server
            // never sees an empty address from this call.
            if (!MyApplication.address.isNullOrEmpty()) {
                p["address"] = MyApplication.address!!
            }
            val json = OkHttpKit.connPostWithJWT(Constants.smsLogin, p, phoneNum)
            val entity = gson.fromJson(json.toString(), LoginTokenEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * POST with no parameters. The entity's status alone decides the callback.
     */
    fun logout(cback: Cback<BaseEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connPost(Constants.logout, null)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Plain GET with no parameters; the parsed LoginUserEntity goes through handleResult.
     */
    fun getUserInfo(cback: Cback<LoginUserEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.getUserInfo, null)
            val entity = gson.fromJson(json.toString(), LoginUserEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Same URL as getUserDetailbyId, without a userId.
     */
    fun getUserDetail(cback: Cback<UserDetailEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.getUserDetail, null)
            val entity = gson.fromJson(json.toString(), UserDetailEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Shares the getUserDetail URL. An empty userId leaves the parameter out, which makes this the
     * same request as getUserDetail.
     */
    fun getUserDetailbyId(userId: String, cback: Cback<UserDetailEntity>) {
        threadPool.execute {
            val p = getP()
            if (userId.isNotEmpty()) {
                p["userId"] = userId
            }
            val json = OkHttpKit.connGet(Constants.getUserDetail, p)
            val entity = gson.fromJson(json.toString(), UserDetailEntity::class.java)
            handleResult(entity, cback)
        }
    }


    /**
     * Balance is read from the getCoinInfo URL and parsed as BalanceEntity.
     */
    fun getBalance(cback: Cback<BalanceEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.getCoinInfo, null)
            val entity = gson.fromJson(json.toString(), BalanceEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Parses straight into AliyunToken and skips handleResult, so no status check happens here.
     * Only an exception, from parsing or from onSuccess itself, leads to onErr with code 100.
     * phone is both a query parameter and the extra argument to connGetWithJwt.
     */
    fun getOSStoken(phone: String, cback: Cback<AliyunToken>) {
        threadPool.execute {
            val p = getP()
            p["phone"] = phone
            val json = OkHttpKit.connGetWithJwt(Constants.ossToken, p, phone)
            try {
                cback.onSuccess(gson.fromJson(json.toString(), AliyunToken::class.java))
            } catch (e: Exception) {
                cback.onErr(100, "解析异常,获取token失败")
            }
        }
    }


    //视频vod的token获取
    fun getVodToken(userName: String, videoId: String, cback: Cback<AliyunToken>) {
        // Plain connGet, without the JWT variant. The parse and catch scheme is the same as
        // getOSStoken, so onErr(100, …) means an exception, not a status value.
        threadPool.execute {
            val p = getP()
            p["userName"] = userName
            p["videoId"] = videoId
            val json = OkHttpKit.connGet(Constants.vodToken, p)
            try {
                cback.onSuccess(gson.fromJson(json.toString(), AliyunToken::class.java))
            } catch (e: Exception) {
                cback.onErr(100, "解析异常,获取token失败")
            }
        }
    }

    //视频播放凭证
    fun playAuth(videoId: String, cback: Cback<PlayAuthEntity>) {
        // The parsed entity goes to onSuccess directly rather than through handleResult. No status
        // check or onErr call happens in this method.
        threadPool.execute {
            val p = getP()
            p["videoId"] = videoId
            val json = OkHttpKit.connGet(Constants.playAuth, p)
            val entity = gson.fromJson(json.toString(), PlayAuthEntity::class.java)
            cback.onSuccess(entity)
        }
    }

    //加载课程
    fun getCourseAuth(videoId: String, modifyDate: String = "", cback: Cback<PlayAuthEntity>) {
        // modifyDate defaults to empty, and then it is not sent. Because cback follows the
        // defaulted parameter, a caller that omits modifyDate must pass cback by name, as
        // getCourseAuth(id, cback = c).
        threadPool.execute {
            val p = getP()
            p["videoId"] = videoId
            if (modifyDate.isNotEmpty()) {
                p["modifyDate"] = modifyDate
            }
            val json = OkHttpKit.connGet(Constants.courseAuth, p)
            val entity = gson.fromJson(json.toString(), PlayAuthEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Banner list GET without parameters.
     */
    fun getBanner(cback: Cback<BannerEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.banner, null)
            val entity = gson.fromJson(json.toString(), BannerEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Quality book list GET without parameters.
     */
    fun getQualityList(cback: Cback<QualityBookEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.qualityList, null)
            val entity = gson.fromJson(json.toString(), QualityBookEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * grade is sent as its decimal text.
     */
    fun getBooksByGrade(grade: Int, cback: Cback<BookCommonListEntity>) {
        threadPool.execute {
            val p = getP()
            p["grade"] = grade.toString()
            val json = OkHttpKit.connGet(Constants.bookByGrade, p)
            val entity = gson.fromJson(json.toString(), BookCommonListEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * pageNum is sent as text and type passes through as given. Both are always present.
     */
    fun getBooksByType(pageNum: Int, type: String, cback: Cback<BookByTypeEntity>) {
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            p["type"] = type
            val json = OkHttpKit.connGet(Constants.bookByType, p)
            val entity = gson.fromJson(json.toString(), BookByTypeEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * bookId is always sent, even when empty.
     */
    fun getBookDetail(bookId: String, cback: Cback<BookDetailEntity>) {
        threadPool.execute {
            val p = getP()
            p["bookId"] = bookId
            val json = OkHttpKit.connGet(Constants.bookDetail, p)
            val entity = gson.fromJson(json.toString(), BookDetailEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun pubCircle(brief: String, writingImages: ArrayList<String>, cback: Cback<BaseEntity>) {
        // POSTs a post with images and text.
        threadPool.execute {
            val map = getP()
            // The list is flattened into indexed keys in list order. For example, ["u1", "u2"]
            // gives writingImages[0]=u1 and writingImages[1]=u2. An empty list sends only brief.
            writingImages.forEachIndexed { index, s ->
                map["writingImages[$index]"] = s
            }
            map["brief"] = brief
            val json = OkHttpKit.connPost(Constants.pubCircle, map)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun submitHomework(
        homeworkId: String,
        brief: String,
        writingImages: ArrayList<String>,
        cback: Cback<BaseEntity>
    ) {
        // Uses the same indexed image keys as pubCircle, plus homeworkId and brief, POSTed to the
        // submitHomework URL.
        threadPool.execute {
            val map = getP()
            writingImages.forEachIndexed { index, s ->
                map["writingImages[$index]"] = s
            }
            map["homeworkId"] = homeworkId
            map["brief"] = brief
            val json = OkHttpKit.connPost(Constants.submitHomework, map)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }


    //课堂练习作品集
    fun getMyPubList(
        pageNum: Int,
        writingShowId: String?,
        cback: Cback<FriendCircleListEntity>
    ) {
        // writingShowId is sent only when non-null; an empty string is still sent as an empty
        // value. pageNum is always sent as text.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            if (writingShowId != null) {
                p["writingShowId"] = writingShowId
            }
            val json = OkHttpKit.connGet(Constants.getMyList, p)
            val entity = gson.fromJson(json.toString(), FriendCircleListEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Public list page; only pageNum is sent.
     */
    fun getPubList(pageNum: Int, cback: Cback<FriendCircleListEntity>) {
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.getPubList, p)
            val entity = gson.fromJson(json.toString(), FriendCircleListEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * POSTs bookId; success is judged from the status alone.
     */
    fun addCollectionBook(bookId: String, cback: Cback<BaseEntity>) {
        threadPool.execute {
            val p = getP()
            p["bookId"] = bookId
            val json = OkHttpKit.connPost(Constants.addCollectionBook, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //获取点评
    fun getCommentById(commentId: String, writingShowId: String, cback: Cback<TeacherCommentEntity>) {
        // Both ids are always sent, using a plain non-null HashMap rather than getP.
        threadPool.execute {
            val param = HashMap<String, String>()
            param["commentId"] = commentId
            param["writingShowId"] = writingShowId
            val json = OkHttpKit.connGet(Constants.getComment, param)
            val entity = gson.fromJson(json.toString(), TeacherCommentEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun cancelCollection(collectionId: String, cback: Cback<BaseEntity>) {
        // Takes the collectionId, not a bookId, so callers need the id that the collection lists
        // returned.
        threadPool.execute {
            val p = getP()
            p["collectionId"] = collectionId
            val json = OkHttpKit.connPost(Constants.cancelCollectionBook, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * The answer is parsed as StrEntity, so the caller receives the string payload along with the
     * status.
     */
    fun addZan(writingId: String, cback: Cback<StrEntity>) {
        threadPool.execute {
            val p = getP()
            p["writingId"] = writingId
            val json = OkHttpKit.connPost(Constants.addZan, p)
            val entity = gson.fromJson(json.toString(), StrEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Homework record GET without parameters.
     */
    fun getHomeworkRecord(cback: Cback<HomeworkRecordListEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.workRecordList, null)
            val entity = gson.fromJson(json.toString(), HomeworkRecordListEntity::class.java)
            handleResult(entity, cback)
        }
    }


    /**
     * Sends collectionId under that key name to the cancelZan URL, even though addZan identifies
     * items by writingId.
     */
    fun cancelZan(collectionId: String, cback: Cback<BaseEntity>) {
        threadPool.execute {
            val p = getP()
            p["collectionId"] = collectionId
            val json = OkHttpKit.connPost(Constants.cancelZan, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }


    ///获取当前用户试听课状态
    fun getUserTryData(cback: Cback<UserTryDataEntity>) {
        // Trial-lesson status GET without parameters.
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.userTry, null)
            val entity = gson.fromJson(json.toString(), UserTryDataEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///分页获取当前用户的字课进度
    fun getBookProgress(pageNum: Int, cback: Cback<BookProgressEntity>) {
        // One page per call, with pageNum sent as text.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.getBookProgress, p)
            val entity = gson.fromJson(json.toString(), BookProgressEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //添加用户课程试听
    fun addTryCourse(
        type: String,
        bookId: String,
        courseId: String,
        videoId: String,
        cback: Cback<PlayAuthEntity>
    ) {
        // POSTs all four identifiers. Unlike playAuth, the PlayAuthEntity answer here is checked
        // by handleResult.
        threadPool.execute {
            val p = getP()
            p["type"] = type
            p["bookId"] = bookId
            p["courseId"] = courseId
            p["videoId"] = videoId
            val json = OkHttpKit.connPost(Constants.addTryCourse, p)
            val entity = gson.fromJson(json.toString(), PlayAuthEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //分页获取当前用户购买过的记录
    fun getBoughtWord(pageNum: Int, cback: Cback<WordOrderEntity>) {
        // Purchased single-word records, paged by pageNum.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.boughtWord, p)
            val entity = gson.fromJson(json.toString(), WordOrderEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //单字试听
    fun addTryChar(videoId: String, cback: Cback<PlayAuthEntity>) {
        // POSTs only videoId. The PlayAuthEntity result is status-checked by handleResult.
        threadPool.execute {
            val p = getP()
            p["videoId"] = videoId
            val json = OkHttpKit.connPost(Constants.addTryChar, p)
            val entity = gson.fromJson(json.toString(), PlayAuthEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * Course sum GET without parameters.
     */
    fun getSum(cback: Cback<CourseSumEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.getCourseSum, null)
            val entity = gson.fromJson(json.toString(), CourseSumEntity::class.java)
            handleResult(entity, cback)
        }
    }

    /**
     * bookId is always sent; the result is parsed as CourseProgressEntity.
     */
    fun getCourseProgressByBook(bookId: String, cback: Cback<CourseProgressEntity>) {
        threadPool.execute {
            val p = getP()
            p["bookId"] = bookId
            val json = OkHttpKit.connGet(Constants.getCourseProgressByBook, p)
            val entity = gson.fromJson(json.toString(), CourseProgressEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //微信授权code登陆
    fun wechatLogin(weixinCode: String, cback: Cback<LoginTokenEntity>) {
        // Sends the authorization code as weixinCode through plain connPost, not the JWT variant.
        // The device fields are set as in loginSms, and the address is added under the same
        // non-empty rule.
        threadPool.execute {
            val p = getP()
            p["weixinCode"] = weixinCode
            p["deviceType"] = "Android"
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            p["loginType"] = "mobile"
            if (!MyApplication.address.isNullOrEmpty()) {
                p["address"] = MyApplication.address!!
            }
            val json = OkHttpKit.connPost(Constants.wechatLogin, p)
            val obj = gson.fromJson(json.toString(), LoginTokenEntity::class.java)
            handleResult(obj, cback)
        }

    }

    //绑定手机号步骤的注册
    fun wechatBinding(
        portrait: String,
        phoneNum: String,
        wechatUserInfo: WechatUserInfo,
        verifyCode: String,
        grade: Int,
        nickName: String,
        address: String,
        cback: Cback<LoginTokenEntity>
    ) {
        // unionid and openid are asserted non-null. A null one throws NullPointerException on the
        // worker before any request is sent, and no callback fires. portrait is sent under the key
        // headimgurl, and phoneNum is also the extra argument to connPostWithJWT.
        threadPool.execute {
            val map = HashMap<String, String>()
            map["phoneNum"] = phoneNum
            map["unionId"] = wechatUserInfo.unionid!!
            map["openId"] = wechatUserInfo.openid!!
            map["nickName"] = nickName
            map["headimgurl"] = portrait
            map["verifyCode"] = verifyCode
            map["grade"] = grade.toString()
            map["deviceType"] = "Android"
            map["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            map["loginType"] = "mobile"
            map["address"] = address
            val json = OkHttpKit.connPostWithJWT(Constants.wechat_binding, map, phoneNum)
            val entity = gson.fromJson(json.toString(), LoginTokenEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///根据书籍获取课程列表  同步课程
    fun getCourseByBook(bookId: String, cback: Cback<CourseListEntity>) {
        threadPool.execute {
            // Same response type as getAsyncCourse; only bookId is sent here.
            val p = getP()
            p["bookId"] = bookId
            val json = OkHttpKit.connGet(Constants.getCourseByBook, p)
            val entity = gson.fromJson(json.toString(), CourseListEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///根据书籍获取课程列表  异步书法课程
    fun getAsyncCourse(bookId: String, cback: Cback<CourseListEntity>) {
        threadPool.execute {
            threadPool.execute {
                val p = getP()
                // unitId is always the text "0". Callers cannot choose another unit through this
                // method.
                p["unitId"] = "0"
                p["bookId"] = bookId
                val json = OkHttpKit.connGet(Constants.getAsyncCourse, p)
                val entity = gson.fromJson(json.toString(), CourseListEntity::class.java)
                handleResult(entity, cback)
            }
        }
    }

    //根据课程获取字列表
    fun getWordByCourse(courseId: String, cback: Cback<WordBeanEntity>) {
        // courseId is always sent; the word list comes back as WordBeanEntity.
        threadPool.execute {
            val p = getP()
            p["courseId"] = courseId
            val json = OkHttpKit.connGet(Constants.getWordByCourse, p)
            val entity = gson.fromJson(json.toString(), WordBeanEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //根据关键字搜索字
    fun getWordByKey(word: String, cback: Cback<WordBeanEntity>) {
        // The search text is sent as given under the key word.
        threadPool.execute {
            val p = getP()
            p["word"] = word
            val json = OkHttpKit.connGet(Constants.getWordByKey, p)
            val entity = gson.fromJson(json.toString(), WordBeanEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //设置当前课程的各字当前进展
    fun setProgressWord(
        courseId: String,
        wordId: String,
        isWatchedVideo: Boolean,
        gameScore: String,
        cback: Cback<BaseEntity>
    ) {
        // The boolean is sent as the literal text "true" or "false"; gameScore passes through
        // unchanged.
        threadPool.execute {
            val p = getP()
            p["courseId"] = courseId
            p["wordId"] = wordId
            p["isWatchedVideo"] = if (isWatchedVideo) "true" else "false"
            p["gameScore"] = gameScore
            val json = OkHttpKit.connPost(Constants.progressSetWord, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //设置课程单课测评是否完成
    fun setProgressCourse(
        courseId: String,
        isCourseFinished: Boolean,
        isBookFinished: Boolean,
        cback: Cback<BaseEntity>
    ) {
        // Both flags are encoded the same way. For example, (true, false) sends
        // isCourseFinished=true and isBookFinished=false.
        threadPool.execute {
            val p = getP()
            p["courseId"] = courseId
            p["isCourseFinished"] = if (isCourseFinished) "true" else "false"
            p["isBookFinished"] = if (isBookFinished) "true" else "false"
            val json = OkHttpKit.connPost(Constants.progressSetCourse, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///获取对应课程的字的进度
    fun getWordProgressByCourse(courseId: String, cback: Cback<WordProgressEntity>) {
        // courseId is always sent; the result is parsed as WordProgressEntity.
        threadPool.execute {
            val p = getP()
            p["courseId"] = courseId
            val json = OkHttpKit.connGet(Constants.getWordProgressByCourse, p)
            val entity = gson.fromJson(json.toString(), WordProgressEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///获取秘钥公钥
    fun getRsa(cback: Cback<RSAEntity>) {
        // Only mobileCode is sent, taken from the same getUUID source as the login calls.
        threadPool.execute {
            val p = getP()
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            val json = OkHttpKit.connGet(Constants.getRsa, p)
            val entity = gson.fromJson(json.toString(), RSAEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun setTradePwd(passWord: String, verifyCode: String, cback: Cback<BaseEntity>) {
        // POSTs the password and verification code together with mobileCode, through plain
        // connPost.
        threadPool.execute {
            val p = getP()
            p["passWord"] = passWord
            p["verifyCode"] = verifyCode
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            val json = OkHttpKit.connPost(Constants.setTradePwd, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    fun setUserInfo(
        nickName: String?,
        userPortrait: String?,
        gender: String?,
        grade: String?,
        city: String?,
        birthday: String?,
        cback: Cback<BaseEntity>
    ) {
        // All six keys are put even when their argument is null; the nullable map from getP
        // permits this.
        threadPool.execute {
            val p = getP()
            p["nickName"] = nickName
            p["userPortrait"] = userPortrait
            p["gender"] = gender
            p["grade"] = grade
            p["city"] = city
            p["birthday"] = birthday
            val json = OkHttpKit.connPost(Constants.setUserInfo, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //查询单字购买状态
    fun getWordStatus(word: String, cback: Cback<BooleanEntity>) {
        threadPool.execute {
            val p = getP()
            p["word"] = word
            val json = OkHttpKit.connGet(Constants.checkWordStatus, p)
            val entity = gson.fromJson(json.toString(), BooleanEntity::class.java)
            handleResult(entity, cback)
        }
    }

    //设置学习效率
    fun setEfficiency(
        minutes: Int?,
        share: Int?,
        fullMark: Int?,
        optionalWord: Int?,
        cback: Cback<BaseEntity>
    ) {
        // Each counter is sent only when non-null. Zero is still sent as "0". Example: minutes=15
        // with the rest null sends just minutes=15.
        threadPool.execute {
            val p = getP()
            minutes?.let {
                p["minutes"] = it.toString()
            }
            share?.let {
                p["share"] = it.toString()
            }
            fullMark?.let {
                p["fullMark"] = it.toString()
            }
            optionalWord?.let {
                p["optionalWord"] = it.toString()
            }
            val json = OkHttpKit.connPost(Constants.setStudyEfficiency, p)
            val entity = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///分页查询用户的学习效率记录
    fun getHistoryEfficiency(pageNum: Int, cback: Cback<StudyHistoryEntity>) {
        // History page, with pageNum sent as text.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.getHistoryEffciency, p)
            val entity = gson.fromJson(json.toString(), StudyHistoryEntity::class.java)
            handleResult(entity, cback)
        }
    }

    ///充值书法币
    fun recharge(
        type: String,
        payType: String,
        cback: Cback<StrEntity>,
        wxCback: Cback<Map<String, String>>
    ) {
        // Parses the response first as BaseEntity only to read the status. On failure, onErr goes
        // to cback whatever the payType. On success, the same text is parsed again in the branch
        // that matches payType. Only "alipay" and "weixin" are handled; for any other value no
        // callback is called after a successful status.
        threadPool.execute {
            val p = getP()
            p["type"] = type
            p["payType"] = payType
            val json = OkHttpKit.connPost(Constants.recharge, p)
            try {
                val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
                // The error code comes from toInt, or 0 when status or code is null.
                // errorDesc.toString() yields the text "null" when the description is absent. So a
                // response without a status gives onErr(0, "null"), not the 555 that handleResult
                // uses.
                if (obj.status?.succeed != "1") {
                    cback.onErr(
                        obj.status?.errorCode?.toInt() ?: 0,
                        obj.status?.errorDesc.toString()
                    )
                } else {
                    if (payType == "alipay") {
                        // The second parse, as StrEntity, goes through handleResult, which checks
                        // the status again before onSuccess.
                        val objAli = gson.fromJson(json.toString(), StrEntity::class.java)
                        handleResult(objAli, cback)
                    } else if ("weixin" == payType) {
                        // Seven fields are copied by name from the data object into the map passed
                        // to wxCback; getString throws if any of them is absent.
                        val o = json.getJSONObject("data")
                        //接下来调用微信的支付接口
                        val map = HashMap<String, String>()
                        map["package"] = o.getString("package")
                        map["appid"] = o.getString("appid")
                        map["partnerid"] = o.getString("partnerid")
                        map["sign"] = o.getString("sign")
                        map["prepayid"] = o.getString("prepayid")
                        map["noncestr"] = o.getString("noncestr")
                        map["timestamp"] = o.getString("timestamp")
                        wxCback.onSuccess(map)
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }

    fun singleBuy(
        bookId: String,
        payType: String,
        aliCback: Cback<StrEntity>,
        wxCback: Cback<Map<String, String>>
    ) {
        // Same two-stage flow as recharge, keyed by bookId. Errors always go to aliCback, even
        // when payType is "weixin".
        threadPool.execute {
            val p = getP()
            p["bookId"] = bookId
            p["payType"] = payType
            val json = OkHttpKit.connPost(Constants.singleBuy, p)
            try {
                val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
                if (obj.status?.succeed != "1") {
                    aliCback.onErr(
                        obj.status?.errorCode?.toInt() ?: 0,
                        obj.status?.errorDesc.toString()
                    )
                } else {
                    if (payType == "alipay") {
                        val objAli = gson.fromJson(json.toString(), StrEntity::class.java)
                        handleResult(objAli, aliCback)
                    } else if ("weixin" == payType) {
                        val o = json.getJSONObject("data")
                        //接下来调用微信的支付接口
                        val map = HashMap<String, String>()
                        map["package"] = o.getString("package")
                        map["appid"] = o.getString("appid")
                        map["partnerid"] = o.getString("partnerid")
                        map["sign"] = o.getString("sign")
                        map["prepayid"] = o.getString("prepayid")
                        map["noncestr"] = o.getString("noncestr")
                        map["timestamp"] = o.getString("timestamp")
                        wxCback.onSuccess(map)
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }

    //分页获取用户购买的记录
    fun getBoughtBooks(pageNum: Int, cback: Cback<BoughtBookEntity>) {
        // Purchased books page, parsed as BoughtBookEntity.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.getBoughtBooks, p)
            val obj = gson.fromJson(json.toString(), BoughtBookEntity::class.java)
            handleResult(obj, cback)
        }
    }


    fun getBill(pageNum: Int, cback: Cback<BillListEntity>) {
        // Bill page, with pageNum sent as text.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.billList, p)
            val obj = gson.fromJson(json.toString(), BillListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun getCollectedBook(pageNum: Int, cback: Cback<CollectedBookEntity>) {
        // Collected books page. Its items carry the ids that cancelCollection expects.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.getCollectedBook, p)
            val obj = gson.fromJson(json.toString(), CollectedBookEntity::class.java)
            handleResult(obj, cback)
        }
    }

    //获取充值菜单
    fun getChargeMenu(cback: Cback<ChargeScaleEntity>) {
        // Recharge menu GET without parameters.
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.getMenu, null)
            val obj = gson.fromJson(json.toString(), ChargeScaleEntity::class.java)
            handleResult(obj, cback)
        }
    }


    //开团
    fun openGroup(
        bookId: String,
        payType: String,
        cback: Cback<AliGroupBuyOrderEntity>,
        wxCback: Cback<Map<String, String>>
    ) {
        // Same two-stage flow as recharge, keyed by bookId. The "alipay" branch parses the text as
        // AliGroupBuyOrderEntity instead of StrEntity.
        threadPool.execute {
            val p = getP()
            p["bookId"] = bookId
            p["payType"] = payType
            val json = OkHttpKit.connPost(Constants.groupOpen, p)
            try {
                val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
                if (obj.status?.succeed != "1") {
                    cback.onErr(
                        obj.status?.errorCode?.toInt() ?: 0,
                        obj.status?.errorDesc.toString()
                    )
                } else {
                    if (payType == "alipay") {
                        val objAli = gson.fromJson(json.toString(), AliGroupBuyOrderEntity::class.java)
                        handleResult(objAli, cback)
                    } else if ("weixin" == payType) {
                        // For "weixin", the pay fields sit one level deeper, under data.payInfo.
                        // groupBuyCode is read from data itself and added under "code", so wxCback
                        // receives eight entries rather than seven.
                        val j = json.getJSONObject("data")
                        val o = j.getJSONObject("payInfo")
                        //接下来调用微信的支付接口
                        val map = HashMap<String, String>()
                        map["package"] = o.getString("package")
                        map["appid"] = o.getString("appid")
                        map["partnerid"] = o.getString("partnerid")
                        map["sign"] = o.getString("sign")
                        map["prepayid"] = o.getString("prepayid")
                        map["noncestr"] = o.getString("noncestr")
                        map["timestamp"] = o.getString("timestamp")
                        map["code"] = j.getString("groupBuyCode")
                        wxCback.onSuccess(map)
                    }
                }
            } catch (ex: Exception) {
            }

        }
    }

    fun joinGroupFirstStep(code: String, bookId: String, cback: Cback<StrEntity>) {
        // POSTs the group code and bookId. The StrEntity answer is status-checked by handleResult.
        threadPool.execute {
            val p = getP()
            p["code"] = code
            p["bookId"] = bookId
            val json = OkHttpKit.connPost(Constants.joinGroup, p)
            val obj = gson.fromJson(json.toString(), StrEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun joinGroupPay(
        orderId: String,
        payType: String,
        cback: Cback<StrEntity>,
        wxCback: Cback<Map<String, String>>
    ) {
        // Same two-stage payment flow as recharge, keyed by orderId, with errors always reported
        // to cback.
        threadPool.execute {
            val p = getP()
            p["orderId"] = orderId
            p["payType"] = payType
            val json = OkHttpKit.connPost(Constants.joinGroupPay, p)
            try {
                val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
                if (obj.status?.succeed != "1") {
                    cback.onErr(
                        obj.status?.errorCode?.toInt() ?: 0,
                        obj.status?.errorDesc.toString()
                    )
                } else {
                    if (payType == "alipay") {
                        val objAli = gson.fromJson(json.toString(), StrEntity::class.java)
                        handleResult(objAli, cback)
                    } else if ("weixin" == payType) {
                        val o = json.getJSONObject("data")
                        //接下来调用微信的支付接口
                        val map = HashMap<String, String>()
                        map["package"] = o.getString("package")
                        map["appid"] = o.getString("appid")
                        map["partnerid"] = o.getString("partnerid")
                        map["sign"] = o.getString("sign")
                        map["prepayid"] = o.getString("prepayid")
                        map["noncestr"] = o.getString("noncestr")
                        map["timestamp"] = o.getString("timestamp")
                        wxCback.onSuccess(map)
                    }
                }
            } catch (ex: Exception) {
            }
        }
    }

    fun getMyCollectionWork(pageNum: Int, cback: Cback<FriendCircleListEntity>) {
        // Collected works page, sharing FriendCircleListEntity with the public post lists.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.collectionList, p)
            val obj = gson.fromJson(json.toString(), FriendCircleListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///拼团列表
    fun getGroupingList(
        pageNum: Int,
        groupBuyStatusType: String,
        cback: Cback<GroupingListEntity>
    ) {
        // groupBuyStatusType passes through unchanged, next to the page number.
        threadPool.execute {
            val p = getP()
            p["groupBuyStatusType"] = groupBuyStatusType
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.groupingList, p)
            val obj = gson.fromJson(json.toString(), GroupingListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    //绑定微信
    fun setWechat(code: String, cback: Cback<BaseEntity>) {
        // The caller's code is sent under the key weixinCode, the same key wechatLogin uses.
        threadPool.execute {
            val p = getP()
            p["weixinCode"] = code
            val json = OkHttpKit.connPost(Constants.setWX, p)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    //解绑微信
    fun unsetWechat(cback: Cback<BaseEntity>) {
        // POST with no parameters.
        threadPool.execute {
            val json = OkHttpKit.connPost(Constants.unsetWX, null)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///修改手机号
    fun resetPhone(phoneNumber: String, verifyCode: String, cback: Cback<BaseEntity>) {
        // The new number goes under phoneNumber. The extra JWT argument is the stored login user's
        // current number, which is null when loginUser or its phoneNumber is null.
        threadPool.execute {
            val p = getP()
            p["phoneNumber"] = phoneNumber
            p["verifyCode"] = verifyCode
            val json = OkHttpKit.connPostWithJWT(Constants.resetPhone, p, MyApplication.loginUser?.phoneNumber)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    //分页获取消息记录
    fun getNotice(pageNum: Int, cback: Cback<NoticeListEntity>) {
        // Message page, with pageNum sent as text.
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.msgCenter, p)
            val obj = gson.fromJson(json.toString(), NoticeListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///删除分享的某个作品
    fun deleteWork(writingId: String, cback: Cback<BaseEntity>) {
        // writingId is always sent; success is judged from the status alone.
        threadPool.execute {
            val p = getP()
            p["writingId"] = writingId
            val json = OkHttpKit.connPost(Constants.deleteWork, p)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun getInitialData(cback: Cback<InitialEntity>) {
        // deviceType is "pad" when MyApplication.isPad is true and "phone" otherwise.
        threadPool.execute {
            val p = getP()
            p["deviceType"] = if (MyApplication.isPad) "pad" else "phone"
            val json = OkHttpKit.connGet(Constants.initial, p)
            val obj = gson.fromJson(json.toString(), InitialEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///单字购买接口创建
    fun createSingleWordOrder(word: String, password: String, cback: Cback<BaseEntity>) {
        // Sends the word, the password and mobileCode in one POST.
        threadPool.execute {
            val p = getP()
            p["word"] = word
            p["password"] = password
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            val json = OkHttpKit.connPost(Constants.buySingleWord, p)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun homePage(cback: Cback<HomePageEntity>) {
        // deviceType is always "phone" here, whatever MyApplication.isPad says.
        threadPool.execute {
            val p = getP()
            p["deviceType"] = "phone"
            val json = OkHttpKit.connGet(Constants.homepage, p)
            val obj = gson.fromJson(json.toString(), HomePageEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///意见反馈
    fun feedBack(name: String, description: String, image: String?, cback: Cback<BaseEntity>) {
        // image may be null and is still stored under its key; name and description are always
        // sent.
        threadPool.execute {
            val p = getP()
            p["name"] = name
            p["description"] = description
            p["image"] = image
            val json = OkHttpKit.connPost(Constants.feedBack, p)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    /**
     * Hot search words GET without parameters, parsed as StrArrEntity.
     */
    fun getHotSearch(cback: Cback<StrArrEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.hotSearch, null)
            val obj = gson.fromJson(json.toString(), StrArrEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///批量添加搜索词
    fun addSearch(search: ArrayList<String>, cback: Cback<BaseEntity>) {
        // Words are sent as wordList[0], wordList[1] and so on, in list order. An empty list POSTs
        // an empty map.
        threadPool.execute {
            val map = getP()
            search.forEachIndexed { index, s ->
                map["wordList[$index]"] = s
            }
            val json = OkHttpKit.connPost(Constants.addSearch, map)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///作品录制
    fun addRecording(
        writingImages: ArrayList<String>,
        courseName: String,
        cback: Cback<BaseEntity>
    ) {
        // Uses indexed writingImages keys as in pubCircle, plus courseName.
        threadPool.execute {
            val map = getP()
            writingImages.forEachIndexed { index, url ->
                map["writingImages[$index]"] = url
            }
            map["courseName"] = courseName
            val json = OkHttpKit.connPost(Constants.addRecording, map)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    /**
     * Recording page, parsed as UserWritingShareEntity.
     */
    fun getRecording(pageNum: Int, cback: Cback<UserWritingShareEntity>) {
        threadPool.execute {
            val p = getP()
            p["pageNum"] = pageNum.toString()
            val json = OkHttpKit.connGet(Constants.getRecording, p)
            val obj = gson.fromJson(json.toString(), UserWritingShareEntity::class.java)
            handleResult(obj, cback)
        }
    }

    /**
     * Share background GET without parameters, parsed as StrArrEntity.
     */
    fun getShareBg(cback: Cback<StrArrEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.shareBg, null)
            val obj = gson.fromJson(json.toString(), StrArrEntity::class.java)
            handleResult(obj, cback)
        }
    }

    /**
     * Help list GET without parameters.
     */
    fun getHelpList(cback: Cback<HelpCenterListEntity>) {
        threadPool.execute {
            val json = OkHttpKit.connGet(Constants.helpList, null)
            val obj = gson.fromJson(json.toString(), HelpCenterListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///创建订单之后支付的接口
    fun goodsPay(
        payType: String,
        password: String?,
        orderId: String,
        isPublicPay: Boolean,
        aliCback: Cback<StrEntity>,
        wxCback: Cback<Map<String, String>>
    ) {
        // payType is not sent; it only chooses how the successful response is parsed. password is
        // sent only when non-null, and isPublicPay as "true" or "false". Errors go to aliCback
        // with the same 0 and "null" fallbacks as recharge.
        threadPool.execute {
            val p = getP()
            password?.let {
                p["password"] = it
            }
            p["mobileCode"] = CommonUtils.getUUID(MyApplication.appContext)
            p["orderId"] = orderId
            p["isPublicPay"] = if (isPublicPay) "true" else "false"
            val json = OkHttpKit.connPost(Constants.goodsPay, p)
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            if (obj.status?.succeed != "1") {
                aliCback.onErr(
                    obj.status?.errorCode?.toInt() ?: 0,
                    obj.status?.errorDesc.toString()
                )
            } else {
                if (payType == "alipay") {
                    val objAli = gson.fromJson(json.toString(), StrEntity::class.java)
                    handleResult(objAli, aliCback)
                } else if ("weixin" == payType) {
                    val o = json.getJSONObject("data")

                    //接下来调用微信的支付接口
                    val map = HashMap<String, String>()
                    // The "weixin" branch copies the same seven data fields as recharge.
                    map["package"] = o.getString("package")
                    map["appid"] = o.getString("appid")
                    map["partnerid"] = o.getString("partnerid")
                    map["sign"] = o.getString("sign")
                    map["prepayid"] = o.getString("prepayid")
                    map["noncestr"] = o.getString("noncestr")
                    map["timestamp"] = o.getString("timestamp")
                    wxCback.onSuccess(map)
                }
            }
        }
    }

    fun getBookFree(bookId: String, cback: Cback<BaseEntity>) {
        threadPool.execute {
            // hashMapOf builds a one-entry non-null map in place of getP.
            val json = OkHttpKit.connPost(Constants.getBookFree, hashMapOf("bookId" to bookId))
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///设置学习计划
    fun setStudyPlan(remindDays: String, cback: Cback<BaseEntity>) {
        threadPool.execute {
            // remindDays passes through as a single entry.
            val json = OkHttpKit.connPost(Constants.setplan, hashMapOf("remindDays" to remindDays))
            val obj = gson.fromJson(json.toString(), BaseEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///分页获取邀请注册的学生
    fun getInvitedRegistered(pageNum: Int, cback: Cback<InvitedRegisteredEntity>) {
        threadPool.execute {
            // The page number is built inline as the only parameter.
            val json =
                OkHttpKit.connGet(Constants.getInvitedRegister, hashMapOf("pageNum" to pageNum.toString()))
            val obj = gson.fromJson(json.toString(), InvitedRegisteredEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun getHomeworkList(pageNum: Int, cback: Cback<HomeworkListEntity>) {
        threadPool.execute {
            // The page number is built inline as the only parameter.
            val json =
                OkHttpKit.connGet(Constants.homeworkList, hashMapOf("pageNum" to pageNum.toString()))
            val obj = gson.fromJson(json.toString(), HomeworkListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    /////学生的每周记录
    fun getWeeklyRecord(yearWeek: String, cback: Cback<WeeklyDetailListEntity>) {
        threadPool.execute {
            // yearWeek passes through as given.
            val json =
                OkHttpKit.connGet(Constants.getWeeklyRecord, hashMapOf("yearWeek" to yearWeek))
            val obj = gson.fromJson(json.toString(), WeeklyDetailListEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///分页获取推荐的学生购买情况
    fun getInvitedBought(pageNum: Int, cback: Cback<InvitedRegisteredEntity>) {
        threadPool.execute {
            // Uses the same entity type as getInvitedRegistered, against a different URL.
            val json =
                OkHttpKit.connGet(Constants.getInvitedBought, hashMapOf("pageNum" to pageNum.toString()))
            val obj = gson.fromJson(json.toString(), InvitedRegisteredEntity::class.java)
            handleResult(obj, cback)
        }
    }

    ///介绍列表
    fun getIntro(cback: Cback<IntroEntity>) {
        threadPool.execute {
            // Always asks for page 1 with 10 items, by POST, so entries past the tenth are never
            // requested.
            val p = getP()
            p["pageNum"] = "1"
            p["pageSize"] = "10"
            val json = OkHttpKit.connPost(Constants.introList, p)
            val obj = gson.fromJson(json.toString(), IntroEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun getPartnerInfo(cback: Cback<PartEntity>) {
        threadPool.execute {
            val p = getP()
            // deviceType is the fixed text "code".
            p["deviceType"] = "code"
            val json = OkHttpKit.connGet(Constants.partnerInfo, p)
            val obj = gson.fromJson(json.toString(), PartEntity::class.java)
            handleResult(obj, cback)
        }
    }

    fun getQrCode(cback: Cback<QrEntity>) {
        threadPool.execute {
            // POST with no parameters, parsed as QrEntity.
            val json = OkHttpKit.connPost(Constants.qrCode, null)
            val obj = gson.fromJson(json.toString(), QrEntity::class.java)
            handleResult(obj, cback)
        }
    }

}
