package br.com.jalmebex.wifidiag

/**
 * Per-bin totals of the report timeline: RSSI sum and count, a count per BSSID, associated and
 * all measurements.
 * Mutable accumulator; every Bin gets its own bs map from the default.
 */
data class Bin(
    var soma: Int = 0, var n: Int = 0,
    val bs: HashMap<String, Int> = HashMap(4),
    var assoc: Int = 0, var total: Int = 0
)
