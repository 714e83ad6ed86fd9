/*
 * Lists the lab simulator scenarios, each pairing a short title with a subtitle that spells out
 * which ONU, splitter, PPPoE or VPN conditions it models.
 */
package com.example.model

enum class SimulatorScenario(val title: String, val subtitle: String) {
    HEALTHY_BRANCH(
        "Healthy PON Branch",
        "All 6 ONUs nominal (-18 to -21 dBm); 5 PPPoE active, 1 ONU online w/o PPPoE"
    ),
    SINGLE_ONU_POWER_LOSS(
        "Single ONU DyingGasp",
        "ONU-N04-03 loses power (DyingGasp); branch stays healthy, no shared fault"
    ),
    /**
     * Unlike the single-ONU loss, this case drops several ONUs under one splitter at once.
     */
    SHARED_SPLITTER_CUT(
        "Shared Branch Cut (SPL-N04)",
        "4 ONUs under SPL-N04 drop with LOSi simultaneously — triggers Suspected Fault Area"
    ),
    PPPOE_AUTH_OUTAGE(
        "ONU Up / PPPoE Sessions Down",
        "Optical layer healthy (-19 dBm) while PPPoE sessions drop on CCR2004"
    ),
    VPN_LAN_LOSS(
        "VPN / LAN Unreachable",
        "Phone loses ISP management VPN — preserves last successful readings with age"
    )
}
