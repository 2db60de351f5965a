package br.com.jalmebex.wifidiag

/**
 * Análise offline de uma sessão.
 */
data class Analise(
    val dados: DadosSessao,
    val inicioUtc: Long,
    val fimUtc: Long,
    val resumos: Map<String, ResumoSonda>,
    val amostrasWifi: Int,
    val amostrasWifiComBssid: Int,
    val tempoAssociadoMs: Long,
    val tempoSemWifiMs: Long,
    val bssidsDistintos: Int,
    val porBssid: List<LinhaBssid>,
    val transicoes: List<Transicao>,
    val desassociacoes: Int,
    val lacunas: List<Lacuna>,
    val histRssi: List<Pair<String, Int>>,
    val ocorrencias: List<Evento>,
    val sondasTransicao: Int,
    val sondasIndeterminadas: Int,
    val tcpFalhaComIcmpOk: Int,
    val tcpFalhaAvaliadas: Int,
    val hipoteses: List<Hipotese>,
    val janelaTransicaoMs: Long,
    val metricaRanking: String,
) {
    /**
     * Recomputed on each read and not part of equals or copy. Example: start 1000, end 61000 gives
     * 60000 ms.
     */
    val duracaoMs get() = fimUtc - inicioUtc
}
