/*
 * Cable media for a link; GuidedPort.canLink decides which port kinds each medium accepts.
 */
package com.example.domain

enum class GuidedMedium(val label: String) {
    COPPER("Copper Ethernet"),
    OPTICAL("Fiber"),
    DAC("Direct attach cable")
}
