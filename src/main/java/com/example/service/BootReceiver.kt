/*
 * Listens for boot, quick-boot power-on, app-update and device-unlock broadcasts and, for each,
 * starts the portal-checking background service through its version-aware start helper.
 */
package com.example.service

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        Log.d("BootReceiver", "Received boot or state change action: $action")
        
        // Any other action is ignored.
        when (action) {
            Intent.ACTION_BOOT_COMPLETED,
            "android.intent.action.QUICKBOOT_POWERON",
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_USER_PRESENT -> {
                YognikshalaBackgroundService.startService(context)
            }
        }
    }
}
