package com.dorvodex.arthour.bean.beans

/**
 * 作业；id 在提交作业时使用。showMark 只在客户端使用
 */
data class Homework(
    var id: String? = null,
    var homeworkStatus: Int? = null,    //1 按时完成，2 延时完成，其他未完成
    var courseId: String? = null,
    var courseName: String? = null,
    var courseImage: String? = null,
    var bookId: String? = null,
    var video: String? = null,
    var yearWeek: String? = null,       //"年-周"
    var workDay: Long = 0,              //作业日期，过了这一刻才能提交
    var writingShowId: String? = null,  //已提交的作品
    var score: String? = null,          //老师打分
    var showMark: Boolean = false
)
