/*
 * Holds the app's fixed settings in one singleton: a server base address, third-party app
 * identifiers, callback action names, web page addresses and many endpoint addresses. Every
 * endpoint declared with "$SERVER" is a string template that puts a path after the base, so all of
 * those move together when the base changes. Each value is a read-only val computed once, when the
 * object is first touched. Any system property it reads must therefore be set before any member of
 * Constants is first accessed. Nothing here sends a request; callers take these strings and do the
 * network work themselves.
 */
package com.dorvodex.arthour.net

/**
 * A Kotlin object sets up its properties in declaration order on first use, so SERVER already
 * holds its value when the templates below read it.
 */
object Constants {
    /**
     * A val fixed to true, so code that branches on DEBUG cannot switch it off at run time.
     */
    val DEBUG = true

    /**
     * System.getProperty returns the second argument when "arthour.server" is unset. The result is
     * captured once, so a later setProperty call changes neither SERVER nor any endpoint built
     * from it. The base has no trailing slash and every path below starts with one, so joining
     * them gives exactly one separator.
     */
    val SERVER = System.getProperty("arthour.server", "http://203.0.113.10:8803/joyhour-service") //服务器地址

    val wechat_id = "WECHAT_APP_ID_PLACEHOLDER" //微信开放平台申请的AppID
    val QQ_ID = "QQ_APP_ID_PLACEHOLDER" //QQ开放平台申请的AppID

    /**
     * Plain strings with a shared prefix that differ only in the middle segment; the code that
     * raises a callback and the code that checks for it must both read the same constant for them
     * to match.
     */
    val ACTION_WECHAT_PAY = "MBSG.PAY.CALLBACK"
    val ACTION_WECHAT_SHARE = "MBSG.SHARE.CALLBACK"
    val ACTION_WECHAT_LOGIN = "MBSG.LOGIN.CALLBACK"
    val ACTION_WECHAT_CODE = "MBSG.CODE.CALLBACK"

    /**
     * Absolute page addresses not built from SERVER, so overriding arthour.server leaves them
     * unchanged.
     */
    val offlineHome="https://web.penstudio.example/purchase_success/index_offline.html"
    val nearbySchool="https://web.penstudio.example/campus/index.html"

    /**
     * Same override pattern as SERVER, under the key "arthour.location". An override replaces the
     * whole address, query string included, so a replacement must carry its own parameters.
     */
    val locationApi=System.getProperty("arthour.location", "https://api.map.baidu.com/location/ip?ak=BAIDU_MAP_AK_PLACEHOLDER&coor=bd09ll")
    val registerProtocol="http://h5.penstudio.example/protocol/yinsi.html"
    val unsubscribeProtocol="https://www.penstudio.example/cancel.html"


    val shopURL=  " http://h5.penstudio.example/#/?isFrom=android"  //商城地址
    /**
     * Uses the same host as SERVER's default but a different port, and stays fixed when
     * arthour.server is overridden.
     */
    val shopOrderURL="http://203.0.113.10:8801/#/order?isFrom=android"  //商城订单地址
    //服务器相关

    val getSms = "$SERVER/mobile/pre_user/get_sms_code" //获取验证码
    val smsRegister = "$SERVER/mobile/pre_user/sms_register" //短信注册
    val smsLogin = "$SERVER/mobile/pre_user/sms_login" //短信登录
    val wechatLogin = "$SERVER/mobile/pre_user/weixin_login" //微信登录
    val wechat_binding = "$SERVER/mobile/pre_user/weixin_binding" //微信绑定

    val getCoinInfo = "$SERVER/mobile/user/get_coin_info" //获取金币信息
    val getSmsTrading = "$SERVER/mobile/user/get_user_sms" //获取金币 短信余量
    val logout = "$SERVER/mobile/user/logout" //退出登录

    val getUserInfo = "$SERVER/mobile/user/get_user_info" //获取用户信息
    val getUserDetail = "$SERVER/mobile/user/get_detail_user_info" //获取用户详情
    val setTradePwd = "$SERVER/mobile/user/set_trade_pwd" //设置独立支付密码
    val setplan = "$SERVER/mobile/user/set_study_plan" //设置学习时间
    val setUserInfo = "$SERVER/mobile/user/set_user_info" //修改用户信息
    val billList = "$SERVER/mobile/user/get_coin_record_list" //金币流水列表
    val setWX = "$SERVER/mobile/user/set_weixin" //绑定微信
    val unsetWX = "$SERVER/mobile/user/unset_weixin" //解绑微信
    val resetPhone = "$SERVER/mobile/user/change_user_phone" //修改手机号

    /**
     * Ends with the query key bookId= and no value, so a caller appends the id; appending 42
     * yields a query of bookId=42.
     */
    val shareURL = "https://web.penstudio.example/share/html/index.html?bookId=" //分享地址

    /**
     * Built the same way as shareURL: a caller appends the referrer id after referrerId=.
     */
    val inviteURL="https://web.penstudio.example/register/html/index.html?referrerId=" //邀请注册地址

    val ossToken = "$SERVER/mobile/user/get_oss_sts_token" //获取oss token
    val vodToken = "$SERVER/mobile/user/get_vod_sts_token" //获取vod token
    /**
     * playAuth and courseAuth share the video_play_auth path and differ only in the last segment,
     * word or course.
     */
    val playAuth = "$SERVER/mobile/user/video_play_auth/word"     //获取阿里账号播放凭证
    val courseAuth="$SERVER/mobile/user/video_play_auth/course" //获取新课程对应授权

    val banner = "$SERVER/banner/get_list"                 //广告书籍  模板
    val qualityList = "$SERVER/book/get_quality_list"      //品阅列表
    val bookDetail = "$SERVER/book/get_detail"             //书籍详情
    val bookByGrade = "$SERVER/book/get_grade_list"        //年级列表
    val bookByType = "$SERVER/book/get_type_list"          //首页新版 通过关键字筛选

    //作品圈接口
    val pubCircle = "$SERVER/mobile/user/writing_show/add"        //发布作品
    val getMyList = "$SERVER/mobile/user/writing_show/get_my_list" //获取我的作品列表
    val getPubList = "$SERVER/mobile/writing_show/get_list"        //获取得精彩作品
    val deleteWork = "$SERVER/mobile/user/writing_show/delete"     //删除作品
    val getRecording = "$SERVER/mobile/user/writing_show/get_my_share_list" //获取视频回传
    val addRecording = "$SERVER/mobile/user/writing_show/share"    //回传视频
    val getComment = "$SERVER/mobile/writing_show/get_comment"    //获取评论


    val addCollectionBook = "$SERVER/mobile/user/collection/set_book"         // 添加收藏 图书
    val cancelCollectionBook = "$SERVER/mobile/user/collection/cancel_book"   //取消收藏图书


    val addZan = "$SERVER/mobile/user/collection/set_writing"                     //添加点赞 作品
    val cancelZan = "$SERVER/mobile/user/collection/cancel_writing"    //取消点赞作品

    val getCollectedBook = "$SERVER/mobile/user/collection/get_book_list"     //获取收藏图书
    val collectionList = "$SERVER/mobile/user/collection/get_writing_list"    //获取收藏作品列表

    val userTry = "$SERVER/mobile/user/try_learning/get_user_data"           //获取用户试学习详情
    val addTryCourse = "$SERVER/mobile/user/try_learning/set_try_book"       //添加试学课程
    val addTryChar = "$SERVER/mobile/user/try_learning/set_try_word"         //添加试学课字

    val getCourseByBook = "$SERVER/course/get_book_list"                     //获取图书课程
    val getAsyncCourse = "$SERVER/course/get_unit_list"                      //获取同步课程
    val getWordByCourse = "$SERVER/word/get_course_list"                     //获取课程字
    val getWordByKey = "$SERVER/word/get_word_list"                          //获取课程字 精确

    val getBookProgress = "$SERVER/mobile/user/progress/get_book_list"            //获取书籍进度
    val getCourseProgressByBook = "$SERVER/mobile/user/progress/get_course_list"  //获取课程进度
    val getWordProgressByCourse = "$SERVER/mobile/user/progress/get_word_list" //获取某个课程字进度
    val progressSetWord = "$SERVER/mobile/user/progress/set_word"       //设置字进度
    val progressSetCourse = "$SERVER/mobile/user/progress/set_course"   //设置课程进度
    val getCourseSum = "$SERVER/mobile/user/progress/get_course_sum"   //获取课程情况

    //购买字相关
    val getRsa= "$SERVER/mobile/rsa/public_key"                               //获取公钥供生成支付信息用
    val checkWordStatus="$SERVER/mobile/user/bought/check_word"               //查询是否已购买 单字
    val getBoughtBooks="$SERVER/mobile/user/bought/get_book_list"             //获取已购买的书籍
    val boughtWord="$SERVER/mobile/user/bought/get_word_list"                 //获取已购买的字

    val setStudyEfficiency = "$SERVER/mobile/user/efficiency/set" //设置学习效率
    val getHistoryEffciency = "$SERVER/mobile/user/efficiency/get_list" //获取历史学习效率

    val recharge="$SERVER/mobile/user/recharge/recharge"                    //充值
    val getMenu="$SERVER/mobile/user/recharge/get_scale_list"         //获取充值菜单

    val singleBuy="$SERVER/mobile/user/book_order/single_buy"         //普通单次购买
    val getBookFree="$SERVER/mobile/user/book_order/free"             //领取免费试学享
    //拼团相关
    val groupOpen="$SERVER/mobile/user/book_order/group_buy_open"     //开团购买
    val groupingList="$SERVER/mobile/user/book_order/get_group_buy_list"//获取拼团欧
    val joinGroup="$SERVER/mobile/user/book_order/group_buy_join"        //加入拼团
    val joinGroupPay="$SERVER/mobile/user/book_order/group_buy_join_pay" //加入支付
    //新版首页相关
    val msgCenter="$SERVER/message/get_list"                   //获取消息列表
    val initial="$SERVER/initial/get"                          //获取初始化配置
    val shareBg="$SERVER/initial/get_share_background"                    //获取分享背景
    val buySingleWord="$SERVER/mobile/user/word_order/buy"               //购买单个字
    val homepage="$SERVER/main_page/get_index"                //获取首页信息
    val feedBack="$SERVER/mobile/user/feedback/add"                     //添加反馈
    val hotSearch="$SERVER/mobile/search/get_hot_list"                  //获取热门搜索
    val addSearch="$SERVER/mobile/search/set_record"                     //添加搜索记录
    val goodsPay="$SERVER/mobile/user/goods_order/payment"

    //帮助中心
    val helpList="$SERVER/help_center/get_list" //获取帮助列表

    val versionCheck="$SERVER/mobile/upgrade/get" //检查版本更新

    /**
     * Like offlineHome, a full page address outside SERVER that no system property can redirect.
     */
    val buySucceed="https://web.penstudio.example/purchase_success/index_01.html"     //购买成功页面

    val getInvitedRegister="$SERVER/mobile/user/invitation/register_list"        //获取被邀请注册用户
    val getInvitedBought="$SERVER/mobile/user/invitation/buy_list"       //获取购买列表

    /**
     * The homework endpoints share the /mobile/user/homework/ prefix and differ only in their
     * final segment.
     */
    val homeworkList="$SERVER/mobile/user/homework/get_list"        //获取作业列表
    val submitHomework="$SERVER/mobile/user/homework/submit"        //提交作业
    val workRecordList="$SERVER/mobile/user/homework/get_record_list" //获取作业 完成记录
    val getWeeklyRecord="$SERVER/mobile/user/homework/get_weekly_record" //获取课表数据

    val introList="$SERVER/introCourse/getIntro"    //获取软笔初步
    val partnerInfo="$SERVER/main_page/get_list"    //获取首页 伙伴信息
    val qrCode="$SERVER/mobile/user/qrCode"
}
