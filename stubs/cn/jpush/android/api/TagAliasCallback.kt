// Stand-in for JPush's alias callback (cn.jpush.android.api.TagAliasCallback): the type setAlias takes.
package cn.jpush.android.api

fun interface TagAliasCallback {
    fun gotResult(responseCode: Int, alias: String?, tags: Set<String>?)
}
