package br.com.jalmebex.wifidiag

/** Evento registrado, com tipo e dados em JSON. */
data class Evento(val utcMs: Long, val tipo: String, val dadosJson: String)
