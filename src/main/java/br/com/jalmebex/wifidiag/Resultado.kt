/*
 * Result code strings for probes, with helpers that sort a code into not run, success or failure.
 */
package br.com.jalmebex.wifidiag

object Resultado {
    const val OK = "ok"
    const val NAO_EXECUTADA = "nao_executada"
    const val NAO_SUPORTADO = "nao_suportado"
    const val SEM_ROTA = "sem_rota"
    const val DNS_FALHOU = "dns_falhou"
    const val TIMEOUT = "timeout"
    const val RECUSADA = "recusada"
    const val RESET = "reset"
    const val ERRO = "erro"
    const val HTTP_ERRO = "http_erro"
    const val REDE_PERDIDA = "rede_perdida"

    /**
     * Any string other than these two, even an unlisted one, counts as run.
     */
    fun executada(r: String): Boolean = r != NAO_EXECUTADA && r != NAO_SUPORTADO
    fun falha(r: String): Boolean = executada(r) && r != OK
}
