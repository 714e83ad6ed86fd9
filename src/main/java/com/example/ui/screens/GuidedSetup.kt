/*
 * Shared pieces of the guided designer: a section heading row, a generic dropdown pick, the
 * message shown for a failed save, and the dialog that asks whether the network is drawn by guided
 * setup or by hand. GuidedChoice holds only whether its menu is open; the chosen value is owned by
 * the caller and comes back through onSelected. The mode dialog keeps its own pick and reports it
 * only on Continue.
 */
package com.example.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp

/** A section heading of the guided designer: an icon and a title. */
@Composable
internal fun GuidedHeading(icon: ImageVector, title: String) {
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The icon is decorative, since the title text beside it carries the meaning.
        Icon(icon, contentDescription = null, tint = MaterialTheme.colorScheme.primary)
        Text(title, style = MaterialTheme.typography.titleMedium)
    }
}

/** A labelled pick of one of [options]; the button shows the current choice. */
@Composable
internal fun <T> GuidedChoice(
    label: String,
    selected: T?,
    options: List<T>,
    title: (T) -> String,
    onSelected: (T) -> Unit,
) {
    // Each GuidedChoice remembers only whether its own menu is open.
    var open by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth()) {
        Text(label, style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Box {
            // An empty options list disables the button, so a menu with no items can never open.
            OutlinedButton(onClick = { open = true }, enabled = options.isNotEmpty(), modifier = Modifier.fillMaxWidth()) {
                // A null selection shows "Choose".
                Text(selected?.let(title) ?: "Choose")
            }
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { option ->
                    DropdownMenuItem(text = { Text(title(option)) }, onClick = { open = false; onSelected(option) })
                }
            }
        }
    }
}

/** The message shown when a guided step could not be saved. */
internal fun guidedSaveError(error: Throwable): String? =
    error.message ?: "The network could not be saved. Try again."

/**
 * Asks how this workspace's network is designed: "guided" (step-by-step setup) or "free" (manual
 * drawing).
 */
@Composable
fun DesignerModeDialog(onDismiss: () -> Unit, onChoose: (String) -> Unit) {
    // Starts on "guided"; onChoose receives exactly "guided" or "free".
    var mode by remember { mutableStateOf("guided") }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("How do you want to design your network?") },
        text = {
            Column {
                listOf("guided" to "Guided Setup", "free" to "Manual Drawing").forEach { (value, text) ->
                    Row(
                        Modifier.fillMaxWidth().selectable(selected = mode == value, onClick = { mode = value }).testTag("design_mode_$value"),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        RadioButton(selected = mode == value, onClick = { mode = value })
                        Text(text)
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = { onChoose(mode) }, content = continueButton) },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelTextButton) },
    )
}
