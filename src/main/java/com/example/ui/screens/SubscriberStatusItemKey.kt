/*
 * Turns a per-item key lambda into an index lookup over subscriber statuses.
 */
package com.example.ui.screens

import com.example.model.SubscriberLiveStatus

internal class SubscriberStatusItemKey(
    private val key: (Any) -> Any,
    private val items: List<SubscriberLiveStatus>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
