package com.example.ui.screens

import androidx.compose.runtime.MutableState

import com.example.data.local.PhoneNetwork
import com.example.viewmodel.FiberOpsViewModel

private suspend fun restoreFromBackup(viewModel: FiberOpsViewModel, backup: PhoneNetwork, status: MutableState<String>) {
    // getOrThrow rethrows a failed restore, so the success message appears only after it worked.
    viewModel.restoreBackup(backup).getOrThrow()
    status.value = "Network restored on this phone."
}
