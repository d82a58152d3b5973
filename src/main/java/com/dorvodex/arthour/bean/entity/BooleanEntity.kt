/*
 * Adds a non-null Boolean data flag that stays false unless set.
 */
package com.dorvodex.arthour.bean.entity

class BooleanEntity : BaseEntity() {
    var data : Boolean = false
}
