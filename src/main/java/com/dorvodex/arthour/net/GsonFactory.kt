/*
 * Singleton function object; every invocation builds a new Gson instance with default
 * configuration.
 */
package com.dorvodex.arthour.net

import com.google.gson.Gson

internal object GsonFactory : Function0<Gson> {
    override fun invoke(): Gson {
        return Gson()
    }

}
