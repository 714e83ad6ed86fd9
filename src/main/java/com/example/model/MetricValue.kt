package com.example.model

/**
 * Metric that is either available with a value or explicitly `Unavailable`.
 * [displayOrUnavailable] renders "Unavailable" for the latter.
 */
sealed class MetricValue<out T> {
    data class Available<T>(val value: T) : MetricValue<T>()
    data class Unavailable(val reason: String = "Unavailable on this firmware") : MetricValue<Nothing>()

    /**
     * Unavailable always yields "Unavailable", ignoring reason; formatter runs only for Available.
     */
    fun displayOrUnavailable(formatter: (T) -> String = { it.toString() }): String = when (this) {
        is Available -> formatter(value)
        is Unavailable -> "Unavailable"
    }
}
