package com.example

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.example.data.LogoManager
import com.example.data.db.AppDatabase
import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.InetSocketAddress
import java.net.URL
import java.net.URLStreamHandler
import java.time.Duration
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.fail
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric gives each test a new YognikshalaApp and files directory, but the process-wide
 * singletons would outlive it: they are dropped after every test.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app: YognikshalaApp get() = ApplicationProvider.getApplicationContext()

    @After
    fun dropSingletons() {
        dropSingleton(AppDatabase::class.java)
        dropSingleton(LogoManager::class.java)
    }

    // Not closed: an activity that a test rule finishes later may still be reading from it
    fun dropSingleton(type: Class<*>) {
        type.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
    }

    /** Runs the main looper until [condition] holds; the app's IO work runs on other threads. */
    fun awaitUntil(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) fail("condition not met in time")
            // Advancing the clock lets Compose's frames run too
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /** Subscribes to [flow] (a view model's state starts on its first subscriber) until [predicate] holds. */
    fun <T> awaitValue(flow: Flow<T>, predicate: (T) -> Boolean) {
        val job = CoroutineScope(Dispatchers.Main).launch { flow.first(predicate) }
        awaitUntil { job.isCompleted }
    }

    fun viewModelOf(activity: MainActivity) = ViewModelProvider(activity)[YognikshalaViewModel::class.java]

    fun webViewOf(activity: Activity): WebView = findWebView(activity.window.decorView)!!

    private fun findWebView(view: View): WebView? = when (view) {
        is WebView -> view
        is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findWebView(view.getChildAt(it)) }
        else -> null
    }

    fun storedNotifications(): List<AppNotification> =
        runBlocking { app.database.notificationDao().getAll().first() }
}

/**
 * Serves the app's https addresses from a local server, so tests keep the app's own URLs: the file
 * target/fakeweb/host/path is served for https://host/path; anything else is a 404.
 */
object FakeWeb {
    private val root = File("target/fakeweb")

    fun serve(address: String, body: ByteArray) {
        File(root, address).apply { parentFile!!.mkdirs() }.writeBytes(body)
    }

    fun clear() = root.deleteRecursively()

    init {
        // The URL factory is JVM-wide and can be set once, while Robolectric may load this class in
        // several sandboxes: the first one starts the server for all.
        if (System.getProperty("fakeweb.started") == null) {
            val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext("/") { exchange ->
                val page = File(root, exchange.requestURI.path)
                if (page.isFile) {
                    // Like a real server, compress the page when the client asks for gzip
                    var body = page.readBytes()
                    if (exchange.requestHeaders.getFirst("Accept-Encoding").orEmpty().contains("gzip")) {
                        body = ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(body) } }.toByteArray()
                        exchange.responseHeaders.add("Content-Encoding", "gzip")
                    }
                    exchange.sendResponseHeaders(200, body.size.toLong())
                    exchange.responseBody.write(body)
                } else {
                    exchange.sendResponseHeaders(404, -1)
                }
                exchange.close()
            }
            server.start()
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") return@setURLStreamHandlerFactory null
                object : URLStreamHandler() {
                    override fun openConnection(url: URL) =
                        URL("http", "127.0.0.1", server.address.port, "/${url.host}${url.file}").openConnection()
                }
            }
            System.setProperty("fakeweb.started", "true")
        }
    }
}
