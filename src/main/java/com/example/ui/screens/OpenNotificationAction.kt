/*
 * Handles opening a notification: it marks the notification read through the view model, then
 * passes the notification's own targetUrl to onOpenUrl.
 */
package com.example.ui.screens

import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel

internal class OpenNotificationAction(
    private val viewModel: YognikshalaViewModel,
    private val notification: AppNotification,
    private val onOpenUrl: (String) -> Unit,
) : () -> Unit {
    override fun invoke() {
        // Runs before onOpenUrl, so the read mark is requested before navigation starts.
        viewModel.markAsRead(notification.id)
        onOpenUrl(notification.targetUrl)
    }
}
