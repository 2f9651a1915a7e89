/*
 * Covers the reminder and notification helpers through their visible effects: alarms scheduled in
 * AlarmManager, notifications posted to NotificationManager and rows in the database. The morning
 * reminder is scheduled, fired by sending its PendingIntent by hand, and cancelled. A sent
 * notification is tapped by passing its saved intent to the running activity. A second application
 * start must not add samples again.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationManager
import android.content.Intent
import com.example.ui.YognikshalaViewModel
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class NotificationHelperTest : AppTest() {

    /**
     * Getters, so each use reads the shadows' current state.
     */
    private val alarms get() = shadowOf(app.getSystemService(AlarmManager::class.java))
    private val posted get() = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    /**
     * "android.title" is the extras key for a notification's title.
     */
    private fun postedTitle(index: Int) = posted[index].extras.getString("android.title")

    @Test
    fun morningReminderIsScheduledFiresAndCancels() {
        // Built directly from the app's repository and logo manager, with no activity.
        val viewModel = YognikshalaViewModel(app.repository, app.logoManager)
        viewModel.toggleMorningReminder(app, true)

        val alarm = alarms.scheduledAlarms.single()
        val due = Calendar.getInstance().apply { timeInMillis = alarm.triggerAtTime }
        assertEquals(6 to 30, due.get(Calendar.HOUR_OF_DAY) to due.get(Calendar.MINUTE))
        assertTrue(alarm.triggerAtTime > System.currentTimeMillis())
        // Together with the line above: the next 6:30 is strictly in the future and at most one
        // day away, and the alarm then repeats daily.
        assertTrue(alarm.triggerAtTime <= System.currentTimeMillis() + AlarmManager.INTERVAL_DAY)
        assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval)

        // Sending the PendingIntent stands in for the alarm going off.
        alarm.operation!!.send()
        // Waits for both the system post and a DAILY_PRACTICE record whose title matches it.
        awaitUntil { posted.isNotEmpty() && storedNotifications().any { it.category == "DAILY_PRACTICE" && it.title == postedTitle(0) } }
        assertEquals("Morning Asana & Pranayama Flow", postedTitle(0))

        viewModel.toggleMorningReminder(app, false)
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun tappingASentNotificationMarksItReadAndLoadsItsPage() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val target = "https://yogastudio.example/schedule"
        viewModelOf(controller.get()).sendNotification(controller.get(), "Class moved", "Now at 7 AM", target)
        awaitUntil { posted.isNotEmpty() }
        val stored = storedNotifications().single { it.title == "Class moved" }
        assertEquals(false, stored.isRead)

        // savedIntent is what the notification would start; the next line checks that it opens an
        // activity.
        val tap = shadowOf(posted.single().contentIntent).savedIntent
        assertTrue(shadowOf(posted.single().contentIntent).isActivity)
        // Delivered through newIntent, as a tap reaches an activity that is already running.
        controller.newIntent(Intent(tap))
        awaitUntil { storedNotifications().single { it.id == stored.id }.isRead }
        awaitUntil { shadowOf(webViewOf(controller.get())).lastLoadedUrl == target }
    }

    @Test
    fun samplesAreAddedOnlyToAnEmptyDatabase() {
        awaitUntil { storedNotifications().size == 2 }
        assertTrue(storedNotifications().all { it.targetUrl.startsWith("https://yogastudio.example/") })

        app.onCreate() // a second start of the application
        Thread.sleep(300) // the check runs off the main thread
        // Still two: samples are added only when the table is empty.
        assertEquals(2, storedNotifications().size)
    }
}
