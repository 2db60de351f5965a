package br.com.jalmebex.wifidiag

/**
 * Contagens de tentativas executadas. Só entram as tentativas que
 * Resultado.executada aceita; cada falha também é somada na sua categoria.
 */
data class Contagem(var exec: Int = 0, var falhas: Int = 0,
                    val cats: MutableMap<String, Int> = sortedMapOf()) {
    /**
     * Attempts that were not executed change no counter. Categories come from a sorted map, so
     * they iterate in alphabetical order.
     */
    fun add(s: Sonda) {
        if (Resultado.executada(s.resultado)) {
            exec++
            if (s.resultado != "ok") { falhas++; cats.merge(s.resultado, 1, Int::plus) }
        }
    }
    /**
     * For example, 3 failures in 60 executed attempts gives 5.0. The value is null when nothing
     * was executed, which avoids dividing by zero.
     */
    val pct: Double? get() = if (exec > 0) falhas * 100.0 / exec else null
}
