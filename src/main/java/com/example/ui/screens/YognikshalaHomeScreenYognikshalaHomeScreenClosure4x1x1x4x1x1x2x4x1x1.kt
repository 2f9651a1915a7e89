package com.example.ui.screens

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope

internal class YognikshalaHomeScreenYognikshalaHomeScreenClosure4x1x1x4x1x1x2x4x1x1(
    private val snackbarHostState: SnackbarHostState,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        snackbarHostState.showSnackbar("Retreat notification sent!")
    }
}
