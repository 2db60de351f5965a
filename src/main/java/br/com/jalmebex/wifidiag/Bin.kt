package br.com.jalmebex.wifidiag

/**
 * Mutable accumulator; every Bin gets its own bs map from the default.
 */
data class Bin(
    var soma: Int = 0, var n: Int = 0,
    val bs: HashMap<String, Int> = HashMap(),
    var assoc: Int = 0, var total: Int = 0
)
