// Stand-in for AndroidAutoSize's AutoSizeCompat (library not served): sets the density of a
// Resources' DisplayMetrics so that the design size in dp spans the screen.
package me.jessyan.autosize

import android.content.res.Resources
import android.util.DisplayMetrics

object AutoSizeCompat {
    /** Design width in dp used by autoConvertDensityOfGlobal. */
    private const val DESIGN_WIDTH = 360f

    fun autoConvertDensityOfGlobal(resources: Resources) {
        autoConvertDensity(resources, DESIGN_WIDTH, true)
    }

    /** designSize is in dp: the screen's width (isBaseOnWidth) or height in pixels is designSize dp. */
    fun autoConvertDensity(resources: Resources, designSize: Float, isBaseOnWidth: Boolean) {
        val metrics = resources.displayMetrics
        val pixels = if (isBaseOnWidth) metrics.widthPixels else metrics.heightPixels
        if (pixels <= 0) return
        val density = pixels / designSize
        metrics.density = density
        metrics.densityDpi = (density * DisplayMetrics.DENSITY_DEFAULT).toInt()
        metrics.scaledDensity = density * resources.configuration.fontScale
    }
}
