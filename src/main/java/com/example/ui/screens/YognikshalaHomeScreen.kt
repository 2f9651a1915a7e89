package com.example.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.selection.toggleable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.launch

/**
 * The notification centre: reminders, a test notification, the retreat announcement and the stored
 * notifications, newest first.
 */
@Composable
fun YognikshalaHomeScreen(viewModel: YognikshalaViewModel, onOpenUrl: (String) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val snackbarHostState = remember { SnackbarHostState() }
    val notifications by viewModel.notifications.collectAsStateWithLifecycle()
    val unreadCount by viewModel.unreadCount.collectAsStateWithLifecycle()
    val logo by viewModel.cachedLogoBitmap.collectAsStateWithLifecycle()
    val pageTitle by viewModel.webPageTitle.collectAsStateWithLifecycle()
    val hasPermission by viewModel.hasNotificationPermission.collectAsStateWithLifecycle()
    val morningEnabled by viewModel.morningReminderEnabled.collectAsStateWithLifecycle()
    val eveningEnabled by viewModel.eveningReminderEnabled.collectAsStateWithLifecycle()

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp, padding.calculateTopPadding(), 16.dp, 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    logo?.let {
                        Image(it.asImageBitmap(), contentDescription = "Studio logo", modifier = Modifier.size(40.dp))
                        Spacer(Modifier.width(12.dp))
                    }
                    Column(Modifier.weight(1f)) {
                        Text(pageTitle, style = MaterialTheme.typography.titleMedium)
                        Text("$unreadCount unread", style = MaterialTheme.typography.bodySmall)
                    }
                    TextButton(onClick = { viewModel.markAllAsRead() }) { Text("Mark all read") }
                    TextButton(onClick = { viewModel.clearAllNotifications() }) { Text("Clear all") }
                }
                if (!hasPermission) {
                    Text(
                        "Notifications are off: allow them in Settings to get alerts in the status bar.",
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
            item {
                ReminderSwitch("Morning practice, 6:30 AM", morningEnabled) { enabled ->
                    viewModel.toggleMorningReminder(context, enabled)
                    scope.launch(block = MorningReminderSnackbar(snackbarHostState, enabled))
                }
                ReminderSwitch("Evening meditation, 7:00 PM", eveningEnabled) { enabled ->
                    viewModel.toggleEveningReminder(context, enabled)
                    scope.launch(block = EveningReminderSnackbar(snackbarHostState, enabled))
                }
            }
            item {
                Button(
                    onClick = {
                        viewModel.sendNotification(
                            context = context,
                            title = "Yognikshala Test Notification",
                            message = "Notifications are working. Namaste!"
                        )
                        scope.launch(block = TestNotificationSentSnackbar(snackbarHostState))
                    },
                    modifier = Modifier.fillMaxWidth()
                ) { Text("Send test notification") }
            }
            item {
                Card(colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.secondaryContainer)) {
                    Column(Modifier.padding(16.dp)) {
                        Text("Himalayan Yoga Retreat", style = MaterialTheme.typography.titleMedium)
                        Text("Seven days of asana, pranayama and silence. Registrations are open.")
                        Button(onClick = {
                            viewModel.sendBroadcastNotification(
                                context = context,
                                title = "Himalayan Yoga Retreat",
                                message = "Registrations for the seven-day retreat are now open."
                            )
                            scope.launch(
                                block = RetreatAnnouncedSnackbar(snackbarHostState)
                            )
                        }) { Text("Announce retreat") }
                    }
                }
            }
            if (notifications.isEmpty()) {
                item { Text("No notifications yet", style = MaterialTheme.typography.bodyMedium) }
            } else {
                items(
                    count = notifications.size,
                    key = ItemKeyAtIndex(
                        { (it as AppNotification).id },
                        notifications
                    ),
                    contentType = ItemContentTypeAtIndex(
                        NoContentType,
                        notifications
                    )
                ) { index ->
                    val notification = notifications[index]
                    NotificationCard(
                        notification = notification,
                        onClick = OpenNotificationAction(viewModel, notification, onOpenUrl),
                        onOpenLink = OpenNotificationLinkAction(viewModel, notification, onOpenUrl),
                        onDelete = DeleteNotificationAction(viewModel, notification)
                    )
                }
            }
        }
    }
}

@Composable
private fun ReminderSwitch(label: String, checked: Boolean, onCheckedChange: (Boolean) -> Unit) {
    // The whole row toggles, so the label is part of the switch's touch target
    Row(
        Modifier
            .fillMaxWidth()
            .toggleable(value = checked, role = Role.Switch, onValueChange = onCheckedChange),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(label, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = null)
    }
}

@Composable
private fun NotificationCard(
    notification: AppNotification,
    onClick: () -> Unit,
    onOpenLink: (String) -> Unit,
    onDelete: () -> Unit
) {
    val containerColor = if (notification.isRead) {
        MaterialTheme.colorScheme.surfaceVariant
    } else {
        MaterialTheme.colorScheme.primaryContainer
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        colors = CardDefaults.cardColors(containerColor = containerColor)
    ) {
        Column(Modifier.padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    notification.title,
                    modifier = Modifier.weight(1f),
                    fontWeight = if (notification.isRead) FontWeight.Normal else FontWeight.Bold
                )
                IconButton(onClick = onDelete) {
                    Icon(Icons.Filled.Delete, contentDescription = "Delete ${notification.title}")
                }
            }
            Text(notification.message, style = MaterialTheme.typography.bodyMedium)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "${TIME_FORMAT.format(Date(notification.timestamp))} · ${notification.category}" +
                        if (notification.isRead) "" else " · Unread",
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.labelSmall
                )
                TextButton(onClick = { onOpenLink(notification.targetUrl) }) { Text("Open link") }
            }
        }
    }
}

private val TIME_FORMAT = SimpleDateFormat("d MMM, h:mm a", Locale.getDefault())
