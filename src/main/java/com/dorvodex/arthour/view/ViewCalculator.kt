/*
 * Converts a coordinate on a grid of correctiveCoefficient units into view pixels, then pulls it
 * toward the view's center by correctiveCoefficientScale.
 */
package com.dorvodex.arthour.view

/**
 * 负责转换页面坐标系与实际坐标系
 */
object ViewCalculator {

    /**
     * horiz 为 true 时按 width 换算横坐标，为 false 时按 height 换算纵坐标
     */
    fun correct(num: Int, horiz: Boolean, width: Int, height: Int): Float {
        return if (horiz) {
            // Equals center + (pixel - center) * scale; num 512, width 1000 gives 500, which stays
            // at the center.
            num * width * 1.0 / ViewConfig.correctiveCoefficient + (width/2 - num * width * 1.0 / ViewConfig.correctiveCoefficient)*(1-ViewConfig.correctiveCoefficientScale)
        } else {
            ((ViewConfig.correctiveCoefficient - num) * height * 1.0 / ViewConfig.correctiveCoefficient - height * ViewConfig.verticalCoefficient) + ((height/2 - ((ViewConfig.correctiveCoefficient - num) * height * 1.0 / ViewConfig.correctiveCoefficient - height * ViewConfig.verticalCoefficient))*(1-ViewConfig.correctiveCoefficientScale))
        }.toFloat()
    }

}
