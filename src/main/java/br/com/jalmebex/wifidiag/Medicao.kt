package br.com.jalmebex.wifidiag

/**
 * Uma medição de estado Wi-Fi (RSSI, frequência, velocidade de link).
 */
data class Medicao(
    val utcMs: Long,
    val associado: Boolean,
    val ssid: String?,
    val bssid: String?,
    val bssidMotivo: String?,
    val rssi: Int?,
    val freqMhz: Int?,
    val canal: Int?,
    val padrao: String?,
    val linkMbps: Int?,
    val rxMbps: Int?,
    val txMbps: Int?,
    val ipLocal: String?,
    val redePadrao: String?,
    val validada: Boolean?,     // rede Wi-Fi validada; null = desconhecida
    val local: String?,         // rótulo do lugar
)
