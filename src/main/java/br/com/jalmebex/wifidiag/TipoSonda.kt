package br.com.jalmebex.wifidiag

/** Fontes de medição que o app registra. */
internal object TipoSonda {
    /**
     * Plain string tags passed as the type field of each Sonda.
     */
    const val ICMP = "icmp"
    const val DNS = "dns"
    const val HTTP = "http"
    const val TCP = "tcp"
}
