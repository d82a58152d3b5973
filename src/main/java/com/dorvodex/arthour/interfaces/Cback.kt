/*
 * Callback contract that delivers either a typed result or an integer error code with a
 * description.
 */
package com.dorvodex.arthour.interfaces

interface Cback<T>{
    fun onSuccess(data: T)
    fun onErr(errCode: Int, errorDesc: String);
}
