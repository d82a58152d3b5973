/*
 * Runs blocking HTTP GET and form POST calls that return parsed JSON objects, and asynchronous
 * image downloads into the app's files directory. Each blocking call checks connectivity first and
 * builds its own client with no proxy, the shared DNS helper and 20-second timeouts. It then adds
 * the stored cookies, an optional Authorization token made from an account string and the current
 * time, and every entry of myHeaders. Any cookies a blocking response sets replace the stored
 * list, so later calls send them. Most blocking calls report failure as JSON shaped like a reply,
 * with succeed "0" and errorCode "100", instead of throwing.
 */
package com.dorvodex.arthour.net

import android.content.Context
import android.text.TextUtils
import android.util.Log
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.util.JwtUtil
import com.dorvodex.arthour.util.LogUtils
import com.dorvodex.arthour.util.NetUtils
import com.dorvodex.arthour.util.SPUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.Proxy
import java.net.URL
import java.util.concurrent.TimeUnit
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Cookie
import okhttp3.FormBody
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import org.json.JSONObject

/**
 * Shared by every request: the extra headers are sent with every later call, and the cookies from
 * the latest response that set any with every later call to a URL they match (domain, path, secure).
 */
object OkHttpKit {

    /**
     * Entries are read each time a request is built, so a change affects only requests built
     * afterwards.
     */
    @JvmField var myHeaders: Map<String, String> = HashMap()

    /**
     * Gates most of the logging below; the "resp" lines in the catch blocks are written
     * regardless.
     */
    private var isDebugMode = true
    /**
     * Null until a response sets a cookie, and never reset to null after that. A response that
     * sets none leaves the previous list in place.
     */
    private var cookies: List<Cookie>? = null

    /**
     * Created on first use and shared by the clients the blocking calls build; the download
     * methods use default OkHttpClient instances and never touch it.
     */
    private val dnsHelper: MyDnsHelper by lazy { MyDnsHelper() }

    init {
        isDebugMode = Constants.DEBUG
    }


    fun getMyHeaders(): Map<String, String> {
        return myHeaders
    }

    /**
     * Both setters store the caller's map reference, so later changes the caller makes to that map
     * show up in later requests. A HashMap argument resolves to the more specific overload below,
     * which does the same thing.
     */
    fun setMyHeaders(myHeaders: Map<String, String>) {
        this.myHeaders = myHeaders
    }

    fun setMyHeaders(headers: HashMap<String, String>) {
        myHeaders = headers
    }

    /**
     * Passing null for acc leaves jwtStr empty, so no Authorization header is sent.
     */
    fun connGet(url: String, params: Map<String, String?>?): JSONObject {
        return connGetWithJwt(url, params, null)
    }

    /**
     * A non-null acc becomes "acc,millis". For example, acc "u1" at millis 5000 gives "u1,5000",
     * which JwtUtil.createJwt turns into the Authorization value.
     */
    fun connGetWithJwt(url: String, params: Map<String, String?>?, acc: String?): JSONObject {
        val jwtStr = acc?.let { "$it,${System.currentTimeMillis()}" } ?: ""
        // Checked before any client is built, so with no connection the call returns at once with
        // errorDesc "NET LOST".
        if (!NetUtils.isConnected(MyApplication.appContext)) {
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"NET LOST\"}}")
        }


        //获得okHttpClient
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(dnsHelper)
                .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(20, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(20, TimeUnit.SECONDS)//设置连接超时时间
                .build()
        var urlNew = url
        if (params != null) {
            urlNew += "?"
            val keyCount = params.keys.size
            var nowLength = 1
            for (key in params.keys) {
                if (params[key] != null) {
                    if (nowLength < keyCount) {
                        urlNew += (key + "=" + params[key]) + "&"
                    } else {
                        urlNew += (key + "=" + params[key])
                    }
                }
                nowLength += 1
            }
        }
        // Parsing happens outside the try, so a malformed URL reaches the caller as an exception
        // instead of error JSON.
        val uri = URL(urlNew)
        val request = Request.Builder()
                .url(uri)
                .get()
        if (cookies != null) {
            // header() replaces any Cookie already set; cookieHeader joins the stored cookies that match
            // the URL.
            request.header("Cookie", cookieHeader(this.cookies!!, HttpUrl.get(uri)!!))
        }
        // The string passed here is the "acc,millis" text; connPostWithJWTOSS uses createJwt2
        // instead.
        if (!TextUtils.isEmpty(jwtStr)) {
            request.addHeader("Authorization", JwtUtil.createJwt(jwtStr))
        }
        // addHeader appends, so a key already set above, such as Authorization, gets a second
        // header instead of replacing the first.
        if (myHeaders.size != 0) {
            for (key in myHeaders.keys) {
                if (isDebugMode) {
                    Log.e("header", key + myHeaders[key])
                }
                request.addHeader(key, myHeaders[key] + "")
            }
        }
        val r = request.build()
        try {
            // execute() blocks the calling thread until the response arrives or a timeout fires,
            // so these calls must not run on Android's main thread.
            val response = okHttpClient.newCall(r).execute()
            val resStr = response.toString()
            // Parsed against the request URL, so cookies without a Domain attribute take its host.
            // An empty result keeps the old list.
            val cookies = Cookie.parseAll(r.url(), response.headers())
            if (cookies.size != 0) {
                this.cookies = cookies
            }
            // Only a 2xx status reads the body. A body that is not a JSON object makes JSONObject
            // throw, and the catch turns that into the "dr:unknown error occurred" reply.
            if (response.isSuccessful) {
                val str = response.body()!!.string()
                response.close()
                if (isDebugMode) {
                    LogUtils.i("[$urlNew]connGet: $str")
                }
                return JSONObject(str)
            } else {
                // errorDesc carries the response's toString() text, which includes the status
                // code.
                return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"$resStr\"}}")
            }
        } catch (e: Exception) {
            if (isDebugMode) {
                Log.e("catch", "connGet: " + e.message)
            }
            Log.e("resp", "dr:unknown error occurred" + urlNew)
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"" + "dr:unknown error occurred" + "\"}}")
        }
    }

    /**
     * Follows the same steps as connGetWithJwt, but params go into a form body. FormBody encodes
     * names and values, unlike the GET query string.
     */
    fun connPostWithJWT(url: String, params: Map<String, String?>?, acc: String?): JSONObject {
        val jwtStr = acc?.let { "$it,${System.currentTimeMillis()}" } ?: ""
        if (!NetUtils.isConnected(MyApplication.appContext)) {
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"NET LOST\"}}")
        }

        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(dnsHelper)
                .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(20, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(20, TimeUnit.SECONDS) //设置连接超时时间
                .build()
        val formBody: FormBody
        val formBodyBuilder = FormBody.Builder()
        if (params != null) {
            for (name in params.keys) {
                // Null values are skipped, as in the GET query.
                if (params[name] != null) {
                    formBodyBuilder.add(name, params[name] + "")
                }
            }
        }
        formBody = formBodyBuilder.build()
        val request = Request.Builder()
                .url(url)
                .post(formBody)
        if (cookies != null) {
            if (isDebugMode) {
                Log.e("Cookie", "connPost: " + cookieHeader(cookies!!, HttpUrl.get(url)))
            }
            request.header("Cookie", cookieHeader(cookies!!, HttpUrl.get(url)))
        }
        if (!TextUtils.isEmpty(jwtStr)) {
            request.addHeader("Authorization", JwtUtil.createJwt(jwtStr))
        }
        if (!myHeaders.isEmpty()) {
            for (key in myHeaders.keys) {
                if (isDebugMode) {
                    Log.e(key, ":" + myHeaders[key])
                }
                request.addHeader(key, myHeaders[key] + "")
            }
        }
        val r = request.build()
        try {
            // Covers only the execute() round trip, which the debug log reports on success.
            val startTime = System.currentTimeMillis()
            val response = okHttpClient.newCall(r).execute()
            val resStr = response.toString()
            val cookies = Cookie.parseAll(r.url(), response.headers())
            if (cookies.size != 0) {
                this.cookies = cookies
            }
            if (response.isSuccessful) {
                val nowTime = System.currentTimeMillis()
                if (isDebugMode) {
                    Log.e(
                            "Request",
                            "[" + url + "] 用时" + (nowTime - startTime) + "ms"
                    )
                }
                val str = response.body()!!.string()
                response.close()
                if (isDebugMode) {
                    Log.e("response", "[$url]connPost: $str")
                }
                return JSONObject(str)
            } else {
                return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"$resStr\"}}")
            }
        } catch (e: Exception) {
            Log.e("resp", "dr:unknown error occurred" + url)
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"" + "dr:unknown error occurred" + "\"}}")
        }
    }

    /**
     * Differs from connPostWithJWT in two ways. The token comes from JwtUtil.createJwt2, and null
     * param values are not skipped: params[name] + "" sends them as the text "null".
     */
    fun connPostWithJWTOSS(url: String, params: Map<String, String?>?, acc: String?): JSONObject {
        val jwtStr = acc?.let { "$it,${System.currentTimeMillis()}" } ?: ""
        if (!NetUtils.isConnected(MyApplication.appContext)) {
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"NET LOST\"}}")
        }

        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(dnsHelper)
                .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(20, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(20, TimeUnit.SECONDS) //设置连接超时时间
                .build()
        val formBody: FormBody
        val formBodyBuilder = FormBody.Builder()
        if (params != null) {
            for (name in params.keys) {
                formBodyBuilder.add(name, params[name] + "")
            }
        }
        formBody = formBodyBuilder.build()
        val request = Request.Builder()
                .url(url)
                .post(formBody)
        if (cookies != null) {
            if (isDebugMode) {
                Log.e("Cookie", "connPost: " + cookieHeader(cookies!!, HttpUrl.get(url)))
            }
            request.header("Cookie", cookieHeader(cookies!!, HttpUrl.get(url)))
        }
        if (!TextUtils.isEmpty(jwtStr)) {
            request.addHeader("Authorization", JwtUtil.createJwt2(jwtStr))
        }
        if (!myHeaders.isEmpty()) {
            for (key in myHeaders.keys) {
                if (isDebugMode) {
                    Log.e(key, ":" + myHeaders[key])
                }
                request.addHeader(key, myHeaders[key] + "")
            }
        }
        val r = request.build()
        try {
            val response = okHttpClient.newCall(r).execute()
            val resStr = response.toString()
            val cookies = Cookie.parseAll(r.url(), response.headers())
            if (cookies.size != 0) {
                this.cookies = cookies
            }
            if (response.isSuccessful) {
                val str = response.body()!!.string()
                response.close()
                if (isDebugMode) {
                    Log.e("response", "[$url]connPost: $str")
                }
                return JSONObject(str)
            } else {
                return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"$resStr\"}}")
            }
        } catch (e: Exception) {
            Log.e("resp", "dr:unknown error occurred" + url)
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"" + "dr:unknown error occurred" + "\"}}")
        }
    }

    /**
     * Form POST with no Authorization header.
     */
    fun connPost(url: String, params: Map<String, String?>?): JSONObject {
        return connPostWithJWT(url, params, null)
    }

    // The first entry is the new mark; the rest are downloaded into files named after that mark
    fun downLoadImgs(context: Context, imgs: ArrayList<String>, callBack: Cback<Boolean?>) {
        // This check sits outside the try, so no connection throws to the caller instead of
        // reaching onErr.
        if (!NetUtils.isConnected(MyApplication.appContext)) {
            throw RuntimeException("没有网络连接，请重试！")
        }

        // Counts files written. It changes only inside the synchronized block, because each
        // onResponse runs on an OkHttp dispatcher thread.
        var process = 0

        // 拿到上次更新的标识
        var lastMark = SPUtils[context, "lastMark", ""] as String
        // Default client, with no custom DNS, proxy or timeouts.
        val okHttpClient = OkHttpClient()

        try {
            // An empty list returns without calling either callback.
            if (imgs.isEmpty()) {
                return
            }
            for (i in 0..imgs.size - 1) {
                var url = imgs[i]
                // Index 0 is compared with the saved mark. If they are equal, this set counts as
                // already downloaded, so onSuccess(true) fires at once and nothing is fetched.
                // Otherwise it becomes the mark used in file names and saved at the end.
                if (i == 0) {
                    if (lastMark == url) {
                        callBack.onSuccess(true)
                        break
                    } else {
                        lastMark = url
                        continue
                    }
                }
                val segments = url.split("/")
                url = context.filesDir.toString() + "/" + lastMark + "_" + segments[segments.size - 1]
                val finalFile = File(url)
                // Rejects a name whose canonical path falls outside filesDir, such as a mark or
                // segment containing "..". The IOException goes to the outer catch, which calls
                // onErr(100, ...) and ends the loop, while downloads already enqueued keep
                // running.
                if (!finalFile.canonicalPath.startsWith(context.filesDir.canonicalPath + File.separator)) {
                    throw IOException("Invalid file name: $url")
                }
                // enqueue returns at once and the callbacks run later on OkHttp threads, so the
                // loop finishes before any file is written.
                okHttpClient.newCall(Request.Builder().url(imgs[i]).build())
                        .enqueue(object : Callback {
                            override fun onFailure(call: Call, e: IOException) {
                                // Failures (and error statuses) are not counted, so after one
                                // failure the count never reaches the total and the mark is not
                                // saved; the next call with the same list downloads again.
                                callBack.onErr(0, e.message.toString())
                            }

                            @Throws(IOException::class)
                            override fun onResponse(call: Call, response: Response) {
                                // An error status writes no file and is reported as a failure.
                                if (!response.isSuccessful) {
                                    response.close()
                                    callBack.onErr(response.code(), response.toString())
                                    return
                                }
                                // Copies the body in 2048-byte chunks until read returns -1,
                                // overwriting any file with the same name.
                                val buf = ByteArray(2048)
                                var len = 0
                                val `is`: InputStream = response.body()!!.byteStream()
                                val fos: OutputStream = FileOutputStream(finalFile)
                                while (`is`.read(buf).also { len = it } != -1) {
                                    fos.write(buf, 0, len)
                                }
                                `is`.close()
                                fos.flush()
                                fos.close()
                                // process == imgs.size - 1 means every URL after the mark has been
                                // written. Only then is the new mark saved and onSuccess(true)
                                // called, once. For example, 4 entries mean 3 downloads, and
                                // success comes after the third write.
                                synchronized("lock") {
                                    ++process
                                    if (process == imgs.size - 1) {
                                        SPUtils.put(context, "lastMark", lastMark)
                                        callBack.onSuccess(true)
                                    }
                                }
                            }
                        })
            }
        } catch (e: Exception) {
            callBack.onErr(100, e.message.toString())
        }
    }

    /**
     * Downloads one image into a new file and passes its path to onSuccess. An empty url returns
     * without calling either callback.
     */
    fun downLoadImgs(context: Context, url: String, callBack: Cback<String>) {
        if (!NetUtils.isConnected(MyApplication.appContext)) {
            throw RuntimeException("没有网络连接，请重试！")
        }
        if (TextUtils.isEmpty(url)) {
            return
        }

        val okHttpClient = OkHttpClient()
        // The name includes the current millis, so each call writes a separate file instead of
        // replacing an earlier one.
        val filePath = context.filesDir.toString() + "/imgs_" + System.currentTimeMillis() + ".jpg"
        val finalFile = File(filePath)
        okHttpClient.newCall(Request.Builder().url(url).build())
                .enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) {
                        callBack.onErr(0, e.message.toString())
                    }

                    @Throws(IOException::class)
                    override fun onResponse(call: Call, response: Response) {
                        // An error status writes no file and is reported as a failure.
                        if (!response.isSuccessful) {
                            response.close()
                            callBack.onErr(response.code(), response.toString())
                            return
                        }
                        val buf = ByteArray(2048)
                        var len = 0
                        val `is`: InputStream = response.body()!!.byteStream()
                        val fos: OutputStream = FileOutputStream(finalFile)
                        while (`is`.read(buf).also { len = it } != -1) {
                            fos.write(buf, 0, len)
                        }
                        `is`.close()
                        fos.flush()
                        fos.close()
                        callBack.onSuccess(filePath)
                    }
                })
    }

    /**
     * Builds the form body by hand as "k1=v1&k2=v2" without percent-encoding and sends it as UTF-8
     * form data, so non-ASCII values go out as raw UTF-8 bytes. No Authorization header is added.
     */
    fun connPostChinese(url: String, params: Map<String, String?>?): JSONObject {
        if (!NetUtils.isConnected(MyApplication.appContext)) {
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"NET LOST\"}}")
        }
        val okHttpClient: OkHttpClient = OkHttpClient.Builder()
                .proxy(Proxy.NO_PROXY)
                .dns(dnsHelper)
                .readTimeout(20, TimeUnit.SECONDS)//设置读取超时时间
                .writeTimeout(20, TimeUnit.SECONDS)//设置写的超时时间
                .connectTimeout(20, TimeUnit.SECONDS) //设置连接超时时间
                .build()
        val formBodyBuilder = StringBuffer()
        if (params != null) {
            for (name in params.keys) {
                // A null value is written as "null". Each pair ends with '&', and the final one is
                // removed below.
                formBodyBuilder.append(name + "=" + params[name] + "&")
            }
            if (formBodyBuilder.isNotEmpty()) {
                formBodyBuilder.deleteCharAt(formBodyBuilder.length - 1)
            }
        }
        val builder = Request.Builder()
        builder.url(url)
                .post(
                        RequestBody.create(
                                MediaType
                                        .parse("application/x-www-form-urlencoded;charset=utf-8"), formBodyBuilder.toString()
                        )
                ).build()
        if (cookies != null) {
            if (isDebugMode) {
                Log.e("Cookie", "connPost: " + cookieHeader(cookies!!, HttpUrl.get(url)))
            }
            builder.header("Cookie", cookieHeader(cookies!!, HttpUrl.get(url)))
        }
        if (!myHeaders.isEmpty()) {
            for (key in myHeaders.keys) {
                if (isDebugMode) {
                    Log.e(key, ":" + myHeaders[key])
                }
                builder.addHeader(key, myHeaders[key] + "")
            }
        }
        val r = builder.build()
        // execute() is outside the try, so a timeout or IO error reaches the caller as an
        // exception.
        val response = okHttpClient.newCall(r).execute()
        val cookies = Cookie.parseAll(r.url(), response.headers())
        if (cookies.size != 0) {
            this.cookies = cookies
        }
        try {
            if (response.isSuccessful) {
                val str = response.body()!!.string()
                response.close()
                if (isDebugMode) {
                    Log.e("response", "[$url]connPost: $str")
                }
                return JSONObject(str)
            } else {
                // A non-2xx status returns an empty JSONObject, not the status-shaped error reply
                // the other calls use.
                return JSONObject()
            }
        } catch (e: Exception) {
            if (isDebugMode) {
                Log.e("response", "[$url]connPost: $response")
            }
            // Reached when reading or parsing the body fails. errorDesc carries the response's
            // toString() text.
            return JSONObject("{\"data\":null,\"status\":{\"succeed\":\"0\",\"errorCode\":\"100\",\"errorDesc\":\"$response\"}}")
        }
    }

    /**
     * Joins the cookies that match [url] (domain, path and secure flag) as "n1=v1; n2=v2", the
     * Cookie request header format; only name and value are sent.
     */
    private fun cookieHeader(allCookies: List<Cookie>, url: HttpUrl): String {
        // For example, matching cookies sid=1 and lang=en give "sid=1; lang=en". If none match,
        // the result is an empty string, which callers still send as an empty Cookie header.
        val cookies = allCookies.filter { it.matches(url) }
        val cookieHeader = StringBuilder()
        var i = 0
        var size = cookies.size
        while (i < size) {
            if (i > 0) {
                cookieHeader.append("; ")
            }
            val cookie = cookies[i]
            cookieHeader.append(cookie.name()).append('=').append(cookie.value())
            i++

        }
        if (isDebugMode) {
            Log.e("Cookie", "cookieHeader: $cookieHeader")
        }
        return cookieHeader.toString()
    }
}
