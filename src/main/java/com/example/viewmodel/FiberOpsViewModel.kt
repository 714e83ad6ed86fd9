package com.example.viewmodel

import com.example.data.remote.SampleTopologySeeder

/** IDs of the assets in the seeded sample topology. */
private val DEMO_ASSET_IDS: Set<String> by lazy {
    // Built once, on first access, then reused for every lookup.
    SampleTopologySeeder.buildSampleTopology("demo", emptyList()).assets.map { it.id }.toSet()
}
