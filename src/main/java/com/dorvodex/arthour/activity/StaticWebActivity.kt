/*
 * Generic WebView screen set up by the intent extras "type", "url" and "title". With type "data"
 * the url extra is treated as HTML and loaded with loadData. Any other type loads it as an
 * address. A progress dialog is created in initViews and cancelled when a page finishes loading.
 * Both back paths set result code 1.
 */
package com.dorvodex.arthour.activity

import android.net.http.SslError
import android.view.View
import android.webkit.JsResult
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import com.dorvodex.arthour.R
import com.dorvodex.arthour.base.BaseActivity
import com.dorvodex.arthour.dialog.MyProgressDialog
import kotlinx.android.synthetic.main.activity_static_web.*

class StaticWebActivity : BaseActivity() {

    private lateinit var type: String
    private lateinit var url: String
    private lateinit var title: String
    // Cancelled in MyWebViewClient.onPageFinished.
    private var dialog: MyProgressDialog ?= null

    override fun initViews() {
        setContentView(R.layout.activity_static_web)
        // A missing extra becomes "", so these lateinit fields are always set before use.
        type = intent.getStringExtra("type") ?: ""
        url = intent.getStringExtra("url") ?: ""
        title = intent.getStringExtra("title") ?: ""
        title_tv.text = title
        val settings = webView.settings
        settings.javaScriptEnabled = true
        settings.setSupportZoom(true)
        settings.builtInZoomControls = true
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
        settings.setAppCacheEnabled(true)
        settings.domStorageEnabled = true
        settings.loadsImagesAutomatically = true
        settings.mediaPlaybackRequiresUserGesture = false
        // LOAD_NO_CACHE makes the WebView load from the network rather than use cached copies.
        settings.cacheMode = WebSettings.LOAD_NO_CACHE
        webView.webViewClient = MyWebViewClient()
        webView.webChromeClient = MyWebChromeClient()
        dialog = MyProgressDialog.createDialog(this, true)
        try {
            if (type == "data") {
                // "url" holds the HTML content itself here
                webView.loadData(url + "<style>img{width: 100%!important; height: auto!important;}</style>", "text/html; charset=UTF-8", null)
            } else {
                webView.loadUrl(url)
            }
            title_tv.text = title
        } catch (e: Exception) {
            showMessage("数据异常")
            finish()
        }
    }

    override fun clickButton(v: View) {
        when (v.id) {
            R.id.back_btn -> {
                // Result 1 is not RESULT_OK, which is -1.
                setResult(1)
                finish()
            }
        }
    }

    override fun onBackPressed() {
        setResult(1)
        super.onBackPressed()
    }

    inner class MyWebViewClient : WebViewClient() {
        override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
            if (handler != null) {
                // Cancelling the handler stops loading of any page with a certificate error.
                handler.cancel()
            }
        }

        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (url != null && view != null) {
                // Every link is reloaded inside this same WebView, and returning true stops the
                // system from handling it elsewhere.
                view.loadUrl(url)
            }
            return true
        }

        override fun onPageFinished(view: WebView, url: String) {
            // This fires for every finished page, including later navigations, so calling cancel
            // again has no effect.
            dialog?.cancel()
            super.onPageFinished(view, url)
        }
    }

    inner class MyWebChromeClient : WebChromeClient() {
        override fun onJsAlert(view: WebView, url: String, message: String, result: JsResult): Boolean {
            // Confirming at once and returning true means JavaScript alerts show no dialog and the
            // script carries on.
            result.confirm()
            return true
        }
    }

}
