package com.example

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.example.ui.theme.inkMuted
import com.example.ui.theme.inkPrimary
import com.example.ui.theme.midnightSurface
import com.example.viewmodel.FiberOpsUiState

/**
 * The shell's top bar: the network's name and the app version, or, in the focus view, a back button
 * ([onShowAllBack]) with the focused item's name.
 */
@Composable
internal fun TopBar(
    uiState: FiberOpsUiState,
    onShowAllBack: () -> Unit,
    appVersion: String,
    isFocusView: Boolean,
    focusAssetName: String
) {
    Surface(color = midnightSurface, modifier = Modifier.fillMaxWidth().testTag("top_bar")) {
        Row(
            modifier = Modifier.statusBarsPadding().fillMaxWidth().height(56.dp).padding(horizontal = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            if (isFocusView) {
                IconButton(onClick = onShowAllBack) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back", tint = inkPrimary)
                }
                Text(focusAssetName, color = inkPrimary, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            } else {
                Column(modifier = Modifier.padding(horizontal = 8.dp)) {
                    Text(
                        uiState.workspace?.name?.takeIf { it.isNotBlank() } ?: networkManagerName(),
                        color = inkPrimary,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis
                    )
                    Text("${networkManagerName()} · $appVersion", color = inkMuted, style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
