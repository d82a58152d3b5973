/*
 * Shared constants for coordinate conversion and stroke animation.
 */
package com.dorvodex.arthour.view

object ViewConfig {

    val correctiveCoefficient = 1024
    val correctiveCoefficientScale = 0.9
    // 图片竖直校准系数
    val verticalCoefficient = 0.1f
    // 描画支线持续时间
    val strokeDuration = 1000L
    // 描画支线帧数
    val strokeFrameCount = 50
    // 方块支线 数量
    val blockCount = 7

}
