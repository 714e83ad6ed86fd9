/*
 * Returns deleteAsset bound to this view model as a plain String-to-Unit callback.
 */
package com.example

import com.example.viewmodel.FiberOpsViewModel

internal fun FiberOpsViewModel.DeleteAssetReference():
    (String) -> Unit = this::deleteAsset
