/*
 * Immutable list item record with no defaults, so every one of the ten values must be supplied.
 */
package com.dorvodex.arthour.bean.beans

data class ListData(
    val content: String,
    val createDate: Long,
    val deviceType: String,
    val id: Long,
    val image: String,
    val isDel: Boolean,
    val modifyDate: Long,
    val name: String,
    val showOrder: Int,
    val type: String
)
