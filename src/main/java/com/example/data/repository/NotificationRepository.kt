package com.example.data.repository

import com.example.data.db.NotificationDao
import com.example.data.model.AppNotification

class NotificationRepository(private val dao: NotificationDao) {

    // Newest first
    val allNotifications = dao.getAll()

    val unreadCount = dao.getUnreadCount()

    suspend fun insert(notification: AppNotification): Long = dao.insert(notification)

    suspend fun markAsRead(id: Long) = dao.markAsRead(id)

    suspend fun markAllAsRead() = dao.markAllAsRead()

    suspend fun deleteById(id: Long) = dao.deleteById(id)

    suspend fun clearAll() = dao.deleteAll()
}
