package com.example.domain

import com.example.model.NetworkAsset

/** OLT and PON port that serve an asset. */
data class ServingPon(val olt: NetworkAsset, val port: String)
