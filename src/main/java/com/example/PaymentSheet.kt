/*
 * Runs a web checkout inside a Compose screen and reports how it ended. paymentStep sorts each URL
 * the WebView is about to load into three outcomes: keep loading, end the sheet, or launch another
 * app. The WebViewClient in PaymentSheet checks that result in both shouldOverrideUrlLoading and
 * onPageStarted, because redirects reach only the latter. Every way of ending the sheet goes
 * through the local finish function. A remembered flag there lets onDone fire at most once,
 * whichever callback comes first.
 */
package com.example

import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.webkit.CookieManager
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Locale

/**
 * Decides what the payment WebView should do with a navigation: keep it in the
 * sheet, close the sheet (back on our own site), or hand it to an external app
 * (any non-web scheme other than blob, data, about and javascript).
 */
fun paymentStep(url: String): PaymentStep {
    // A URL that fails to parse is left to the WebView and is not treated as an exit.
    val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return PaymentStep.Stay
    // Schemes are compared in lowercase, so HTTPS counts as https. A URL with no scheme, such as a
    // bare relative path, stays.
    val scheme = uri.scheme?.lowercase(Locale.ROOT) ?: return PaymentStep.Stay
    if (scheme != "http" && scheme != "https") {
        // For example, mailto: and intent: URLs yield OpenApp, while a data: URL keeps loading in
        // the WebView.
        return when (scheme) {
            "blob", "data", "about", "javascript" -> PaymentStep.Stay
            else -> PaymentStep.OpenApp
        }
    }
    // Only these two hosts can end the sheet. Any other web host stays, and a missing host becomes
    // empty and so also stays.
    val host = uri.host?.lowercase(Locale.ROOT) ?: ""
    if (host != "vendor.example" && host != "www.vendor.example") {
        return PaymentStep.Stay
    }
    val path = uri.path ?: ""
    return when {
        // An order page means the payment went through.
        path.startsWith("/bsnm/order/") -> PaymentStep.Back(true)
        path.startsWith("/apps/network-manager") || path == "/bsnm" || path.startsWith("/bsnm/buy") ->
            PaymentStep.Back(false)
        else -> PaymentStep.Stay
    }
}

/**
 * Hosts the checkout [url] in a WebView. [onDone] is called exactly once, with
 * true when the checkout reached an order page, and false when the user closed
 * the sheet, pressed back or otherwise returned to our site.
 */
@Composable
fun PaymentSheet(
    url: String,
    onDone: (Boolean) -> Unit,
) {
    // True from onPageStarted until onPageFinished, and drives the progress bar below. It is
    // remembered so recomposition does not reset it.
    var loading by remember { mutableStateOf(true) }
    // Remembered so that the WebView client, which is built once in the factory, and later
    // compositions all read and write the same state.
    var finished by remember { mutableStateOf(false) }

    fun finish(completed: Boolean) {
        if (!finished) {
            finished = true
            onDone(completed)
        }
    }

    // System back ends the sheet with false instead of stepping back through the WebView's own
    // history.
    BackHandler { finish(false) }

    // safeDrawingPadding and imePadding keep the header and page clear of the system bars and the
    // on-screen keyboard.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.surface)
            .safeDrawingPadding()
            .imePadding()
            .testTag("payment_sheet"),
    ) {
        Column(
            modifier = Modifier.fillMaxSize(),
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 16.dp, top = 4.dp, end = 4.dp, bottom = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Filled.Lock,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.primary,
                )
                // The weight lets the title take the spare width, which pushes the close button to
                // the end of the row.
                Text(
                    text = "Secure payment",
                    modifier = Modifier.weight(1f).padding(start = 10.dp),
                    style = MaterialTheme.typography.titleMedium,
                )
                IconButton(
                    onClick = { finish(false) },
                    modifier = Modifier.testTag("payment_close"),
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = "Close",
                    )
                }
            }

            if (loading) {
                LinearProgressIndicator(
                    modifier = Modifier.fillMaxWidth(),
                )
            }

            // weight(1f) gives the WebView all the height left below the header and progress bar.
            AndroidView(
                factory = { context ->
                    WebView(context).apply {
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        // CookieManager is a process-wide singleton, so accepting cookies here
                        // applies to every WebView in the app. The third-party setting applies
                        // only to this view.
                        CookieManager.getInstance().setAcceptCookie(true)
                        CookieManager.getInstance().setAcceptThirdPartyCookies(this, true)

                        webViewClient = object : WebViewClient() {
                            // Returns true when the navigation was handled here and the WebView
                            // must not load it itself.
                            private fun route(target: String): Boolean {
                                return when (val step = paymentStep(target)) {
                                    PaymentStep.Stay -> false
                                    is PaymentStep.Back -> {
                                        finish(step.completed)
                                        true
                                    }
                                    PaymentStep.OpenApp -> {
                                        try {
                                            // intent: URLs are parsed with their embedded action
                                            // and extras. Any other scheme becomes a plain
                                            // ACTION_VIEW on the URL.
                                            val intent = if (target.startsWith("intent:")) {
                                                Intent.parseUri(target, Intent.URI_INTENT_SCHEME)
                                            } else {
                                                Intent(Intent.ACTION_VIEW, Uri.parse(target))
                                            }
                                            // Only let browsable activities be reached from web content.
                                            intent.addCategory(Intent.CATEGORY_BROWSABLE)
                                            // Clearing the explicit component and selector makes
                                            // the system resolve the intent by action, data and
                                            // category. A page-supplied intent: URL therefore
                                            // cannot name a specific activity.
                                            intent.component = null
                                            intent.selector = null
                                            context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                                        } catch (e: Exception) {
                                        }
                                        // Returns true even when no app could be started, so the
                                        // WebView never tries to load a non-web scheme.
                                        true
                                    }
                                }
                            }

                            override fun shouldOverrideUrlLoading(
                                view: WebView,
                                request: WebResourceRequest,
                            ): Boolean {
                                // Handles link clicks and script navigations. Server redirects are
                                // caught in onPageStarted instead.
                                return route(request.url.toString())
                            }

                            override fun onPageStarted(
                                view: WebView,
                                pageUrl: String,
                                favicon: Bitmap?,
                            ) {
                                loading = true
                                // Server redirects skip shouldOverrideUrlLoading, so catch them here.
                                if (paymentStep(pageUrl) is PaymentStep.Back) {
                                    // Stopping first keeps our own site from rendering in the
                                    // sheet. If the sheet already ended, finish ignores this
                                    // second call.
                                    view.stopLoading()
                                    route(pageUrl)
                                }
                            }

                            override fun onPageFinished(view: WebView, pageUrl: String) {
                                // Clears the progress bar. A later navigation sets it again
                                // through onPageStarted.
                                loading = false
                            }
                        }

                        // Loads the checkout once, when the view is created. onRelease stops and
                        // destroys the view when it leaves the composition.
                        loadUrl(url)
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                onRelease = {
                    it.stopLoading()
                    it.destroy()
                },
            )
        }
    }
}
