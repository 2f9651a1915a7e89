/*
 * Shows a snackbar saying whether the evening reminder was turned on or off, based on enabled.
 * Invoking it suspends until the snackbar is dismissed or times out.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class EveningReminderSnackbar(
    private val snackbarHostState: SnackbarHostState,
    private val enabled: Boolean,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val message = if (enabled) "Evening 7:00 PM meditation reminder enabled" else "Evening reminder cancelled"
        snackbarHostState.showSnackbar(message)
    }
}
