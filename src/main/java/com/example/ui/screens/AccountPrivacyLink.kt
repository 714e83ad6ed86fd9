/*
 * Renders a button that opens a URL through the platform URI handler, or shows a short toast if
 * the handler rejects the URI. A blank URL draws nothing. The click lambda is remembered per
 * handler, URL and context. The outlined flag picks a compact outlined button with a two-line
 * label, or a plain text button.
 */
package com.example.ui.screens

import android.widget.Toast
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.example.R

@Composable
internal fun AccountPrivacyLink(
    textRes: Int,
    url: String,
    modifier: Modifier = Modifier,
    outlined: Boolean = false
) {
    // The early return emits no composable, so a blank URL leaves no empty button.
    if (url.isBlank()) return
    val uriHandler = LocalUriHandler.current
    val context = LocalContext.current
    // The keys rebuild the lambda only when the handler, URL or context change, not on every
    // recomposition.
    val onClick = remember(uriHandler, url, context) {
        {
            try {
                uriHandler.openUri(url)
            } catch (_: IllegalArgumentException) {
                Toast.makeText(context, R.string.privacy_page_unavailable, Toast.LENGTH_SHORT).show()
            }
        }
    }
    if (outlined) {
        // The 36dp minimum height and tight padding keep this variant small.
        OutlinedButton(
            onClick = onClick,
            modifier = modifier.heightIn(min = 36.dp),
            contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
        ) {
            Text(
                text = stringResource(textRes),
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
                maxLines = 2
            )
        }
    } else {
        TextButton(onClick = onClick, modifier = modifier) {
            Text(stringResource(textRes))
        }
    }
}
