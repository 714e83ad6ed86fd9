/*
 * Delegates stopping listeners at sign-out to the view model's stopAllListenersForSignOut.
 */
package com.example

import com.example.viewmodel.FiberOpsViewModel

internal fun stopListenersOnSignOut(viewModel: FiberOpsViewModel) {
    viewModel.stopAllListenersForSignOut()
}
