/*
 * Draws one navigation rail item for each FiberTab entry and adds small helpers around Compose
 * state and sign-out. The rail reads and writes two MutableState holders passed in by the caller,
 * so the caller owns the selection and the selected issue. signOutFromMenu passes signOutUser a
 * callback that resets the view model's auth error and login state. The other functions only read
 * or assign a State's value, one for each value type.
 */
package com.example

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationRailItem
import androidx.compose.material3.NavigationRailItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.credentials.CredentialManager
import com.example.auth.signOutUser
import com.example.model.NetworkAsset
import com.example.telemetry.LiveIssue
import com.example.ui.theme.electricBlueContainer
import com.example.ui.theme.electricBlueLight
import com.example.ui.theme.inkMuted
import com.example.viewmodel.FiberOpsUiState
import com.example.viewmodel.FiberOpsViewModel
import com.google.firebase.auth.FirebaseUser

// One rail item per tab; picking a tab also clears the selected issue id.
@Composable
internal fun ColumnScope.NavRailItems(
    selectedIssueId: MutableState<String?>,
    selectedTab: MutableState<FiberTab>,
    isDarkMode: Boolean
) {
    // Rail order follows the enum's declaration order. Because selectedTab always holds some
    // FiberTab, exactly one item is marked selected on each pass.
    FiberTab.entries.forEach { tab ->
        val selected = selectedTab.value == tab
        // Both writes in onClick land in the same frame, so the new tab never recomposes with the
        // old issue id.
        NavigationRailItem(
            selected = selected,
            onClick = {
                selectedIssueId.value = null
                selectedTab.value = tab
            },
            icon = {
                Icon(
                    imageVector = tab.icon,
                    contentDescription = null,
                    tint = tab.accent(isDarkMode)
                )
            },
            label = { Text(tab.label) },
            colors = NavigationRailItemDefaults.colors(
                selectedIconColor = electricBlueLight,
                selectedTextColor = electricBlueLight,
                indicatorColor = electricBlueContainer,
                unselectedIconColor = inkMuted,
                unselectedTextColor = inkMuted
            ),
            modifier = Modifier.testTag(tab.testTag)
        )
    }
}

internal fun signOutFromMenu(
    credentialManager: CredentialManager,
    scope: kotlinx.coroutines.CoroutineScope,
    model: FiberOpsViewModel
) {
    // The lambda clears any auth error message first and then applies the logged-out state. When
    // it runs depends on signOutUser.
    signOutUser(credentialManager, scope, {
        model.setAuthUiErrorMessage(null)
        model.applyLoggedOutState()
    })
}

/**
 * Reading value during composition subscribes the caller, so a composable using these readers
 * recomposes when the state changes.
 */
private fun currentUser(authState: State<FirebaseUser?>): FirebaseUser? = authState.value

fun uiStateOf(state: State<FiberOpsUiState>): FiberOpsUiState = state.value

internal fun liveIssuesOf(provider: State<List<LiveIssue>>): List<LiveIssue> = provider.value

/**
 * Because the setters are inline, the value write happens directly in the caller. Any composable
 * reading that state then recomposes.
 */
inline fun setTab(state: MutableState<FiberTab>, value: FiberTab) { state.value = value }

/**
 * Passing null here clears the stored text.
 */
inline fun setNullableText(state: MutableState<String?>, value: String?) { state.value = value }

inline fun setLongValue(state: MutableState<Long?>, value: Long?) { state.value = value }

private inline fun setText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Passing null clears the stored asset.
 */
internal inline fun setAsset(state: MutableState<NetworkAsset?>, value: NetworkAsset?) { state.value = value }

private fun readFlag(state: State<Boolean>): Boolean = state.value
