/*
 * Holds one week's writing entry: week, workday, show id, images and score, all as strings.
 */
package com.dorvodex.arthour.bean.beans

class WeeklyDetail {
    var yearWeek: String? = null
    var workDay: String? = null
    var writingShowId: String? = null
    var writingImages: String? = null
    var score: String? = null
}
