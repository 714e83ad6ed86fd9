/*
 * Adapts a subscriber-ID callback to the view model's delete operation, passing the ID unchanged.
 */
package com.example

import com.example.viewmodel.FiberOpsViewModel

private class DeleteSubscriberFunction(private val viewModel: FiberOpsViewModel) : (String) -> Unit {
    override fun invoke(subscriberId: String) {
        viewModel.deleteSubscriber(subscriberId)
    }
}
