package com.dorvodex.arthour.util

import android.content.Context
import android.content.SharedPreferences

/**
 * All values live in one SharedPreferences file, "arthour". get answers the stored value typed like
 * the default (callers cast it), or the default when the key is absent.
 */
object SPUtils {

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences("arthour", Context.MODE_PRIVATE)

    /**
     * A null value removes the key; types other than String, Boolean, Int, Long and Float are stored
     * as their toString().
     */
    fun put(context: Context, key: String, value: Any?) {
        val editor = sp(context).edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    operator fun get(context: Context, key: String, default: Any): Any {
        val sp = sp(context)
        return when (default) {
            is Boolean -> sp.getBoolean(key, default)
            is Int -> sp.getInt(key, default)
            is Long -> sp.getLong(key, default)
            is Float -> sp.getFloat(key, default)
            else -> sp.getString(key, default.toString()) ?: default
        }
    }

    fun remove(context: Context, key: String) {
        sp(context).edit().remove(key).apply()
    }
}
