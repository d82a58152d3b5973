package com.dorvodex.arthour.util

import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The phone rule that registration and SMS login rest on. */
class TestingTest {
    @Test
    fun elevenDigitsStartingThirteenToNineteenPass() {
        assertTrue(Testing.isPhoneNum("13812345678"))
        assertTrue(Testing.isPhoneNum("19912345678"))
    }

    @Test
    fun wrongLengthOrPrefixFails() {
        assertFalse(Testing.isPhoneNum("1381234567"))
        assertFalse(Testing.isPhoneNum("138123456789"))
        assertFalse(Testing.isPhoneNum("12812345678"))
    }
}
