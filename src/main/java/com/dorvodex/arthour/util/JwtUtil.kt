package com.dorvodex.arthour.util

import android.util.Base64
import org.json.JSONObject
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/**
 * HS256 JWT with payload {"sub":"<account>,<millis>"}, signed with the system property
 * "arthour.jwt.key" (default "arthour-dev-key"), the same key the server checks it with.
 * Parts are base64url without padding.
 */
object JwtUtil {

    private fun b64(bytes: ByteArray): String =
        Base64.encodeToString(bytes, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)

    fun createJwt(sub: String): String {
        val header = b64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".toByteArray(Charsets.UTF_8))
        val payload = b64(JSONObject().put("sub", sub).toString().toByteArray(Charsets.UTF_8))
        val mac = Mac.getInstance("HmacSHA256")
        val key = System.getProperty("arthour.jwt.key", "arthour-dev-key")
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), "HmacSHA256"))
        val sign = b64(mac.doFinal("$header.$payload".toByteArray(Charsets.UTF_8)))
        return "$header.$payload.$sign"
    }

    /**
     * Same token as createJwt; only the OSS request path uses this name.
     */
    fun createJwt2(sub: String): String = createJwt(sub)
}
