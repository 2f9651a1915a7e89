package com.example.data.model

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * One notification in the notification centre, whichever way it arrived (sent from the app, a daily
 * reminder, a web page or the portal sync).
 */
@Entity(tableName = "notifications")
data class AppNotification(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val title: String,
    val message: String,
    val targetUrl: String,
    val category: String,
    // When it arrived, in epoch milliseconds
    val timestamp: Long = System.currentTimeMillis(),
    val isRead: Boolean = false
)
