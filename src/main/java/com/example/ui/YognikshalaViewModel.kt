/*
 * Holds the UI state for a web-portal screen and its notification centre. Stored notifications and
 * the unread count come from the repository and are turned into StateFlows. The web page, loading
 * state, sheet visibility, reminder switches, permission and toast text are kept in private
 * MutableStateFlows, and only read-only views of them are exposed. Database changes run as
 * coroutines in viewModelScope. Sending notifications and scheduling reminders go to
 * NotificationHelper, using the Context the caller passes in. Factory builds the ViewModel from a
 * repository and a logo manager.
 */
package com.example.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.example.data.LogoManager
import com.example.data.repository.NotificationRepository
import com.example.notifications.NotificationHelper
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class YognikshalaViewModel(
    private val repository: NotificationRepository,
    private val logoManager: LogoManager
) : ViewModel() {

    // Expose Database Notifications
    val notifications = repository.allNotifications.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = emptyList()
    )

    /**
     * WhileSubscribed(5000) keeps the upstream collection alive for 5 seconds after the last
     * collector leaves, so a short gap does not restart the query. The value stays 0 until the
     * repository first emits.
     */
    val unreadCount = repository.unreadCount.stateIn(
        scope = viewModelScope,
        started = SharingStarted.WhileSubscribed(5000),
        initialValue = 0
    )

    // Expose Logo Manager flows
    val websiteLogoUrl = logoManager.logoUrl
    /**
     * The logo manager's flows are passed through unchanged, with no stateIn, so their start and
     * sharing behaviour is whatever LogoManager defines.
     */
    val cachedLogoBitmap = logoManager.cachedLogoBitmap

    // Current Web Navigation State
    private val _currentWebUrl = MutableStateFlow("https://yogastudio.example/student_login.php")
    /**
     * Starts at the login page until loadUrl replaces it.
     */
    val currentWebUrl = _currentWebUrl.asStateFlow()

    private val _webPageTitle = MutableStateFlow("Yoga Studio Student Portal")
    val webPageTitle = _webPageTitle.asStateFlow()

    private val _isLoading = MutableStateFlow(true)
    /**
     * Starts as true, so the UI shows loading before the first page callback reports anything.
     */
    val isLoading = _isLoading.asStateFlow()

    private val _loadingProgress = MutableStateFlow(0)
    val loadingProgress = _loadingProgress.asStateFlow()

    // Notification Center Bottom Sheet State
    private val _showNotificationsSheet = MutableStateFlow(false)
    val showNotificationsSheet = _showNotificationsSheet.asStateFlow()

    // Reminder Settings
    private val _morningReminderEnabled = MutableStateFlow(true)
    /**
     * Both reminder flags start as true, but construction schedules nothing; only the toggle
     * methods schedule or cancel alarms.
     */
    val morningReminderEnabled = _morningReminderEnabled.asStateFlow()

    private val _eveningReminderEnabled = MutableStateFlow(true)
    val eveningReminderEnabled = _eveningReminderEnabled.asStateFlow()

    private val _hasNotificationPermission = MutableStateFlow(true)
    /**
     * Assumed granted until setNotificationPermission reports the real result.
     */
    val hasNotificationPermission = _hasNotificationPermission.asStateFlow()

    // Text of the last received web notification, shown as a toast
    private val _lastNotificationToast = MutableStateFlow<String?>(null)
    val lastNotificationToast = _lastNotificationToast.asStateFlow()

    /**
     * A MutableStateFlow does not emit a value equal to the current one, so loading the same URL
     * again produces no new emission.
     */
    fun loadUrl(url: String) {
        _currentWebUrl.value = url
    }

    /**
     * Blank titles are ignored, so a page reporting "" or "   " keeps the previous title.
     */
    fun setPageTitle(title: String) {
        if (title.isNotBlank()) {
            _webPageTitle.value = title
        }
    }

    /**
     * Progress defaults to 0, so setLoadingState(false) also resets progress to 0.
     */
    fun setLoadingState(loading: Boolean, progress: Int = 0) {
        _isLoading.value = loading
        _loadingProgress.value = progress
    }

    fun setNotificationsSheetVisible(visible: Boolean) {
        _showNotificationsSheet.value = visible
    }

    fun setNotificationPermission(granted: Boolean) {
        _hasNotificationPermission.value = granted
    }

    // Called when a web notification is received
    fun onWebNotificationReceived(title: String, message: String, url: String) {
        // Title "Class" and message "Starts soon" give the text "Class: Starts soon". It stays set
        // until clearNotificationToast runs.
        _lastNotificationToast.value = "$title: $message"
    }

    /**
     * Null means no toast is pending, so the UI should call this after showing one.
     */
    fun clearNotificationToast() {
        _lastNotificationToast.value = null
    }

    /**
     * Passes saveToDb = true to the helper, with broadcast defaults for the URL and category.
     */
    fun sendBroadcastNotification(context: Context, title: String, message: String, targetUrl: String = "https://yogastudio.example/", category: String = "WEBSITE_BROADCAST") {
        NotificationHelper.triggerNotification(
            context = context,
            title = title,
            message = message,
            targetUrl = targetUrl,
            category = category,
            saveToDb = true
        )
    }

    /**
     * Differs from sendBroadcastNotification only in its default category, "GENERAL".
     */
    fun sendNotification(context: Context, title: String, message: String, targetUrl: String = "https://yogastudio.example/", category: String = "GENERAL") {
        sendBroadcastNotification(context, title, message, targetUrl, category)
    }

    // Database Mutations
    fun markAsRead(id: Long) {
        // Nothing is returned here; the change reaches the UI when the repository's flows emit
        // again.
        viewModelScope.launch {
            repository.markAsRead(id)
        }
    }

    fun markAllAsRead() {
        viewModelScope.launch {
            repository.markAllAsRead()
        }
    }

    fun deleteNotification(id: Long) {
        viewModelScope.launch {
            repository.deleteById(id)
        }
    }

    fun clearAllNotifications() {
        viewModelScope.launch {
            repository.clearAll()
        }
    }

    // Reminder Schedulers
    fun toggleMorningReminder(context: Context, enabled: Boolean) {
        // The flag is set before the alarm is scheduled or cancelled. Alarm id 101 links the two
        // branches, so both must use the same id.
        _morningReminderEnabled.value = enabled
        if (enabled) {
            // 6:30 AM
            NotificationHelper.scheduleDailyReminder(
                context = context,
                alarmId = 101,
                hour = 6,
                minute = 30,
                title = "Morning Asana & Pranayama Flow",
                message = "Begin your morning with vitality and mindful breath on yogastudio.example.",
                targetUrl = "https://yogastudio.example/",
                category = "DAILY_PRACTICE"
            )
        } else {
            NotificationHelper.cancelReminder(context, 101)
        }
    }

    /**
     * Uses id 102, which differs from the morning id 101, so cancelling one reminder leaves the
     * other in place.
     */
    fun toggleEveningReminder(context: Context, enabled: Boolean) {
        _eveningReminderEnabled.value = enabled
        if (enabled) {
            // 7:00 PM (19:00)
            NotificationHelper.scheduleDailyReminder(
                context = context,
                alarmId = 102,
                hour = 19,
                minute = 0,
                title = "Evening Dhyana & Meditation",
                message = "Unwind your day with 15 minutes of guided meditation and inner calm on yogastudio.example.",
                targetUrl = "https://yogastudio.example/",
                category = "MEDITATION"
            )
        } else {
            NotificationHelper.cancelReminder(context, 102)
        }
    }

    class Factory(
        private val repository: NotificationRepository,
        private val logoManager: LogoManager
    ) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            // isAssignableFrom is true for this class or any of its supertypes; any other
            // requested class throws.
            if (modelClass.isAssignableFrom(YognikshalaViewModel::class.java)) {
                return YognikshalaViewModel(repository, logoManager) as T
            }
            throw IllegalArgumentException("Unknown ViewModel class")
        }
    }
}
