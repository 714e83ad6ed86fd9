package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel

internal suspend fun ErrorBannerEffect(
    uiState: State<FiberOpsUiState>,
    snackbarHostState: SnackbarHostState,
    viewModel: FiberOpsViewModel
) {
    // If this coroutine is cancelled while the snackbar shows, dismissErrorBanner is skipped and the
    // banner stays set.
    uiState.value.errorBanner?.let {
        snackbarHostState.showSnackbar(it)
        viewModel.dismissErrorBanner()
    }
}
