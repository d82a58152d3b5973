/*
 * RSA helpers that generate key pairs, build a public key from a Base64 modulus and exponent, and
 * encrypt or decrypt with RSA/ECB/PKCS1Padding. The String overloads wrap the byte overloads:
 * encryption turns text into UTF-8 bytes and Base64-encodes the ciphertext, and decryption
 * reverses both steps. Exceptions caught inside the try blocks come back to the caller as null.
 */
package com.dorvodex.arthour.util

import android.util.Base64

import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.NoSuchAlgorithmException
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.spec.RSAPublicKeySpec

import javax.crypto.Cipher

/**
 * RSA公钥/私钥工具包
 */
object RSAUtils {

    /**
     * Key length in bits. With PKCS#1 v1.5 padding, a 1024-bit key takes at most 128 - 11 = 117
     * plaintext bytes per doFinal.
     */
    private val KEY_SIZE = 1024

    /**
     * 生成密钥对(公钥和私钥)
     *
     * @return KeyPair，失败时为 null
     */
    fun generateKeyPair(): KeyPair? {
        var keyPair: KeyPair? = null
        try {
            val keyPairGen = KeyPairGenerator.getInstance("RSA")
            keyPairGen.initialize(KEY_SIZE, SecureRandom())
            keyPair = keyPairGen.generateKeyPair()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        }

        return keyPair
    }


    /**
     * 加密
     *
     * @param publicKey
     * @param data
     * @return 密文，失败时为 null
     */
    fun encrypt(publicKey: PublicKey, data: ByteArray): ByteArray? {

        try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.ENCRYPT_MODE, publicKey)
            // This is a single doFinal, so data longer than the key limit throws
            // IllegalBlockSizeException, which is caught below and returned as null.
            return cipher.doFinal(data)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

    }


    /**
     * 加密<br></br>
     * 用公钥加密
     */
    fun encrypt(publicKey: PublicKey, text: String): String? {
        // Kotlin's toByteArray defaults to UTF-8, which matches String(bytes) in decrypt.
        val data = text.toByteArray()
        val bytes = encrypt(publicKey, data)
        return if (bytes != null) {
            // NO_WRAP keeps the output on one line; a 128-byte ciphertext becomes 172 characters
            // (43 groups of 4).
            Base64.encodeToString(bytes, Base64.NO_WRAP)
        } else {
            null
        }
    }

    /**
     * 解密
     *
     * @param privateKey
     * @param data
     * @return 明文，失败时为 null
     */
    fun decrypt(privateKey: PrivateKey, data: ByteArray): ByteArray? {
        var bytes: ByteArray? = null
        try {
            val cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding")
            cipher.init(Cipher.DECRYPT_MODE, privateKey)
            bytes = cipher.doFinal(data)
        } catch (e: Exception) {
            // A wrong key, corrupt padding or oversized input all end up here as null, with no
            // stack trace.
            bytes = null
        }

        return bytes
    }


    /**
     * 解密<br></br>
     * 用私钥解密
     */
    fun decrypt(privateKey: PrivateKey, text: String): String? {
        // Base64.DEFAULT also accepts the unwrapped output that encrypt produces.
        val data: ByteArray = Base64.decode(text, Base64.DEFAULT)
        val bytes = decrypt(privateKey, data)
        return if (bytes != null) {
            String(bytes)
        } else {
            null
        }
    }


    /**
     * 得到公钥对象
     *
     * @param modulus  公钥系数N
     * @param exponent 公钥指数E
     * @return PublicKey，失败时为 null
     */
    fun getPublicKey(modulus: String?, exponent: String?): PublicKey? {
        var key: PublicKey? = null
        try {
            val bytesModule = Base64.decode(modulus, Base64.DEFAULT)
            // BigInteger(bytes) reads big-endian two's complement, so a modulus whose first byte
            // has its high bit set must carry a leading zero byte to stay positive.
            val bigIntegerModule = BigInteger(bytesModule)
            val bytesExponent = Base64.decode(exponent, Base64.DEFAULT)
            val bigIntegerExponent = BigInteger(bytesExponent)
            val rsaPublicKeySpec = RSAPublicKeySpec(bigIntegerModule, bigIntegerExponent)
            val factory = KeyFactory.getInstance("RSA")
            // Any failure in decoding, spec building or generation is caught below and leaves key
            // null.
            key = factory.generatePublic(rsaPublicKeySpec)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return key
    }

}
