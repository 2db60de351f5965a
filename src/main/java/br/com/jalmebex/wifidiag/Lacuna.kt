package br.com.jalmebex.wifidiag

/** Intervalo sem cobertura de medição. */
data class Lacuna(val inicioUtc: Long, val fimUtc: Long, val motivo: String)
