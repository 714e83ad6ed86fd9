/*
 * Shows any pending toast in the snackbar host, then clears it from the view model.
 */
package com.example

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel

internal suspend fun ToastEffect(
    uiState: State<FiberOpsUiState>,
    snackbarHostState: SnackbarHostState,
    viewModel: FiberOpsViewModel
) {
    uiState.value.toastMessage?.let {
        snackbarHostState.showSnackbar(it)
        // Reached only after showSnackbar returns; if the coroutine is cancelled first, the toast
        // stays set.
        viewModel.clearToast()
    }
}
