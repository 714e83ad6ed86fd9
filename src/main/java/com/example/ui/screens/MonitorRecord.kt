/*
 * Wraps either a network asset or a subscriber record so both kinds can share one monitor list.
 */
package com.example.ui.screens

import com.example.model.NetworkAsset
import com.example.model.SubscriberRecord

sealed interface MonitorRecord {
    data class Device(val asset: NetworkAsset) : MonitorRecord

    data class Subscriber(val subscriber: SubscriberRecord) : MonitorRecord
}
