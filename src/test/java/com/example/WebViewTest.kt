package com.example

import android.app.NotificationManager
import android.content.Intent
import com.example.ui.components.WEB_NOTIFICATION_INTERFACE
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class WebViewTest : AppTest() {

    private fun launchWith(url: String) = Robolectric.buildActivity(
        MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("extra_target_url", url)
    ).setup().get()

    private fun loadedAfterLaunchWith(url: String): String {
        val webView = webViewOf(launchWith(url))
        // The first load may come after setup, so it is awaited.
        awaitUntil { shadowOf(webView).lastLoadedUrl != null }
        return shadowOf(webView).lastLoadedUrl
    }

    @Test
    fun webUrlsFromIntentsAreLoadedAndOtherSchemesIgnored() {
        assertEquals("https://yogastudio.example/retreat", loadedAfterLaunchWith("https://yogastudio.example/retreat"))
        // A non-web scheme is ignored, and the default page loads instead.
        assertEquals("https://yogastudio.example/student_login.php", loadedAfterLaunchWith("intent://pay#Intent;end"))
    }

    @Test
    fun pageNotificationIsToastedPostedAndStored() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val bridge = shadowOf(webViewOf(activity)).getJavascriptInterface(WEB_NOTIFICATION_INTERFACE)
        // The shadow returns the bridge as a plain object, so its method is called by reflection.
        bridge.javaClass.getMethod("postNotification", String::class.java, String::class.java, String::class.java)
            .invoke(bridge, "Live class", "Starts in 5 minutes", "https://yogastudio.example/live")

        awaitUntil { ShadowToast.getTextOfLatestToast() == "Live class: Starts in 5 minutes" }
        awaitUntil { storedNotifications().any { it.title == "Live class" } }
        val stored = storedNotifications().single { it.title == "Live class" }
        assertEquals("WEBSITE_BROADCAST" to "https://yogastudio.example/live", stored.category to stored.targetUrl)
        awaitUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isNotEmpty() }
    }
}
