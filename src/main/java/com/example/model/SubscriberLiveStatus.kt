/*
 * Groups a subscriber record with its optional ONU asset, ONU reading and PPPoE session data.
 */
package com.example.model

data class SubscriberLiveStatus(
  val subscriber: SubscriberRecord,
  val onuAsset: NetworkAsset?,
  val onuReading: OnuReading?,
  val pppoeSession: PppoeSessionMetric?,
  val pppoeRouterObservedAtMs: Long?,
  val pppoeSource: ReadingSource
)
