/*
 * One homework archive entry, with an id, a year-week label and an average score kept as a string.
 */
package com.dorvodex.arthour.bean.beans

class HomeworkRecord {

    /*******作业记录--作业档案  */
    var id: String? = null
    var yearWeek: String? = null
    var avgScore: String? = null

}
