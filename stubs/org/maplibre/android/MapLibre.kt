/*
 * Stand-in for MapLibre's org.maplibre.android.MapLibre (the renderer's entry point). The real one
 * loads an Android native library that cannot load on this host; this one only keeps the
 * application context so that MapView can be built. Only the member StreetBasemap calls.
 */
package org.maplibre.android

import android.content.Context

class MapLibre private constructor(val context: Context) {
    companion object {
        @Volatile private var instance: MapLibre? = null

        @JvmStatic
        fun getInstance(context: Context): MapLibre =
            instance ?: synchronized(this) { instance ?: MapLibre(context.applicationContext).also { instance = it } }
    }
}
