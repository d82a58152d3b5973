package com.dorvodex.arthour.fragments

import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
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
import com.dorvodex.arthour.net.Constants
import com.dorvodex.arthour.util.SPUtils
import java.net.URLEncoder

/**
 * The "妙铺" tab of MyOrderActivity: the shop's order page, opened with the stored login like
 * ShopFragment opens the shop.
 */
class OrderListShopFragment : BaseFragment() {
    private lateinit var web: WebView
    private lateinit var progressBar: ProgressBar
    var errorOccurred = false

    override fun initViews() {
        v = inflater.inflate(R.layout.fragment_shop, null, false)
        v.findViewById<ImageView>(R.id.reload).setOnClickListener { loadOrderPage() }
        web = v.findViewById(R.id.web)
        progressBar = v.findViewById(R.id.pb_horiz)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                if (newProgress in 1..99) {
                    progressBar.visibility = View.VISIBLE
                    progressBar.progress = newProgress
                } else {
                    progressBar.visibility = View.GONE
                    v.findViewById<FrameLayout>(R.id.cover).visibility =
                        if (errorOccurred) View.VISIBLE else View.GONE
                }
                super.onProgressChanged(view, newProgress)
            }
        }
        web.webViewClient = object : WebViewClient() {
            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                errorOccurred = true
            }
        }
        loadOrderPage()
    }

    private fun loadOrderPage() {
        errorOccurred = false
        val json = SPUtils.get(activity!!, "jsonToken", "") as String
        if (MyApplication.isGuest || json.isEmpty()) {
            web.loadUrl(Constants.shopOrderURL)
            return
        }
        val token = Gson().fromJson(json, LoginToken::class.java)
        // The same login query as the shop page.
        web.loadUrl(
            Constants.shopOrderURL + "&random=${URLEncoder.encode(token.random, "utf-8")}" +
                "&phone=${MyApplication.loginUser?.phoneNumber}" +
                "&mobileCode=${URLEncoder.encode(token.mobileCode, "utf-8")}" +
                "&loginType=mobile&token=${URLEncoder.encode(token.token, "utf-8")}"
        )
    }
}
