/*
 * Gathers the home page data: bought book, study plan, banners, quality books, book progress and
 * book-with-grade data, each null when absent.
 */
package com.dorvodex.arthour.bean.beans

import java.util.ArrayList

class HomePage {

    /***********首页  */
    var userBoughtBook: BoughtBook? = null    //购买的书籍

    var studyPlan: String? = null             //学习计划

    var banners: ArrayList<BannerBean>? = null             //轮播图

    var qualityBookOutList: ArrayList<QualityBookBean>? = null //精品书籍

    var bookProgress: BookProgress? = null

    var bookWithGrade: BookWithGradeOut? = null

}
