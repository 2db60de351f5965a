package br.com.jalmebex.wifidiag

/** Classificação dos BSSIDs (estável vs transição). Pura, sem Android. */
object ClasseBssid {

    const val INDETERMINADO = "indeterminado"
    const val ESTAVEL = "estavel"
    const val TRANSICAO = "transicao"

    /**
     * Ponta ausente → indeterminado; senão compara a ponta inicial com a final.
     */
    fun de(ini: String?, fim: String?): String {
        // Strings are compared exactly, so any difference between the two ends, even case, counts
        // as a transition.
        if (ini == null || fim == null) return INDETERMINADO
        return if (ini == fim) ESTAVEL else TRANSICAO
    }
}
