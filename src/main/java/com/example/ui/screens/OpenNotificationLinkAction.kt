/*
 * Opens a URL given at call time instead of the notification's targetUrl. As with
 * OpenNotificationAction, it first marks the notification read, then calls onOpenUrl.
 */
package com.example.ui.screens

import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel

internal class OpenNotificationLinkAction(
    private val viewModel: YognikshalaViewModel,
    private val notification: AppNotification,
    private val onOpenUrl: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(targetUrl: String) {
        viewModel.markAsRead(notification.id)
        onOpenUrl(targetUrl)
    }
}
