/*
 * Holds the computed results of one session's offline analysis, plus two statistical helpers.
 * estat summarizes a list of doubles as count, median, 95th percentile and maximum. wilsonInferior
 * gives a lower confidence bound on a failure rate.
 */
package br.com.jalmebex.wifidiag

import kotlin.math.ceil
import kotlin.math.sqrt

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
     * Wall-clock span of the session in milliseconds.
     */
    val duracaoMs get() = fimUtc - inicioUtc
}

/** Contagem, p50, p95 e máximo. */
fun estat(valores: List<Double>): Estat {
    if (valores.isEmpty()) return Estat(0, null, null, null)
    val s = valores.sorted()
    // For even sizes the median averages the two middle values, e.g. [1,2,3,4] gives 2.5.
    val p50 = if (s.size % 2 == 1) s[s.size / 2]
              else (s[s.size / 2 - 1] + s[s.size / 2]) / 2
    return Estat(s.size, p50, quantil(s, 0.95), s.last())
}

private fun quantil(sortedAsc: List<Double>, q: Double): Double {
    // Nearest-rank quantile: for 20 values, ceil(0.95*20)=19, so index 18. The coerceIn keeps a
    // one-element list at index 0.
    val idx = ceil(q * sortedAsc.size).toInt().coerceIn(1, sortedAsc.size) - 1
    return sortedAsc[idx]
}

/** Limite inferior de Wilson (95%) para proporção falhas/n, em [0,1]. */
fun wilsonInferior(falhas: Int, n: Int, z: Double = 1.96): Double {
    // With no trials the bound is 0 instead of dividing by zero.
    if (n == 0) return 0.0
    val phat = falhas.toDouble() / n
    val z2 = z * z
    val centro = phat + z2 / (2 * n)
    val margem = z * sqrt(phat * (1 - phat) / n + z2 / (4.0 * n * n))
    // With zero failures the bound is mathematically 0, but rounding can leave it slightly
    // negative, hence the clamp.
    return ((centro - margem) / (1 + z2 / n)).coerceAtLeast(0.0)
}
