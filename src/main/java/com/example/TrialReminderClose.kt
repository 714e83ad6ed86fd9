package com.example

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

/** The reminder card's "close" action, with the values it needs captured by name. */
internal class TrialReminderClose(
    private val prefs: SharedPreferences,
    private val day: Long,
    private val show: MutableState<Boolean>,
) : () -> Unit {
    /**
     * Uses the day captured at construction, not the day it runs.
     */
    override fun invoke() = close(prefs, day, show)
}
