package com.example.ui.components

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.SmallFloatingActionButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.YognikshalaViewModel

/** The name under which pages reach [WebNotificationBridge] from JavaScript. */
const val WEB_NOTIFICATION_INTERFACE = "YognikshalaNotifications"

/**
 * The portal in a full-screen WebView, with a loading bar and the bell that opens the notification
 * centre. MainActivity draws edge to edge, so the content keeps clear of the system bars.
 */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun YognikshalaFullScreenView(viewModel: YognikshalaViewModel, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val currentUrl by viewModel.currentWebUrl.collectAsStateWithLifecycle()
    val isLoading by viewModel.isLoading.collectAsStateWithLifecycle()
    val loadingProgress by viewModel.loadingProgress.collectAsStateWithLifecycle()
    val unreadCount by viewModel.unreadCount.collectAsStateWithLifecycle()
    val notificationToast by viewModel.lastNotificationToast.collectAsStateWithLifecycle()

    // Shown once, then cleared, so a recomposition doesn't show it again
    LaunchedEffect(notificationToast) {
        notificationToast?.let {
            Toast.makeText(context, it, Toast.LENGTH_LONG).show()
            viewModel.clearNotificationToast()
        }
    }

    val webView = remember {
        WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            webViewClient = object : WebViewClient() {
                // Web links open inside the app; other schemes are not pages, so none is loaded
                override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                    val scheme = request.url.scheme?.lowercase()
                    return scheme != "http" && scheme != "https"
                }

                override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
                    viewModel.setLoadingState(true, 0)
                }

                override fun onPageFinished(view: WebView, url: String?) {
                    viewModel.setLoadingState(false, 100)
                    viewModel.setPageTitle(view.title.orEmpty())
                }
            }
            webChromeClient = object : WebChromeClient() {
                override fun onProgressChanged(view: WebView, newProgress: Int) {
                    viewModel.setLoadingState(newProgress < 100, newProgress)
                }

                override fun onReceivedTitle(view: WebView, title: String?) {
                    viewModel.setPageTitle(title.orEmpty())
                }
            }
            addJavascriptInterface(
                WebNotificationBridge(context.applicationContext, viewModel),
                WEB_NOTIFICATION_INTERFACE
            )
        }
    }

    // Loads again whenever currentWebUrl changes: intents, notification taps, the centre
    LaunchedEffect(currentUrl) { webView.loadUrl(currentUrl) }

    Box(modifier = modifier.systemBarsPadding()) {
        AndroidView(factory = { webView }, modifier = Modifier.fillMaxSize())

        if (isLoading) {
            LinearProgressIndicator(
                progress = { loadingProgress / 100f },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(3.dp)
                    .align(Alignment.TopCenter)
            )
        }

        SmallFloatingActionButton(
            onClick = { viewModel.setNotificationsSheetVisible(true) },
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(12.dp)
        ) {
            BadgedBox(
                badge = {
                    if (unreadCount > 0) {
                        Badge { Text(unreadCount.toString()) }
                    }
                }
            ) {
                Icon(Icons.Filled.Notifications, contentDescription = "Notifications")
            }
        }
    }
}

/**
 * Lets a portal page raise a notification: it is toasted, posted to the status bar and stored in
 * the notification centre.
 */
class WebNotificationBridge(
    private val context: Context,
    private val viewModel: YognikshalaViewModel
) {
    @JavascriptInterface
    fun postNotification(title: String, message: String, url: String) {
        viewModel.onWebNotificationReceived(title, message, url)
        viewModel.sendBroadcastNotification(context, title, message, url)
    }
}
