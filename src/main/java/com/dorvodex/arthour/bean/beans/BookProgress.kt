/*
 * Mutable record of progress through one course: the course's identity and cover, the last lesson
 * finished, and whether and when the course was completed. Every field starts null, so readers
 * must handle unset values.
 */
package com.dorvodex.arthour.bean.beans

class BookProgress {
    var id                              //课程进度编码
            : String? = null
    var createDate                      //创建时间
            : Long? = null
    var modifyDate                      //最后修改时间
            : Long? = null
    var bookId                          //课程ID
            : String? = null
    var bookName                        //书名
            : String? = null
    var bookImage                       //封面图
            : String? = null
    var lastCourseId                    //最后看完课程id
            : String? = null
    var lastCourseName                  //最后看完课程名称
            : String? = null
    var lastCourseImage                 //最后看完课程封面
            : String? = null
    var isFinished                      //是否已读完
            : Boolean? = null
    /**
     * Nothing here keeps this consistent with isFinished; callers must set the two together.
     */
    var finishDate                      //何时读完
            : Long? = null
}
