package com.example.domain

import com.example.model.ConnectionMethod

/**
 * A selectable device catalogue entry: vendor, model name and its [ports],
 * with an optional [oltDriver] and [switchMethod].
 */
data class GuidedDeviceModel(
    val vendor: String,
    val name: String,
    val ports: List<GuidedPort>,
    val oltDriver: OltDriver? = null,
    val switchMethod: ConnectionMethod? = null,
) {
    /**
     * Shows only vendor and name, separated by a space; ports, driver and switch method are
     * omitted.
     */
    override fun toString(): String = "$vendor $name"
}
