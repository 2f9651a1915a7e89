/*
 * Exercises the notification sheet in MainActivity's Compose UI. Before each test, the setup waits
 * for the two sample notifications, opens the sheet with the "Notifications" button and waits
 * until the welcome sample is shown. The tests then open and delete a notification, switch the
 * evening reminder off and send a test notification. Each result is checked in both the UI and the
 * stored records or system services.
 */
package com.example

import android.app.AlarmManager
import android.app.NotificationManager
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

// A phone-sized screen, so the whole sheet is in view
@Config(qualifiers = "w411dp-h914dp")
class NotificationCentreTest : AppTest() {

    @get:Rule
    val composeRule = createAndroidComposeRule<MainActivity>()

    private val welcome = "Welcome to Yognikshala"

    @Before
    fun openSheetOnTheSamples() {
        // The samples are added at start-up; opening the sheet before they arrive would show an
        // empty list.
        composeRule.waitUntil(10_000) { storedNotifications().size == 2 }
        composeRule.onNodeWithContentDescription("Notifications").performClick()
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(welcome).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun openingANotificationMarksItReadLoadsItsPageAndClosesTheSheet() {
        composeRule.onNodeWithText(welcome).performClick()
        // The read flag is written to the database asynchronously, so the store is polled.
        composeRule.waitUntil(10_000) { storedNotifications().single { it.title == welcome }.isRead }
        // Lets the page load and the sheet close before they are checked.
        composeRule.waitForIdle()
        assertEquals("https://yogastudio.example/", shadowOf(webViewOf(composeRule.activity)).lastLoadedUrl)
        assertFalse(viewModelOf(composeRule.activity).showNotificationsSheet.value)
    }

    @Test
    fun deleteRemovesTheNotification() {
        // Each delete button's description includes its notification's title, so this targets the
        // welcome row alone.
        composeRule.onNodeWithContentDescription("Delete $welcome").performClick()
        composeRule.waitUntil(10_000) { storedNotifications().none { it.title == welcome } }
        // Both the stored record and the row on screen must go.
        composeRule.waitUntil(10_000) { composeRule.onAllNodesWithText(welcome).fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun eveningSwitchOffCancelsItsAlarm() {
        // The alarm is switched on through the view model, so one click on the row is enough to
        // turn it off.
        viewModelOf(composeRule.activity).toggleEveningReminder(composeRule.activity, true)
        val alarms = shadowOf(composeRule.activity.getSystemService(AlarmManager::class.java))
        assertEquals(1, alarms.scheduledAlarms.size)

        composeRule.onNodeWithText("Evening meditation, 7:00 PM").performClick()
        composeRule.onNodeWithText("Evening reminder cancelled").assertExists()
        // Switching off must remove the scheduled alarm, not just change the label.
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun testNotificationIsPostedWithItsSnackbar() {
        composeRule.onNodeWithText("Send test notification").performClick()
        composeRule.onNodeWithText("Notification sent to system bar!").assertExists()
        val notifications = shadowOf(composeRule.activity.getSystemService(NotificationManager::class.java))
        composeRule.waitUntil(10_000) { notifications.allNotifications.isNotEmpty() }
        // Going from the two samples to three shows that the test notification is also stored.
        composeRule.waitUntil(10_000) { storedNotifications().size == 3 }
    }
}
