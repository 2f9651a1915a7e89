/*
 * Confirms with a fixed snackbar message that a retreat notification was sent. Invoking it
 * suspends until the snackbar is dismissed or times out.
 */
package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class RetreatAnnouncedSnackbar(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Retreat notification sent!")
    }
}
