/*
 * Wraps reads and writes of Compose MutableState holders for a shell screen, and adds three
 * helpers with logic. reportScroll keeps a running total in a shared ScrollDragDistance and turns
 * it into bottom-bar visibility. saveSelectedMode stores the chosen mode in SharedPreferences.
 * observeAppForeground passes lifecycle start and stop events to the view model until its
 * DisposableEffect is disposed.
 */
package com.example

import android.content.SharedPreferences
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.model.NetworkAsset
import com.example.viewmodel.FiberOpsViewModel

internal fun readTab(state: MutableState<FiberTab>): FiberTab {
    return state.value
}

private fun saveSelectedMode(
    preferences: SharedPreferences,
    key: String,
    detailsOpen: MutableState<Boolean>,
    selectedMode: MutableState<String?>,
) {
    detailsOpen.value = false
    // A null selection falls back to "manual". That value is written to the preferences with
    // apply, which writes to disk in the background, and then written back into the state so both
    // hold the same mode.
    val mode = selectedMode.value ?: "manual"
    preferences.edit().putString(key, mode).apply()
    setNullableText(selectedMode, mode)
}

internal fun readNullableText(state: MutableState<String?>): String? = state.value

internal fun readIssuesOpen(state: MutableState<Boolean>): Boolean = state.value

// Accumulates scroll deltas within a clamped window; a sustained scroll hides or reveals the bottom bar.
internal fun reportScroll(
    distance: ScrollDragDistance,
    navVisible: MutableState<Boolean>,
    delta: Float,
) {
    // A zero delta returns early, so the thresholds below are not re-applied.
    if (delta == 0f) return
    // A change of direction resets the total, so the new direction is counted from zero. For
    // example, a total of 40 followed by a delta of -5 becomes -5, not 35.
    if (distance.pixels * delta < 0f) distance.pixels = 0f
    // The ±48 clamp stops a long fling from building up more than 48 px. For example, deltas of
    // -10, -10 and -10 give -30, which hides the bar.
    distance.pixels = (distance.pixels + delta).coerceIn(-48f, 48f)
    // Totals between -28 and 20 leave visibility as it is, so small jitters do not toggle the bar.
    if (distance.pixels <= -28f) setNavVisible(navVisible, false)
    if (distance.pixels >= 20f) setNavVisible(navVisible, true)
}

private fun readNavVisible(state: MutableState<Boolean>): Boolean = state.value

private fun readText(state: MutableState<String>): String = state.value

internal fun setIssuesOpen(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readAsset(state: MutableState<NetworkAsset?>): NetworkAsset? = state.value

private fun readBackupRequested(state: MutableState<Boolean>): Boolean = state.value

private fun readModeDialogShown(state: MutableState<Boolean>): Boolean = state.value

internal fun setModeDialogShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setBackupRequested(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun observeAppForeground(
    owner: LifecycleOwner,
    viewModel: FiberOpsViewModel,
    scope: DisposableEffectScope,
): DisposableEffectResult {
    // Only ON_START and ON_STOP change the foreground flag; all other events are ignored.
    val observer = LifecycleEventObserver { _, event ->
        when (event) {
            Lifecycle.Event.ON_START -> viewModel.setForegroundActive(true)
            Lifecycle.Event.ON_STOP -> viewModel.setForegroundActive(false)
            else -> Unit
        }
    }
    owner.lifecycle.addObserver(observer)
    // Removing the observer on dispose keeps the observer from outliving the effect that
    // registered it.
    return scope.onDispose { owner.lifecycle.removeObserver(observer) }
}

private fun setNavVisible(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setCoreSetupShown(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readLong(state: MutableState<Long?>): Long? = state.value

private fun readCoreSetupShown(state: MutableState<Boolean>): Boolean = state.value
