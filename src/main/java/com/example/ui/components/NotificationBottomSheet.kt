package com.example.ui.components

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import com.example.ui.YognikshalaViewModel
import com.example.ui.screens.YognikshalaHomeScreen

/** The notification centre, over the portal; opening a notification's page also closes it. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun NotificationBottomSheet(
    viewModel: YognikshalaViewModel,
    onNavigateToUrl: (String) -> Unit,
    onClose: () -> Unit
) {
    ModalBottomSheet(
        onDismissRequest = onClose,
        sheetState = rememberModalBottomSheetState(skipPartiallyExpanded = true)
    ) {
        YognikshalaHomeScreen(
            viewModel = viewModel,
            onOpenUrl = { url ->
                onNavigateToUrl(url)
                onClose()
            }
        )
    }
}
