/*
 * Hosts the shop web page in a WebView and bridges its payment buttons to native Alipay and WeChat
 * payment. loadShopPage builds the URL, adding the stored login token for signed-in users. The
 * page calls into MyJSInterface, newPayTask asks the server for payment data through Api.goodsPay,
 * and payUtil then opens the payment app. The outcome is reported back to the page by running one
 * of two JavaScript functions. The errorOccurred flag is shared between the load, error and
 * progress callbacks and decides whether the cover view hides a failed page.
 */
package com.dorvodex.arthour.fragments

import android.net.http.SslError
import android.view.View
import android.webkit.JavascriptInterface
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import com.google.gson.Gson
import com.dorvodex.arthour.MyApplication
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseFragment
import com.dorvodex.arthour.bean.beans.LoginToken
import com.dorvodex.arthour.bean.entity.StrEntity
import com.dorvodex.arthour.interfaces.Cback
import com.dorvodex.arthour.net.Api
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.PayUtil
import com.dorvodex.arthour.util.SPUtils
import java.net.URLEncoder

open class ShopFragment : BaseFragment() {
    private lateinit var web: WebView
    private lateinit var progressBar: ProgressBar
    /**
     * Set while a goodsPay request is pending, so further payment calls from the page are dropped
     * until one of its callbacks clears it.
     */
    private var inProcess = false
    /**
     * Reset at the start of each load, set by MyWebClient on any resource error, and read by
     * MyWebChromeClient when loading ends.
     */
    var errorOccurred = false
    private lateinit var payUtil: PayUtil

    /** The page opened with the stored login; the order tab opens the shop's order page. */
    protected open val pageURL: String
        get() = Constants.shopURL

    override fun initViews() {
        // The reload button re-runs the whole load, which also clears errorOccurred.
        v = inflater.inflate(R.layout.fragment_shop, null, false)
        v.findViewById<ImageView>(R.id.reload).setOnClickListener { loadShopPage() }
        web = v.findViewById(R.id.web)
        progressBar = v.findViewById(R.id.pb_horiz)
        val ws = web.settings
        ws.savePassword = false
        ws.saveFormData = false
        ws.javaScriptEnabled = true
        ws.setSupportZoom(true)
        ws.textSize = WebSettings.TextSize.NORMAL
        ws.domStorageEnabled = true
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE)

        // The page reaches MyJSInterface as the global object android, for example
        // android.mbalipay(data).
        web.addJavascriptInterface(MyJSInterface(), "android")
        web.webChromeClient = MyWebChromeClient()
        web.webViewClient = MyWebClient()
        loadShopPage()
        // PayUtil reports the final result of callAliPay and callWxPay here, and each result is
        // passed on to the page on the UI thread.
        payUtil = PayUtil.getInstance(activity!!, object : Cback<String> {
            override fun onSuccess(data: String) {
                activity?.runOnUiThread {
                    showMessage("购买成功")
                    onWebPaySucceed()
                }
            }

            override fun onErr(errCode: Int, errorDesc: String) {
                activity?.runOnUiThread {
                    onWebPayFailed()
                    showErrMsg(errCode, errorDesc)
                }

            }
        })
    }

    private fun loadShopPage() {
        errorOccurred = false
        val guest = MyApplication.isGuest
        if (guest) {
            web.loadUrl(pageURL)
        } else {
            val sb = java.lang.StringBuffer()
            sb.append(pageURL)
            // If no token string is stored, a signed-in user gets no page load at all, while
            // guests always get the bare pageURL.
            val json = SPUtils.get(activity!!, "jsonToken", "") as String
            if (json.isNotEmpty()) {
                val token = Gson().fromJson(
                    json,
                    LoginToken::class.java
                )

                // Logged-in users get their login credentials appended to the shop URL
                sb.append(
                    "&random=${URLEncoder.encode(
                        token.random,
                        "utf-8"
                    )}&phone=${MyApplication.loginUser?.phoneNumber}&mobileCode=${URLEncoder.encode(
                        token.mobileCode,
                        "utf-8"
                    )}&loginType=mobile&token=${URLEncoder.encode(token.token, "utf-8")}"
                )

                web.loadUrl(sb.toString())
            }

        }
    }

    inner class MyWebClient : WebViewClient() {
        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            // A failure of any single resource marks the whole load as failed, so the cover is
            // shown once progress reaches its end.
            errorOccurred = true
        }

        override fun onReceivedSslError(
            view: WebView?,
            handler: SslErrorHandler?,
            error: SslError?
        ) {
            // Cancelling makes the WebView refuse the resource with the certificate error instead
            // of loading it.
            handler?.cancel()
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            // Values from 1 to 99 show the bar, while 0 and 100 hide it and settle the cover. For
            // example, reaching 100 after an onReceivedError shows the cover.
            if (newProgress in 1..99) {
                progressBar.visibility = View.VISIBLE
                progressBar.progress = newProgress
            } else {
                progressBar.visibility = View.GONE
                if (errorOccurred) {
                    v.findViewById<FrameLayout>(R.id.cover).visibility = View.VISIBLE
                } else {
                    v.findViewById<FrameLayout>(R.id.cover).visibility = View.GONE
                }
            }
            super.onProgressChanged(view, newProgress)
        }
    }

    inner class MyJSInterface {
        /**
         * WebView calls these methods on its own background thread rather than the UI thread,
         * which is why the results below are posted with runOnUiThread.
         */
        @JavascriptInterface
        fun mbwechatpay(data: String) {
            newPayTask("weixin", data)
        }

        @JavascriptInterface
        fun mbalipay(data: String) {
            newPayTask("alipay", data)
        }
    }

    private fun newPayTask(payWay: String, data: String) {
        // A second tap during a pending request returns here without sending anything.
        if (inProcess) return
        inProcess = true
        showProgressDialog(true)
        Api.goodsPay(
            payWay,
            null,
            data,
            false,
            object : Cback<StrEntity> {
                // The data string from this callback is handed to callAliPay. It must not be null,
                // or the !! throws.
                override fun onSuccess(entity: StrEntity) {
                    activity?.runOnUiThread {
                        inProcess = false
                        dialogCancel()
                        payUtil.callAliPay(entity.data!!)
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    activity?.runOnUiThread {
                        inProcess = false
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                }
            },
            object : Cback<Map<String, String>> {
                // The parameter map from this callback is handed to callWxPay unchanged.
                override fun onSuccess(params: Map<String, String>) {
                    activity?.runOnUiThread {
                        inProcess = false
                        dialogCancel()
                        payUtil.callWxPay(params)
                    }
                }

                override fun onErr(errCode: Int, errorDesc: String) {
                    activity?.runOnUiThread {
                        inProcess = false
                        dialogCancel()
                        showErrMsg(errCode, errorDesc)
                    }
                }
            })
    }

    private fun onWebPaySucceed() {
        // These calls assume the shop page defines mbshoppayed and mbshoppayfailed. The empty
        // callback ignores whatever the script returns.
        val js = "javascript:mbshoppayed()"
        web.evaluateJavascript(js){}
    }
    private fun onWebPayFailed() {
        val js = "javascript:mbshoppayfailed()"
        web.evaluateJavascript(js){}
    }

    override fun onDestroy() {
        // payUtil is released before the base class tears down the fragment.
        payUtil.release()
        super.onDestroy()
    }
}
