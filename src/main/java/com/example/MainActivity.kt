/*
 * Hosts the single Compose screen and keeps the background service running. It starts the service
 * on creation, on every resume and from the notification permission check. It also asks to be
 * exempted from battery optimization and passes launch and new intents to the view model. The view
 * model is built from the application's repository and logo manager, so the app's Application
 * class must be YognikshalaApp. Intents can mark a notification read and load an http or https
 * URL, while the screen overlays the notification sheet whenever the view model's sheet flag is
 * true.
 */
package com.example

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.service.YognikshalaBackgroundService
import com.example.ui.YognikshalaViewModel
import com.example.ui.components.NotificationBottomSheet
import com.example.ui.components.YognikshalaFullScreenView
import com.example.ui.theme.MyApplicationTheme

class MainActivity : ComponentActivity() {

    /**
     * The cast throws ClassCastException if the manifest names another Application class; this
     * lambda runs only on the first access of viewModel.
     */
    private val viewModel: YognikshalaViewModel by viewModels {
        val app = application as YognikshalaApp
        YognikshalaViewModel.Factory(app.repository, app.logoManager)
    }

    /**
     * Registered as a property initializer so registration happens before the activity reaches
     * STARTED, which the Activity Result API requires.
     */
    private val requestNotificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        viewModel.setNotificationPermission(isGranted)
        if (isGranted) {
            // Permission granted, start the background service
            YognikshalaBackgroundService.startService(this)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()

        // Request runtime POST_NOTIFICATIONS permission (for Android 13+)
        checkAndRequestNotificationPermission()

        // Start background service
        YognikshalaBackgroundService.startService(this)

        // Ask the system to exempt the app from battery optimization
        requestBatteryOptimizationExemption()

        // Handle notification extras / deep links from the launch intent
        handleIncomingIntent(intent)

        setContent {
            MyApplicationTheme {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    // Collected with lifecycle awareness, so collection pauses while the activity
                    // is below STARTED and the last value is kept.
                    val showSheet by viewModel.showNotificationsSheet.collectAsStateWithLifecycle()

                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
                        YognikshalaFullScreenView(
                            viewModel = viewModel,
                            modifier = Modifier.fillMaxSize()
                        )

                        // The sheet stays in composition only while the flag is true; onClose
                        // clears the flag, which removes it on the next recomposition.
                        if (showSheet) {
                            NotificationBottomSheet(
                                viewModel = viewModel,
                                onNavigateToUrl = { targetUrl ->
                                    viewModel.loadUrl(targetUrl)
                                },
                                onClose = {
                                    viewModel.setNotificationsSheetVisible(false)
                                }
                            )
                        }
                    }
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Make sure the background service is running whenever the app is resumed
        YognikshalaBackgroundService.startService(this)
    }

    private fun checkAndRequestNotificationPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // The constant is matched against the checkSelfPermission result, so the first branch
            // runs only when the permission is already granted; otherwise the launcher callback
            // decides.
            when (PackageManager.PERMISSION_GRANTED) {
                ContextCompat.checkSelfPermission(
                    this,
                    Manifest.permission.POST_NOTIFICATIONS
                ) -> {
                    viewModel.setNotificationPermission(true)
                    YognikshalaBackgroundService.startService(this)
                }
                else -> {
                    // Request permission
                    requestNotificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
                }
            }
        } else {
            // Android < 13 needs no runtime request
            YognikshalaBackgroundService.startService(this)
        }
    }

    /**
     * The system dialog is requested on every onCreate until the app is exempt; any exception,
     * such as no activity handling the settings action, is dropped so startup continues.
     */
    private fun requestBatteryOptimizationExemption() {
        try {
            val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager
            if (pm != null && !pm.isIgnoringBatteryOptimizations(packageName)) {
                val intent = Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS).apply {
                    data = Uri.parse("package:$packageName")
                }
                startActivity(intent)
            }
        } catch (e: Exception) {
            // Ignored
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the stored intent keeps later getIntent() calls consistent with what was just
        // handled.
        setIntent(intent)
        handleIncomingIntent(intent)
    }

    private fun handleIncomingIntent(intent: Intent?) {
        if (intent == null) return

        // 1. Mark notification item as read if applicable
        val notificationId = intent.getLongExtra("extra_notification_id", -1L)
        if (notificationId != -1L) {
            viewModel.markAsRead(notificationId)
        }

        // 2. Extract a target URL from the extras, trying several keys
        val url = intent.getStringExtra("extra_target_url")
            ?: intent.getStringExtra("actionUrl")
            ?: intent.getStringExtra("targetUrl")
            ?: intent.getStringExtra("url")

        // Fall back to an http(s) data Uri
        val dataUri = intent.data
        
        if (!url.isNullOrBlank() && isWebUrl(Uri.parse(url))) {
            viewModel.loadUrl(url)
        } else if (dataUri != null && isWebUrl(dataUri)) {
            viewModel.loadUrl(dataUri.toString())
        }
    }

    private fun isWebUrl(uri: Uri): Boolean {
        val scheme = uri.scheme?.lowercase() ?: return false
        return scheme == "http" || scheme == "https"
    }
}
