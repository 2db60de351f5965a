package br.com.jalmebex.wifidiag

/** Hipótese com evidência, ressalva e peso. */
data class Hipotese(
    val titulo: String,
    val evidencia: String,
    val ressalva: String,
    val peso: Int,
)
