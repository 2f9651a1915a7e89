/*
 * Checks the logo cache and the background service against pages from FakeWeb. The logo is a 20 by
 * 10 PNG, and its width of 20 is the value each test looks for after the download, after a read
 * back from the cache and in the notification's large icon. The portal test serves five
 * notice-like elements and expects exactly three BACKGROUND_SYNC records: a bare "Hi" and a repeat
 * of the first notice's text must not be stored. Served files are removed after each test.
 */
package com.example

import android.app.NotificationManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import com.example.data.LogoManager
import com.example.service.YognikshalaBackgroundService
import java.io.ByteArrayOutputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities

@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LogoAndServiceTest : AppTest() {

    private fun serveLogo() {
        val png = ByteArrayOutputStream()
        // Only the width is asserted later, so 20 is the number every check compares against.
        Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png)
        FakeWeb.serve(LOGO, png.toByteArray())
    }

    private fun cachedLogo(): Bitmap {
        val manager = LogoManager.getInstance(app)
        // The cached bitmap starts out null and is filled in later, so the helper polls instead of
        // reading it once.
        awaitUntil { manager.cachedLogoBitmap.value != null }
        return manager.cachedLogoBitmap.value!!
    }

    @After
    fun stopServing() {
        FakeWeb.clear()
    }

    @Test
    fun logoIsDownloadedOnceAndReadBackFromTheCache() {
        serveLogo()
        assertEquals(20, cachedLogo().width)

        // With the files gone the server answers 404, so after the singleton is dropped the logo
        // can only come from what the first instance stored.
        FakeWeb.clear()
        dropSingleton(LogoManager::class.java) // as in a new process
        assertEquals(20, cachedLogo().width)
        // The new instance's getLogoBitmap must return the same cached image, not only the state
        // value.
        assertEquals(20, LogoManager.getInstance(app).getLogoBitmap()!!.width)
    }

    @Test
    fun serviceShowsPersistentNotificationWithTheLogo() {
        serveLogo()
        // The logo is cached before the service is created, so its foreground notification can
        // carry it as the large icon.
        cachedLogo()
        val service = Robolectric.buildService(YognikshalaBackgroundService::class.java).create().get()

        // The foreground notification must be posted during create(), under id 9001.
        assertEquals(9001, shadowOf(service).lastForegroundNotificationId)
        val largeIcon = shadowOf(service).lastForegroundNotification.getLargeIcon().loadDrawable(app) as BitmapDrawable
        assertEquals(20, largeIcon.bitmap.width)
        service.onDestroy()
    }

    @Test
    fun servicePostsEachPortalNoticeOnce() {
        // Tags, &nbsp; and the bold markup must be stripped, because the expected messages are
        // plain text. The last div then matches the first notice's text and must count as a
        // repeat.
        FakeWeb.serve(PORTAL, """
            <div class="alert alert-info">Asana exam on <b>Friday</b>&nbsp;at 10 AM</div>
            <marquee>New evening pranayama batch starts Monday</marquee>
            <p class="student-notice">December fees are due by the 10th</p>
            <div class="notice-item">Hi</div>
            <div class="announcement">Asana exam on Friday at 10 AM</div>
        """.trimIndent().toByteArray())
        // Robolectric's default network doesn't claim internet access
        val connectivity = app.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The capability is attached to the active network, so a connectivity check made by the
        // service sees internet access.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        val service = Robolectric.buildService(YognikshalaBackgroundService::class.java).create().get()

        // A lambda, so every call reads the database again.
        val synced = { storedNotifications().filter { it.category == "BACKGROUND_SYNC" } }
        awaitUntil { synced().size >= 3 }
        Thread.sleep(300) // a repeat would be stored right after
        assertEquals(
            setOf("Asana exam on Friday at 10 AM", "New evening pranayama batch starts Monday", "December fees are due by the 10th"),
            synced().map { it.message }.toSet()
        )
        // Exactly three: checked after the pause, so a repeat stored late is still counted.
        assertEquals(3, synced().size)
        // System-bar posting is polled separately because it can lag behind the database writes.
        awaitUntil { shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.size == 4 }
        service.onDestroy()
    }

    companion object {
        private const val LOGO = "yogastudio.example/images/logo.png"
        private const val PORTAL = "portal.example/student_login.php"
    }
}
