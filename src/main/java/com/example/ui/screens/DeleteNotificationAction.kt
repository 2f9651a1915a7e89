package com.example.ui.screens

import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel

internal class DeleteNotificationAction(
    private val viewModel: YognikshalaViewModel,
    private val notification: AppNotification,
) : () -> Unit {
    override fun invoke() {
        viewModel.deleteNotification(notification.id)
    }
}
