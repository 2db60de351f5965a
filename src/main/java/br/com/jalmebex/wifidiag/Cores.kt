package br.com.jalmebex.wifidiag

/** Paleta única do app. Cores ARGB dos textos. */
object Cores {
    /**
     * Hex literals above Int.MAX_VALUE are Long. toInt keeps the ARGB bits, with alpha FF meaning
     * opaque.
     */
    const val OK = 0xFF2A9D6F.toInt()
    const val ALERTA = 0xFFE0922C.toInt()
    const val FALHA = 0xFFD0453B.toInt()
    const val NEUTRO = 0xFF8A939E.toInt()
}
