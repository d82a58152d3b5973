/*
 * Pairs a list of homework archive records with a year string.
 */
package com.dorvodex.arthour.bean.beans

import java.util.ArrayList

class HomeworkRecordBrief {

    /*******作业记录--作业档案  */
    var records: ArrayList<HomeworkRecord>? = null
    var year: String? = null

}
