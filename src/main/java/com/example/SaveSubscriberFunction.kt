/*
 * Adapts a subscriber record callback to the view model's save operation; the record is passed on
 * unchanged.
 */
package com.example

import com.example.model.SubscriberRecord
import com.example.viewmodel.FiberOpsViewModel

private class SaveSubscriberFunction(
    private val viewModel: FiberOpsViewModel,
) : (SubscriberRecord) -> Unit {
    override fun invoke(record: SubscriberRecord) {
        viewModel.saveSubscriber(record)
    }
}
