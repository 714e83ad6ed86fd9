/*
 * Provides one settings row layout, with a title, a muted subtitle and an optional trailing slot,
 * plus four cards that each wrap a single such row in an outlined card. The cards pass fixed text,
 * no trailing content and no click handling, so they only display.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** One settings row: a title, a line under it and an optional trailing slot. */
@Composable
internal fun SystemSettingRow(
    title: String,
    subtitle: String,
    trailing: @Composable () -> Unit = {},
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the text column all the width the trailing slot leaves free, which keeps
        // the trailing content at its natural size at the end of the row.
        Column(Modifier.weight(1f)) {
            Text(title, style = MaterialTheme.typography.titleSmall)
            Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
        // The default is an empty lambda, so a row without trailing content draws nothing here.
        trailing()
    }
}

/**
 * This card and the three below differ only in their title and subtitle text.
 */
@Composable
internal fun ReportBugCard() {
    OutlinedCard(Modifier.fillMaxWidth()) {
        SystemSettingRow(title = "Report a bug", subtitle = "Tell us what went wrong and what you expected to happen.")
    }
}

@Composable
internal fun AddDeviceHelpCard() {
    OutlinedCard(Modifier.fillMaxWidth()) {
        SystemSettingRow(title = "Adding a device", subtitle = "Add routers, switches and OLTs from the network designer, then save their logins.")
    }
}

@Composable
internal fun SurveyLendingCard() {
    OutlinedCard(Modifier.fillMaxWidth()) {
        SystemSettingRow(title = "Survey lending", subtitle = "Lend a hand: tell us how you use the app in a short survey.")
    }
}

@Composable
internal fun DataSharingCard() {
    OutlinedCard(Modifier.fillMaxWidth()) {
        SystemSettingRow(title = "Data sharing", subtitle = "What the app shares, and with whom, is set out in the privacy policy.")
    }
}
