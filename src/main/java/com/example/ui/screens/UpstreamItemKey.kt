package com.example.ui.screens

import com.example.model.SubscriberLiveStatus

/** Maps an item index to the key of the subscriber at that index. */
internal class UpstreamItemKey(
    private val key: (SubscriberLiveStatus) -> Any,
    private val items: List<SubscriberLiveStatus>,
) : (Int) -> Any {
    /**
     * The index must be within items. The key is whatever the key function gives for that
     * subscriber.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
