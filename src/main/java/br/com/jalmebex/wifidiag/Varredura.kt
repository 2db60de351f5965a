package br.com.jalmebex.wifidiag

/**
 * As built by Varredor, resultadoUtcMs = capturadoUtcMs − idadeMs, and idadeMs ≥ 0.
 */
data class Varredura(
    /** Momento (UTC) em que o app leu a lista de resultados. */
    val capturadoUtcMs: Long,
    /** Momento (UTC) estimado do resultado, descontada a idade. */
    val resultadoUtcMs: Long,
    /** Idade do resultado no momento da leitura. */
    val idadeMs: Long,
    val bssid: String, val ssid: String?,
    val rssi: Int, val freqMhz: Int, val canal: Int?,
    val associado: Boolean,
)
