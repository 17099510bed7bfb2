/*
 * Shows a web page in an embedded WebView under a bar holding a close icon and the current
 * address. A remembered WebView reference lets the back gesture walk the page's own history before
 * calling onBack, while the close icon calls onBack at once. The WebViewClient reports every
 * address the page moves to, both to the address text and to the caller. After each page load it
 * fills the empty email and password inputs by running script, but only when both prefill values
 * are given. A new url discards the old WebView through key and builds a fresh one.
 */
package com.example.ui.components

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import org.json.JSONObject

/**
 * A web page of the portal inside the app. Back steps back through the page's own history first,
 * then leaves through [onBack]. Every address the page moves to is reported to [onUrlChanged]; a
 * non-blank [prefillEmail] and [prefillPassword] are typed into the page's empty login fields.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun CallAssistWebViewScreen(
    url: String,
    onBack: () -> Unit,
    onUrlChanged: (String) -> Unit = {},
    prefillEmail: String = "",
    prefillPassword: String = "",
) {
    // This is set inside the factory once the view is built. It is null on the first composition,
    // and until then goBack falls straight through to onBack.
    var webView by remember { mutableStateOf<WebView?>(null) }
    // It starts at the requested url and is then overwritten by each committed address, so a
    // redirect shows its final address. It is remembered without a key, so after a new url it
    // keeps the old text until the new page reports.
    var shownUrl by remember { mutableStateOf(url) }
    // It goes back in the WebView when the WebView has history; otherwise, or before any WebView
    // exists, it calls onBack. For example, after following two links, two backs return to the
    // first page and a third back leaves.
    val goBack = { webView?.takeIf { it.canGoBack() }?.goBack() ?: onBack() }
    BackHandler { goBack() }
    Column(Modifier.fillMaxSize().testTag("web_view_screen")) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            // The close icon skips the page history and leaves at once, unlike the back gesture.
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Close") }
            Text(shownUrl, maxLines = 1, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // A new address from the caller builds a new page.
        key(url) {
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = { context ->
                    WebView(context).apply {
                        // Script must be on for the evaluateJavascript call in onPageFinished to
                        // do anything.
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        webViewClient = object : WebViewClient() {
                            // Called for every committed address, server redirects included.
                            override fun doUpdateVisitedHistory(view: WebView, address: String, isReload: Boolean) {
                                shownUrl = address
                                onUrlChanged(address)
                            }

                            override fun onPageFinished(view: WebView, address: String) {
                                // Prefill needs a non-blank email and a non-empty password, so a
                                // password made only of spaces still counts. The script fills only
                                // inputs that are still empty, so typed text is kept, and it runs
                                // again after every page load.
                                if (prefillEmail.isBlank() || prefillPassword.isEmpty()) return
                                // JSONObject.quote makes each value a safe JavaScript string literal.
                                view.evaluateJavascript(
                                    "(function(){var e=document.querySelector('input[type=email],input[name=email]');" +
                                        "var p=document.querySelector('input[type=password]');" +
                                        "if(e&&!e.value)e.value=${JSONObject.quote(prefillEmail)};" +
                                        "if(p&&!p.value)p.value=${JSONObject.quote(prefillPassword)};})()",
                                    null,
                                )
                            }
                        }
                        // The page loads once per WebView. The factory reruns only under a new
                        // key(url), so recomposition does not reload the page.
                        loadUrl(url)
                        // The reference is stored last, so goBack only ever sees a WebView that
                        // already has its client and its first load.
                        webView = this
                    }
                },
            )
        }
    }
}
