package com.example

import android.app.Application
import com.example.data.LogoManager
import com.example.data.db.AppDatabase
import com.example.data.repository.NotificationRepository
import com.example.notifications.NotificationHelper
import com.example.service.YognikshalaBackgroundService

class YognikshalaApp : Application() {

    // Database Instance
    val database: AppDatabase by lazy {
        AppDatabase.getDatabase(this)
    }

    // Repository Instance
    val repository: NotificationRepository by lazy {
        NotificationRepository(database.notificationDao())
    }

    // Logo manager
    val logoManager: LogoManager by lazy {
        LogoManager.getInstance(this)
    }

    /**
     * The channel is created before the service starts, so the service's notifications have a
     * channel to post to.
     */
    override fun onCreate() {
        super.onCreate()
        
        // 1. Create the notification channel
        NotificationHelper.createNotificationChannel(this)

        // 2. Insert sample notifications if there are none yet
        NotificationHelper.populateInitialSampleNotificationsIfEmpty(this)

        // 3. Start the background service
        YognikshalaBackgroundService.startService(this)
    }
}
