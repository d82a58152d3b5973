/*
 * Receives progress as current-of-total counts, plus a separate signal for completion.
 */
package com.dorvodex.arthour.interfaces

interface ProgressListener{
    fun report(curr:Int, total:Int)
    fun complete()
}
