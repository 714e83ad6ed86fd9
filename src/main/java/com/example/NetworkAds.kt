/*
 * Ad holder whose eligibility starts false and can only be set inside the class; the other members
 * return fixed values.
 */
package com.example

import androidx.activity.ComponentActivity

class NetworkAds(@Suppress("UNUSED_PARAMETER") activity: ComponentActivity, @Suppress("UNUSED_PARAMETER") upgrade: ProUpgrade) {
    var eligible: Boolean = false
        private set
    fun discard() = Unit
    fun guidedSetupCompleted(): Boolean = false
}
