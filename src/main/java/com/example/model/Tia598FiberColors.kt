/*
 * Maps fiber core numbers onto a repeating twelve-color palette of names and color values, letting
 * a recorded color name override.
 */
package com.example.model

object Tia598FiberColors {
    val colors: List<Pair<String, Long>> = listOf(
        "Blue" to 0xFF2563EB,
        "Orange" to 0xFFF97316,
        "Green" to 0xFF16A34A,
        "Brown" to 0xFF92400E,
        "Slate" to 0xFF64748B,
        "White" to 0xFFE2E8F0,
        "Red" to 0xFFDC2626,
        "Black" to 0xFF1E293B,
        "Yellow" to 0xFFEAB308,
        "Violet" to 0xFF7C3AED,
        "Rose" to 0xFFEC4899,
        "Aqua" to 0xFF06B6D4,
    )

    fun colorNameForCore(coreNumber: Int): String {
        if (coreNumber <= 0) return "Patch"
        // Cores wrap every twelve colors: core 13 maps back to Blue, core 14 to Orange.
        return colors[(coreNumber - 1) % colors.size].first
    }

    fun colorHexForCore(coreNumber: Int, recordedColor: String? = null): Long {
        // A recorded name matching a palette entry case-insensitively wins; blank or unknown names
        // fall back to the core number.
        recordedColor?.trim()?.takeIf { it.isNotEmpty() }?.let { selectedColor ->
            colors.firstOrNull { it.first.equals(selectedColor, ignoreCase = true) }?.let { return it.second }
        }
        if (coreNumber <= 0) return 0xFF06B6D4
        return colors[(coreNumber - 1) % colors.size].second
    }
}
