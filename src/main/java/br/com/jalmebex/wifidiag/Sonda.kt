package br.com.jalmebex.wifidiag

/**
 * Registro imutável de uma janela de sonda, já classificado e correlacionado
 * com o estado da Wi-Fi no início da janela.
 */
data class Sonda(
    val tipo: String,
    val seq: Long,
    val planejadoUtcMs: Long,
    val inicioUtcMs: Long,
    val duracaoMs: Double?,            // null quando não houve medição
    val resultado: String,
    val detalhe: String?,
    val rede: String?,
    val bssidIni: String?,              // BSSID da Wi-Fi no início da janela
    val bssidFim: String?,              // BSSID da Wi-Fi ao fim da janela
    val rssiIni: Int?,
    val ssid: String?,
    val local: String?,
    val ipLocal: String?,
    val portaLocal: Int?,
    val ipRemoto: String?,
    val portaRemota: Int?,
    val httpStatus: Int?,
) {
    /**
     * Recomputed from bssidIni and bssidFim on every access. Because it is declared in the body,
     * it is left out of equals, hashCode, copy and toString.
     */
    val classeBssid: String
        get() = ClasseBssid.de(bssidIni, bssidFim)
}
