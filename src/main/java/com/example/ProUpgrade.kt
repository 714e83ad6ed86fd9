package com.example

import android.app.Activity

// Free version: every pro feature is available without limit.
class ProUpgrade(activity: Activity) {
    val owned = true
    /**
     * True from construction, so no ownership check is ever pending.
     */
    val ownershipChecked = true
    fun refresh() {}
    fun close() {}
    fun buy() {}
}
