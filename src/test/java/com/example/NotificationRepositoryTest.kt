/*
 * Checks that the view model's notification actions reach the database and come back through its
 * flows. The start-up samples are replaced by three records inserted out of timestamp order. The
 * list must come back newest first, and the unread count goes from 3 to 2 to 0 as one and then all
 * are marked read, before a deletion and clear-all.
 */
package com.example

import com.example.data.model.AppNotification
import com.example.ui.YognikshalaViewModel
import kotlinx.coroutines.runBlocking
import org.junit.Test

class NotificationRepositoryTest : AppTest() {

    @Test
    fun viewModelMutationsReachTheStoredNotifications() {
        // Waiting for the samples first keeps them from landing after clearAll.
        awaitUntil { storedNotifications().size == 2 } // the samples of the app's start
        runBlocking {
            app.repository.clearAll()
            for ((title, timestamp) in listOf("oldest" to 1_000L, "newest" to 3_000L, "middle" to 2_000L)) {
                app.repository.insert(AppNotification(title = title, message = "m", targetUrl = "u", category = "c", timestamp = timestamp))
            }
        }
        // Ids are assigned by the database, so they are looked up by title.
        val ids = storedNotifications().associate { it.title to it.id }
        val viewModel = YognikshalaViewModel(app.repository, app.logoManager)
        awaitValue(viewModel.notifications) { list -> list.map { it.title } == listOf("newest", "middle", "oldest") }
        awaitValue(viewModel.unreadCount) { it == 3 }

        viewModel.markAsRead(ids.getValue("middle"))
        awaitValue(viewModel.unreadCount) { it == 2 }
        viewModel.markAllAsRead()
        awaitValue(viewModel.unreadCount) { it == 0 }
        viewModel.deleteNotification(ids.getValue("middle"))
        awaitValue(viewModel.notifications) { list -> list.map { it.title } == listOf("newest", "oldest") }
        viewModel.clearAllNotifications()
        awaitValue(viewModel.notifications) { it.isEmpty() }
    }
}
