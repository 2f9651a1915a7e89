/*
 * Shows a snackbar saying whether the morning reminder was turned on or off, based on enabled.
 * Invoking it suspends until the snackbar is dismissed or times out.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class MorningReminderSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = if (enabled) "Morning 6:30 AM practice reminder enabled" else "Morning reminder cancelled"
        snackbarHostState.showSnackbar(message)
    }
}
