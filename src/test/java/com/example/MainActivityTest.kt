/*
 * Drives MainActivity and BootReceiver through Robolectric to check the work done at start-up. The
 * tests cover the notification permission request and how each answer is handled, the prompt for
 * battery-optimisation exemption, and starting the background service on boot. The shadow
 * application records started services and activities. Each check clears or grants state first, so
 * it sees only what the step under test caused.
 */
package com.example

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.PowerManager
import android.provider.Settings
import com.example.service.BootReceiver
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class MainActivityTest : AppTest() {

    @Test
    fun notificationPermissionAnswerIsRecordedAndGrantStartsService() {
        // Each answer gets a new activity, so the denied pass checks that nothing starts and the
        // granted pass checks that something does.
        for (granted in listOf(false, true)) {
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // Cleared after setup, so only a start caused by the permission answer is counted.
            shadowOf(app).clearStartedServices()

            val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(result))

            // ViewModelProvider returns the instance the activity already holds, so this reads the
            // state the activity set.
            assertEquals(granted, viewModelOf(activity).hasNotificationPermission.value)
            assertEquals(granted, shadowOf(app).nextStartedService != null)
        }
    }

    @Test
    fun batteryExemptionIsAskedOnlyWhileNotExempt() {
        // Granted up front, so this test concerns only the battery prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val first = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val asked = shadowOf(first).nextStartedActivity
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, asked.action)
        // The request names the app through a package: URI built from its package name.
        assertEquals("package:com.example", asked.dataString)

        // Once the shadow reports the exemption, a new activity must start nothing.
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        val second = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertNull(shadowOf(second).nextStartedActivity)
    }

    @Test
    fun bootStartsServiceAndUnrelatedActionsDoNot() {
        shadowOf(app).clearStartedServices()
        // Calling onReceive directly with another action tests the receiver's own action check,
        // apart from the manifest filter.
        BootReceiver().onReceive(app, Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED))
        assertNull(shadowOf(app).nextStartedService)

        // Delivered through the manifest's intent filter
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(app.packageName))
        // Broadcast delivery is asynchronous; peek waits without using up the entry that
        // nextStartedService reads below.
        awaitUntil { shadowOf(app).peekNextStartedService() != null }
        assertEquals(
            "com.example.service.YognikshalaBackgroundService",
            shadowOf(app).nextStartedService.component!!.className
        )
    }
}
