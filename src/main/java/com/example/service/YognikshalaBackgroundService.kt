/*
 * Runs a foreground service that keeps one quiet persistent notification and, on an IO coroutine,
 * fetches the portal page every five minutes while the device is online and not in power-save
 * mode. Each page is unpacked if compressed, scanned with three tag patterns, and each new notice
 * text is posted through NotificationHelper. Notices already shown are tracked by text hash in a
 * set kept both in memory and in shared preferences. onCreate attaches the foreground notification
 * before starting the loop, onStartCommand re-attaches it on every start, and onDestroy cancels
 * the job that owns the loop.
 */
package com.example.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.graphics.BitmapFactory
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log
import androidx.core.app.NotificationCompat
import com.example.MainActivity
import com.example.R
import com.example.data.LogoManager
import com.example.notifications.NotificationHelper
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.util.regex.Pattern
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Lightweight, battery-friendly foreground service that stays active
 * and periodically checks the student portal for notices in the background.
 */
class YognikshalaBackgroundService : Service() {

    /**
     * Parent of every coroutine this service launches; cancelling it in onDestroy ends the polling
     * loop.
     */
    private val serviceJob = Job()
    /**
     * IO dispatcher because the loop does blocking network reads and preference writes.
     */
    private val serviceScope = CoroutineScope(Dispatchers.IO + serviceJob)
    
    /**
     * Updated after each fetch that finishes without an exception, whatever the response code.
     */
    private var lastCheckedTimestamp = 0L
    /**
     * Kept in preferences, so notices already shown are not alerted again after a restart.
     */
    private val seenPrefs by lazy { getSharedPreferences(SEEN_PREFS, Context.MODE_PRIVATE) }
    /**
     * Mutable copy of the stored set, loaded on first use; a missing key gives an empty set.
     * Changes are written back as a fresh copy, since the set returned by getStringSet must not be
     * modified in place.
     */
    private val seenMessageHashes by lazy { seenPrefs.getStringSet(KEY_SEEN_HASHES, null).orEmpty().toMutableSet() }

    companion object {
        private const val TAG = "YognikshalaBgService"
        /**
         * The same ID is used on every call, so repeating startForeground replaces the one
         * notification instead of adding another.
         */
        const val PERMANENT_NOTIFICATION_ID = 9001
        const val PERSISTENT_CHANNEL_ID = "yognikshala_persistent_service"
        private const val SEEN_PREFS = "portal_notices"
        private const val KEY_SEEN_HASHES = "seen_message_hashes"

        /**
         * Start the service safely based on Android versions
         */
        fun startService(context: Context) {
            // Start calls can throw, for instance when the system refuses the start; the error is
            // only logged and the caller carries on.
            try {
                val intent = Intent(context, YognikshalaBackgroundService::class.java)
                // From Android O a foreground start is used, which obliges the service to call
                // startForeground soon after; onCreate does so.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    context.startForegroundService(intent)
                } else {
                    context.startService(intent)
                }
            } catch (e: Exception) {
                Log.e(TAG, "Failed to start YognikshalaBackgroundService", e)
            }
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        Log.d(TAG, "YognikshalaBackgroundService onCreate: Initializing battery-friendly notification service")
        startPermanentForeground()
        startBatteryOptimizedNotificationSync()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.d(TAG, "YognikshalaBackgroundService onStartCommand")
        // Ensure foreground state is renewed
        startPermanentForeground()
        // START_STICKY restarts the service if it gets killed by Android OS to preserve RAM
        return START_STICKY
    }

    /**
     * The channel is created first because on Android O and later the notification must point to
     * an existing channel.
     */
    private fun startPermanentForeground() {
        createServiceNotificationChannel()
        val notification = buildPersistentNotification()
        
        // Failures are logged rather than thrown, so the polling loop still starts even if the
        // service never becomes foreground.
        try {
            // From Android Q the foreground type is passed explicitly; data sync matches the
            // periodic fetching.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(
                    PERMANENT_NOTIFICATION_ID,
                    notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                )
            } else {
                startForeground(PERMANENT_NOTIFICATION_ID, notification)
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error attaching foreground notification", e)
        }
    }

    private fun buildPersistentNotification(): Notification {
        val ctx = applicationContext
        val launchIntent = Intent(ctx, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra("extra_target_url", "https://portal.example/student_login.php")
        }
        
        // FLAG_IMMUTABLE is required when targeting Android 12 and up; FLAG_UPDATE_CURRENT
        // refreshes the extras of an existing PendingIntent with the same request code.
        val pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        
        val pendingIntent = PendingIntent.getActivity(ctx, 9999, launchIntent, pendingFlags)

        // Cached logo, falling back to the bundled app icon
        val logoBitmap = LogoManager.getInstance(ctx).getLogoBitmap()
            ?: try {
                // If decoding fails, by returning null or by throwing, the notification is built
                // without a large icon.
                BitmapFactory.decodeResource(resources, R.drawable.yognikshala_green_app_icon_1788094700416)
            } catch (e: Exception) {
                null
            }

        // Minimum priority and the ongoing flag keep the notification silent and hard to dismiss
        // on versions before O; from O the channel importance decides instead.
        val builder = NotificationCompat.Builder(ctx, PERSISTENT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_yognikshala)
            .setContentTitle("Yognikshala Alerts Active")
            .setContentText("Portal notifications & live sessions enabled")
            .setContentIntent(pendingIntent)
            .setOngoing(true)
            .setAutoCancel(false)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setShowWhen(false)

        if (logoBitmap != null) {
            builder.setLargeIcon(logoBitmap)
        }
        return builder.build()
    }

    private fun createServiceNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose ID already exists does not reset settings the user has
            // changed, so calling this on every start is harmless.
            val manager = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
            val channel = NotificationChannel(
                PERSISTENT_CHANNEL_ID,
                "Yognikshala Notification Service",
                NotificationManager.IMPORTANCE_MIN
            ).apply {
                description = "Keeps Yognikshala notification receiver active without draining battery"
                setShowBadge(false)
                enableLights(false)
                enableVibration(false)
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
            }
            manager?.createNotificationChannel(channel)
        }
    }

    /**
     * Loops quietly in background to check for announcements and trigger them directly to status bar.
     */
    private fun startBatteryOptimizedNotificationSync() {
        serviceScope.launch {
            Log.d(TAG, "Battery-optimized background notification loop started")
            // isActive becomes false once serviceJob is cancelled, and delay also ends on
            // cancellation, so the loop exits at its next suspension.
            while (isActive) {
                try {
                    // Only check when the network is connected and power save mode is off
                    if (isNetworkConnected() && !isPowerSaveActive()) {
                        checkStudentPortalForNotices()
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "Silent error in notification check: ${e.message}")
                }
                // Check background periodically every 5 minutes (300,000 ms) to save energy
                delay(300_000L)
            }
        }
    }

    private fun isNetworkConnected(): Boolean {
        // Any missing manager, network or capability set counts as offline. The capability only
        // means the network claims internet access, not that access works.
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        val network = cm.activeNetwork ?: return false
        val capabilities = cm.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    private fun isPowerSaveActive(): Boolean {
        // Without a PowerManager, power save is treated as off and checks go ahead.
        val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return false
        return pm.isPowerSaveMode
    }

    private fun checkStudentPortalForNotices() {
        val urlToFetch = "https://portal.example/student_login.php"
        var connection: HttpURLConnection? = null
        try {
            val url = URL(urlToFetch)
            connection = url.openConnection() as HttpURLConnection
            // Each timeout is 6 seconds, so one stalled check delays the five-minute cycle by only
            // seconds.
            connection.connectTimeout = 6000
            connection.readTimeout = 6000
            connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android; YognikshalaApp)")
            connection.setRequestProperty("Accept-Encoding", "gzip, deflate")
            connection.connect()

            // Any other status skips parsing, but the timestamp below is still updated.
            if (connection.responseCode == HttpURLConnection.HTTP_OK) {
                // Asking for an encoding by hand turns off transparent decompression, so a
                // compressed body is unpacked here.
                val body = when (connection.contentEncoding?.lowercase()) {
                    "gzip" -> GZIPInputStream(connection.inputStream)
                    "deflate" -> InflaterInputStream(connection.inputStream)
                    else -> connection.inputStream
                }
                // With no charset given, the reader uses the platform default, which is UTF-8 on
                // Android.
                val reader = BufferedReader(InputStreamReader(body))
                // use closes the reader and with it the decompressing and network streams.
                val pageHtml = reader.use { it.readText() }

                // Extract notices
                extractAndTriggerNotices(pageHtml, urlToFetch)
            }
            lastCheckedTimestamp = System.currentTimeMillis()
        } catch (e: Exception) {
            // Keep it completely silent
        } finally {
            // Runs on success and on failure, releasing the connection either way.
            connection?.disconnect()
        }
    }

    /**
     * Worked example: "<div class='alert'>Exam <b>today</b>&nbsp;at 10</div>" yields "Exam today
     * at 10", which is 16 characters. The lazy group stops at the first closing tag, so nested
     * divs are cut short.
     */
    private fun extractAndTriggerNotices(html: String, pageUrl: String) {
        // Patterns matching notice-like elements on the portal page
        val noticeRegexes = listOf(
            Pattern.compile("<div[^>]*class=[\"'][^\"']*(?:alert|notice-item|live-banner|announcement|flash-message)[^\"']*[\"'][^>]*>(.*?)</div>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL),
            Pattern.compile("<marquee[^>]*>(.*?)</marquee>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL),
            Pattern.compile("<p[^>]*class=[\"'][^\"']*(?:student-notice|notice|broadcast)[^\"']*[\"'][^>]*>(.*?)</p>", Pattern.CASE_INSENSITIVE or Pattern.DOTALL)
        )

        // Patterns run in order over the whole page; an element matched by two patterns gives the
        // same text and hash, so it is alerted only once.
        noticeRegexes.forEach { pattern ->
            val matcher = pattern.matcher(html)
            while (matcher.find()) {
                // The group is null only if it did not take part in the match; such a match is
                // skipped.
                val rawMatch = matcher.group(1) ?: continue
                // Tags become spaces rather than vanishing, so words on either side stay apart;
                // the whitespace collapse below removes the extra spaces.
                var rawText = rawMatch.replace(Regex("<[^>]*>"), " ")
                // Only &nbsp; is decoded here. Other entities, such as &amp;, stay as written.
                rawText = rawText.replace("&nbsp;", " ")
                rawText = rawText.replace(Regex("\\s+"), " ").trim()

                // Bounds are inclusive: a 4-character text is dropped and a 300-character text is
                // kept.
                if (rawText.length in 5..300) {
                    // The key is the 32-bit String.hashCode written as decimal text, so two texts
                    // with the same hash count as the same notice.
                    val messageHash = rawText.hashCode().toString()
                    if (!seenMessageHashes.contains(messageHash)) {
                        seenMessageHashes.add(messageHash)
                        // The whole set is saved as a copy after each new notice, and apply writes
                        // it in the background; entries are never removed, so the set keeps every
                        // hash ever seen.
                        seenPrefs.edit().putStringSet(KEY_SEEN_HASHES, seenMessageHashes.toSet()).apply()

                        // Posts the cleaned text as the body, together with the page URL and a
                        // fixed source tag.
                        NotificationHelper.triggerNotification(
                            applicationContext,
                            "Yognikshala Portal Update",
                            rawText,
                            pageUrl,
                            "BACKGROUND_SYNC"
                        )
                        Log.d(TAG, "New notice alerted to status bar: $rawText")
                    }
                }
            }
        }
    }

    /**
     * Restarts the service when the user swipes the app away from the recents screen.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.d(TAG, "Task removed from recents: Re-ensuring notification service remains active")
        
        // On Android O and later the restart is a foreground start, which the startForeground call
        // in onCreate or onStartCommand satisfies.
        val restartServiceIntent = Intent(applicationContext, YognikshalaBackgroundService::class.java)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(restartServiceIntent)
        } else {
            startService(restartServiceIntent)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancelling takes effect at the loop's next delay or isActive check; a fetch already
        // running does not suspend, so it runs to the end first.
        serviceJob.cancel()
    }
}
