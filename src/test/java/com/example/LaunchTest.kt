/*
 * Launches the app the way Android would, choosing the activity by resolving an intent rather than
 * naming a class, and checks what start-up must do. The optional url property is read first
 * because it picks both the intent and the page the web view should load. After setup the test
 * waits for a laid-out screen, then checks that the first service started is the background
 * service and what the web view loaded, and saves a PNG of the screen.
 */
package com.example

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import com.example.service.YognikshalaBackgroundService
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start in its host, as the README runs it: YognikshalaApp from the manifest, then the
 * activity that Android resolves for the launcher intent, or for a VIEW intent of -Durl=<url>.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class LaunchTest : AppTest() {

    @Test
    fun launchStartsServiceAndShowsPortal() {
        // A blank property counts as absent, so -Durl= with no value still takes the launcher
        // path.
        val url = System.getProperty("url")?.takeIf { it.isNotBlank() }
        val intent = if (url == null) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // resolveActivity matches the intent against the manifest's filters, and the !! fails the
        // test at once if no activity accepts it.
        val activityName = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        // Cleared just before the build, so nextStartedService below sees only a start made by
        // this launch.
        shadowOf(app).clearStartedServices()

        @Suppress("UNCHECKED_CAST")
        val activity = Robolectric.buildActivity(Class.forName(activityName) as Class<Activity>, intent).setup().get()
        // The decor view's width is 0 until its first layout, and createBitmap rejects a zero
        // size.
        awaitUntil { activity.window.decorView.width > 0 }

        assertEquals(
            YognikshalaBackgroundService::class.java.name,
            shadowOf(app).nextStartedService.component!!.className
        )
        val loaded = shadowOf(webViewOf(activity)).lastLoadedUrl
        // With no url property, the expected page is the studio's student login address.
        assertEquals(url ?: "https://yogastudio.example/student_login.php", loaded)

        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        val png = File("target/screen.png")
        // PNG is lossless, so the quality of 100 has no effect.
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen: ${png.absolutePath}")
        println("Web view loaded: $loaded")
    }
}
