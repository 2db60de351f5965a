package br.com.jalmebex.wifidiag

/** Estatísticas de um conjunto de amostras (n, mediana, p95, máx). */
data class Estat(val n: Int, val mediana: Double?, val p95: Double?, val max: Double?)
