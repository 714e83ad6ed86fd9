/*
 * Returns loadDemoNetwork bound to this view model as a no-argument callback.
 */
package com.example

import com.example.viewmodel.FiberOpsViewModel

internal fun FiberOpsViewModel.LoadDemoNetworkReference():
    () -> Unit = this::loadDemoNetwork
