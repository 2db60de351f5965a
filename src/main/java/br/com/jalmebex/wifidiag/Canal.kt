/*
 * Maps a Wi-Fi frequency in MHz to a channel number and a band label; null or out-of-range input
 * gives null.
 */
package br.com.jalmebex.wifidiag

/** Derivação canal/faixa a partir da frequência. */
object Canal {

    fun de(freq: Int?): Int? = when {
        freq == null || freq <= 0 -> null
        freq == 2484 -> 14
        freq in 2412..2472 -> (freq - 2407) / 5
        // Example: 5180 → (5180 − 5000) / 5 = 36.
        freq in 5160..5885 -> (freq - 5000) / 5
        freq in 5955..7115 -> (freq - 5950) / 5
        else -> null
    }

    fun faixa(freq: Int?): String? = when {
        freq == null -> null
        freq in 2400..2500 -> "2,4 GHz"
        freq in 4900..5900 -> "5 GHz"
        freq in 5925..7125 -> "6 GHz"
        else -> null
    }
}
