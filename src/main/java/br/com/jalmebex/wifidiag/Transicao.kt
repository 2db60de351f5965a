package br.com.jalmebex.wifidiag

/** Uma troca de AP detectada pelo app: o celular saiu de um BSSID e foi para outro. */
data class Transicao(
    val utc: Long,
    val de: String?, val para: String?,
    val rssiAntes: Int?, val rssiDepois: Int?,
    val msEntreLeituras: Long?,
    val falhasProximas: Int,
    val local: String?,
)
