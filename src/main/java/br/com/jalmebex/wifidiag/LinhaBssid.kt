package br.com.jalmebex.wifidiag

/** Resultado consolidado de um BSSID candidato. */
data class LinhaBssid(
    val bssid: String,
    val nome: String?,
    val localCadastro: String?,
    val ssid: String?,
    val freq: Int?,                  // MHz
    val tempoObsMs: Long,
    val amostrasWifi: Int,
    val rssi: Estat,
    val rssiMin: Int?,
    val icmp: Contagem,
    val tcp: Contagem,
    val http: Contagem,
    val entradas: Int,
    val saidas: Int,
    val falhasPertoTransicao: Int,
    val suficiente: Boolean,
    val limiteInferior: Double?,
    val metricaRanking: String
)
