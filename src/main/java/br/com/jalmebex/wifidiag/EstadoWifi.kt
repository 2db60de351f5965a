/*
 * Snapshot of the Wi-Fi link at time utcMs; every field except utcMs and associado is nullable.
 */
package br.com.jalmebex.wifidiag

data class EstadoWifi(
    val utcMs: Long,
    val associado: Boolean,
    val ssid: String?,
    val bssid: String?,
    val bssidMotivo: String?,
    val rssi: Int?,
    val freqMhz: Int?,
    val padrao: String?,
    val linkMbps: Int?,
    val rxMbps: Int?,
    val txMbps: Int?,
    val ipLocal: String?,
)
