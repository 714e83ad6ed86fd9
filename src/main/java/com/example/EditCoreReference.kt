/*
 * Hands out the view model's suspending editCore as a bound function value, passing its Result
 * through.
 */
package com.example

import com.example.model.CoreTerminationEdit
import com.example.viewmodel.FiberOpsViewModel

internal fun FiberOpsViewModel.EditCoreReference():
    suspend (CoreTerminationEdit) -> Result<Unit> = this::editCore
