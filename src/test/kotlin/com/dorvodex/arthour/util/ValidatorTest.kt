/*
 * Pins isPhoneNum to exactly eleven digits with a second digit from 3 to 9: ten or twelve digits
 * fail, as does a number starting 12, while numbers starting 138 and 199 pass.
 */
package com.dorvodex.arthour.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone rule that registration and SMS login rest on. */
class ValidatorTest {
    @Test
    fun elevenDigitsStartingThirteenToNineteenPass() {
        assertTrue(Validator.isPhoneNum("13812345678"))
        assertTrue(Validator.isPhoneNum("19912345678"))
    }

    @Test
    fun wrongLengthOrPrefixFails() {
        assertFalse(Validator.isPhoneNum("1381234567"))
        assertFalse(Validator.isPhoneNum("138123456789"))
        assertFalse(Validator.isPhoneNum("12812345678"))
    }
}
