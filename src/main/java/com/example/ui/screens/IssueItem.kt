/*
 * Renders one row of a lazy list of live issues as a clickable, bordered surface, looking up the
 * issue by index and handing it to IssueRowContent.
 */
package com.example.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.example.telemetry.LiveIssue
import com.example.ui.components.boxShapeMedium
import com.example.ui.theme.midnightBorder
import com.example.ui.theme.midnightSurface

internal class IssueItem(
    private val items: List<LiveIssue>,
    private val onOpenIssue: (LiveIssue) -> Unit
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // The index must lie within items, because an out-of-range index throws.
        val issue = items[index]
        val midnightSurface = midnightSurface
        val stroke = BorderStroke(1.dp, midnightBorder)
        val modifier = Modifier.fillMaxWidth()
        // The click action is remembered per handler and issue, so recompositions with the same
        // pair reuse one action instance instead of creating a new one.
        val onClick = remember(onOpenIssue, issue) { OpenIssueAction(onOpenIssue, issue) }
        Surface(
            onClick = onClick,
            modifier = modifier,
            shape = boxShapeMedium,
            color = midnightSurface,
            border = stroke,
            content = IssueRowContent(issue)
        )
    }
}
