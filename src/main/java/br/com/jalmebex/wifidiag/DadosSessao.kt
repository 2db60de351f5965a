package br.com.jalmebex.wifidiag

/** Dados completos de uma sessão. */
data class DadosSessao(
    val sessao: Sessao,
    val sondas: List<Sonda>,
    val medicoes: List<Medicao>,
    val eventos: List<Evento>,
    val varreduras: List<Varredura>,
    val aps: Map<String, ApNome>,
    val appVersao: String,
    val sintetico: Boolean = false,
)
