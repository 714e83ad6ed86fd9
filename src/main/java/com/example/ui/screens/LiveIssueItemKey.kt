/*
 * Resolves a lazy list index to the key of the live issue there.
 */
package com.example.ui.screens

import com.example.telemetry.LiveIssue

internal class LiveIssueItemKey(
    private val key: (Any) -> Any,
    private val items: List<LiveIssue>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
