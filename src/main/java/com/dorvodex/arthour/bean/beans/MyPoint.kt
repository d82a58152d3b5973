package com.dorvodex.arthour.bean.beans

/**
 * 格子坐标；data class, so equal cells compare equal in sets.
 */
data class MyPoint(val x: Int, val y: Int)
