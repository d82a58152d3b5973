/*
 * Generates an RSA key pair and rebuilds the public key from the Base64 of its modulus and
 * exponent. It then encrypts a password with the rebuilt key and checks that the pair's private
 * key decrypts it unchanged, which shows the rebuilt key matches the original.
 */
package com.dorvodex.arthour.util

import android.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Test
import java.security.interfaces.RSAPublicKey

/** The RSA round trip that the trade password and word purchase rest on. */
class RSAUtilsTest {
    @Test
    fun keyFromBase64ModulusAndExponentEncryptsForThePrivateKey() {
        val pair = RSAUtils.generateKeyPair()!!
        val pub = pair.public as RSAPublicKey
        val modulus = Base64.encodeToString(pub.modulus.toByteArray(), Base64.NO_WRAP)
        val exponent = Base64.encodeToString(pub.publicExponent.toByteArray(), Base64.NO_WRAP)

        val key = RSAUtils.getPublicKey(modulus, exponent)!!
        val sealed = RSAUtils.encrypt(key, "pay123456")!!

        assertEquals("pay123456", RSAUtils.decrypt(pair.private, sealed))
    }
}
