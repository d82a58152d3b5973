/*
 * Regex checks for a phone number, a password and Chinese-only text, each requiring the entire
 * string to match.
 */
package com.dorvodex.arthour.util

import java.util.regex.Pattern

object Validator {
    /**
     * 验证手机号码格式是否正确
     *
     * @param phoneNum
     * * 手机号
     * @return
     * * true 正确 false错误
     */
    fun isPhoneNum(phoneNum: String): Boolean {
        // Exactly 11 digits: a 1, then 3 to 9, then nine more; "13812345678" passes, "12812345678"
        // fails.
        val pattern = Pattern.compile("^((1[3-9]))\\d{9}$")
        val matcher = pattern.matcher(phoneNum)
        return matcher.matches()
    }


    /**
     * 密码规则为6-15个字符，只能由字母和数字组成，且须同时包含字母和数字。
     */
    fun isPwd(pwd: String): Boolean {
        // The second pattern alone requires 6 to 15 letters or digits, not all of one kind;
        // "abc123" passes, "123456" and "abcdef" fail.
        return pwd.matches(Regex("^.*[a-zA-Z]+.*$")) && pwd.matches(Regex("^(?![0-9]+\$)(?![a-zA-Z]+\$)[0-9A-Za-z]{6,15}$"))
    }

    fun isChinese(msg: String): Boolean {
        // An empty string fails, since at least one character in the range is required.
        return msg.matches(Regex("[\\u4e00-\\u9fa5]+"))
    }
}
