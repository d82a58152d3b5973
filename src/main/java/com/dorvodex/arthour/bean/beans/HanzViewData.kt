/*
 * Keeps a character's stroke paths with its id and code as a LitePal DataSupport model.
 */
package com.dorvodex.arthour.bean.beans

import android.graphics.Path

import java.util.ArrayList

import org.litepal.crud.DataSupport

class HanzViewData(var strokes: ArrayList<Path>, var id: Int?, var character: String?, var code: Int?
                    ) :DataSupport(){
}
