package br.com.jalmebex.wifidiag

/** Uma indisponibilidade: janela contígua de falhas. */
data class Indisponibilidade(
    val tipo: String,
    val inicioUtc: Long,
    val fimUtc: Long,
    val falhas: Int,
    val categorias: Map<String, Int>, // contagem por categoria de erro na janela
    val bssidIni: String?,            // BSSID ao entrar na indisponibilidade
    val bssidFim: String?,            // BSSID ao sair
    val local: String?,
    val rssiIni: Int?,
    val encerradaPorSucesso: Boolean
) {
    /**
     * Milliseconds, like the timestamps. For example, a start of 1_000 and an end of 61_000 give
     * 60_000.
     */
    val duracaoMs: Long get() = fimUtc - inicioUtc
}
