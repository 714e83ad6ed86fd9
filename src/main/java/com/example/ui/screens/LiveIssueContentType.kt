/*
 * Resolves a lazy list index to the content type of the live issue there.
 */
package com.example.ui.screens

import com.example.telemetry.LiveIssue

internal class LiveIssueContentType(
    private val contentType: (Any) -> Any,
    private val items: List<LiveIssue>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = contentType(items[index])
}
