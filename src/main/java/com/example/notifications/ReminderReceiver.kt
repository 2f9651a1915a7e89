package com.example.notifications

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Fired by the daily alarms that NotificationHelper.scheduleDailyReminder sets: posts the reminder and
 * stores it in the notification centre.
 */
class ReminderReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        NotificationHelper.triggerNotification(
            context,
            intent.getStringExtra(NotificationHelper.EXTRA_TITLE).orEmpty(),
            intent.getStringExtra(NotificationHelper.EXTRA_MESSAGE).orEmpty(),
            intent.getStringExtra(NotificationHelper.EXTRA_TARGET_URL).orEmpty(),
            intent.getStringExtra(NotificationHelper.EXTRA_CATEGORY).orEmpty()
        )
    }
}
