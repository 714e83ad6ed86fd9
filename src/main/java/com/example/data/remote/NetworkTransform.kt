package com.example.data.remote

import com.example.data.local.PhoneNetwork

/**
 * Applies a change to the network and increments its revision.
 */
internal class NetworkTransform(
    private val transform: (PhoneNetwork) -> PhoneNetwork,
) : (PhoneNetwork?) -> PhoneNetwork {
    override fun invoke(network: PhoneNetwork?): PhoneNetwork {
        val current = requireNotNull(network) { "The network is not ready." }
        // The revision comes from the input, overriding any revision the transform sets.
        return transform(current).copy(revision = current.revision + 1)
    }
}
