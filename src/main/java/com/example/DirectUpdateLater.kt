package com.example

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState
import com.example.licence.DirectUpdate

/**
 * The update prompt's "later" action, with the values it needs captured by name.
 */
internal class DirectUpdateLater(
    private val prefs: SharedPreferences,
    private val offer: com.example.licence.DirectUpdate,
    private val update: MutableState<com.example.licence.DirectUpdate?>,
) : () -> Unit {
    /**
     * Forwards the captured prefs, offer and update state to later on every call.
     */
    override fun invoke() = later(prefs, offer, update)
}
