package br.com.jalmebex.wifidiag

data class ResumoSonda(
    val tipo: String,
    val total: Int,
    val executadas: Int,              // resultado != nao_executada/nao_suportado
    val ok: Int,
    val falhas: Int,                  // executadas mas != ok
    val categorias: Map<String, Int>, // contagem por categoria de resultado
    val naoExecutadas: Int,
    val naoExecutadasMotivos: Map<String, Int>, // razao (resultado) -> contagem
    val naoSuportadas: Int,
    val duracao: Estat,
    val maiorSequencia: Int,
    val maiorSequenciaMs: Long,
    val indisponibilidades: List<Indisponibilidade>
) {
    /**
     * Null rather than 0 when nothing executed, avoiding division by zero; e.g. 3 falhas of 12
     * executadas gives 25.0.
     */
    val pctFalha: Double? get() = if (executadas > 0) falhas * 100.0 / executadas else null
}
