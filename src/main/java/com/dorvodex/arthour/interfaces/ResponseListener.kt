/*
 * Single-method listener delivering a typed response; as a fun interface, it accepts Kotlin
 * lambdas.
 */
package com.dorvodex.arthour.interfaces

fun interface ResponseListener<T> {
    fun response(data:T)
}
