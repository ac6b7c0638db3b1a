/*
 * Shows one feed article in an embedded WebView, taking its address from the fragment arguments
 * that newInstance sets. The WebView runs JavaScript and uses a client that keeps navigation
 * inside the view until the first page finishes loading. After that, every later link goes to the
 * external browser. Without an address, the fragment asks its activity to go back instead.
 */
package org.fenrovik.expres.fragment

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import org.fenrovik.expres.R
import org.fenrovik.expres.utils.openUrlInBrowser

class FeedDetailWebViewFragment : Fragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val root = inflater.inflate(R.layout.feed_detail_webview_fragment, container, false)


        // The key matches ARG_URL written by newInstance; a fragment built with the plain
        // constructor has no arguments, so url is null here.
        val url = this.arguments?.getString(ARG_URL, null)

        if (url == null) {
            activity?.onBackPressed()
        } else {
            val webView = root.findViewById<WebView>(R.id.feedDetailWebView)
            webView.webViewClient = CustomWebViewClient(requireContext())
            webView.settings.javaScriptEnabled = true
            webView.loadUrl(url)
        }

        return root
    }

    // Once the first page has loaded, further navigation is opened in the external browser
    private class CustomWebViewClient(private val context: Context) : WebViewClient() {

        /**
         * Goes false on each page start and true on each page finish; shouldOverrideUrlLoading
         * reads it to decide who handles a navigation.
         */
        private var loadingFinished = false


        override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
            loadingFinished = false
        }

        override fun onPageFinished(view: WebView, url: String) {
            loadingFinished = true
        }

        @TargetApi(value = Build.VERSION_CODES.N)
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            // The system calls this request-based overload on Android N and later; forwarding the
            // URL string makes both API levels share one rule.
            return shouldOverrideUrlLoading(view, request.url.toString())
        }

        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            // Returning false lets the WebView load the URL itself, such as a redirect before the
            // first page finishes; returning true after handing the URL to the browser cancels the
            // load in the WebView.
            return if (loadingFinished) {
                context.openUrlInBrowser(url)
                true
            } else {
                false
            }
        }
    }

    companion object {

        private const val ARG_URL = "feed_url"

        fun newInstance(url: String) = FeedDetailWebViewFragment().apply {
            arguments = bundleOf(ARG_URL to url)
        }
    }
}
