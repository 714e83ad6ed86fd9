package com.example.model

/** Which direction a trace follows through the network. */
enum class TraceDirection { UPSTREAM_TO_OLT, DOWNSTREAM_TO_SUBSCRIBERS }
