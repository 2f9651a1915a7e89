package com.example.ui.screens

import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel

internal class YognikshalaHomeScreenYognikshalaHomeScreenClosure4x1x1x7x1x2x1(
    private val viewModel: YognikshalaViewModel,
    private val notification: AppNotification,
    private val onOpenUrl: (String) -> Unit,
) : (String) -> Unit {
    override fun invoke(targetUrl: String) {
        viewModel.markAsRead(notification.id)
        onOpenUrl(targetUrl)
    }
}
