/*
 * Narrows the live subscriber statuses to those matching a search query, reading each input's
 * current value from Compose state.
 */
package com.example.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

import com.example.model.SubscriberLiveStatus

// Matches the trimmed, lower-cased query against the subscriber and ONU identifiers.
internal suspend fun filterSubscriberStatuses(
    searchQuery: MutableState<String>,
    allSubscriberStatuses: State<List<SubscriberLiveStatus>>
): List<SubscriberLiveStatus> {
    val query = searchQuery.value.trim().lowercase()
    // A blank or whitespace-only query returns the full list unfiltered.
    return if (query.isEmpty()) {
        allSubscriberStatuses.value
    } else {
        // A status is kept if any field contains the query; a null service label, ONU or ONU field
        // counts as no match, e.g. query "ab" matches serial "XAB12".
        allSubscriberStatuses.value.filter {
            it.subscriber.customerRef.lowercase().contains(query) ||
                it.subscriber.pppoeUsername.lowercase().contains(query) ||
                it.subscriber.serviceLabel?.lowercase()?.contains(query) == true ||
                it.onuAsset?.name?.lowercase()?.contains(query) == true ||
                it.onuAsset?.serialNumber?.lowercase()?.contains(query) == true
        }
    }
}
