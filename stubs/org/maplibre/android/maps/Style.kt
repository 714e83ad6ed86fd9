/*
 * Stand-in for MapLibre's org.maplibre.android.maps.Style: only the builder that names the style's
 * address, which StreetBasemap passes to MapLibreMap.setStyle.
 */
package org.maplibre.android.maps

class Style private constructor() {
    class Builder {
        var uri: String? = null
            private set

        fun fromUri(uri: String): Builder = apply { this.uri = uri }
    }
}
