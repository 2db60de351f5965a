/*
 * Holds one session record as an immutable data class, where values like port, end time and last
 * heartbeat may be null.
 */
package br.com.jalmebex.wifidiag

data class Sessao(
    val id: Long,
    val nome: String?,
    val operador: String?,
    val destino: String,
    val porta: Int?,
    val httpUrl: String?,
    val inicioUtcMs: Long,
    val fimUtcMs: Long?,
    val status: String,
    val fimMotivo: String?,
    val ultimoHeartbeatMs: Long?,
    val configJson: String,
    val capacidadesJson: String,
    val fusoId: String
)
