package com.example.ui.screens

import com.example.model.SubscriberLiveStatus

/** Maps an item index to the content type of the subscriber at that index. */
internal class UpstreamContentType(
    private val contentType: (SubscriberLiveStatus) -> Any?,
    private val items: List<SubscriberLiveStatus>,
) : (Int) -> Any? {
    /**
     * The index must be within items. A null result from contentType is passed through unchanged.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
