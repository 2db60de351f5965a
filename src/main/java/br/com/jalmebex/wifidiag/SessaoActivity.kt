/*
 * Shows the report for one stored session, identified by the "id" intent extra. Loading and
 * analysis run in the background. Results reach the screen only through `principal.post`, and
 * `render` fills the single column `col` with text, cards and buttons. The fields `id`, `col` and
 * `zip` are shared by loading, rendering and the actions. Export reuses the cached `zip` when it
 * can, and deleting a session also removes its ZIP before the screen closes.
 */
package br.com.jalmebex.wifidiag

import android.os.Bundle
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File

/** Relatório de uma sessão: resumo, hipóteses, tabelas e exportação. */
class SessaoActivity : AppCompatActivity() {

    /**
     * Stays 0 when the intent has no "id" extra; every load, export and delete uses this value.
     */
    private var id = 0L
    /**
     * Assigned inside the `tela` block in `onCreate`, so `setContentView` must run before
     * `carregar` touches it.
     */
    private lateinit var col: android.widget.LinearLayout
    /**
     * Holds the last known ZIP for this session: the existing one found while loading, or the one
     * just generated by `exportar`. It may be null.
     */
    private var zip: File? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        id = intent.getLongExtra("id", 0L)
        title = "Sessão $id"
        setContentView(tela { col = this })
        // When the "compartilhar" extra is true, sharing starts right after the first render.
        carregar(intent.getBooleanExtra("compartilhar", false))
    }

    private fun carregar(compartilharAoAbrir: Boolean) {
        col.removeAllViews()
        col.addView(ProgressBar(this))
        col.texto("Analisando…", tamanho = 13f, cor = Cores.NEUTRO)
        // The analysis runs off the main thread. Views change only in the posted blocks, which
        // replace the progress indicator.
        emSegundoPlano {
            try {
                val s = Exportador.carregar(this, id)
                val a = Analisador.analisar(s)
                zip = Exportador.zipExistente(this, id)
                principal.post {
                    render(a)
                    // Runs after `zip` was set above, so sharing can reuse an existing file
                    // without generating it again.
                    if (compartilharAoAbrir) exportar()
                }
            } catch (e: Exception) {
                // Any exception from loading or analysis replaces the whole column with the error
                // message.
                principal.post {
                    col.removeAllViews()
                    col.texto("Erro ao abrir a sessão: ${e.message}", cor = Cores.FALHA)
                }
            }
        }
    }

    // ---------- render ----------

    private fun render(a: Analise) {
        val s = a.dados.sessao
        val fuso = Fmt.zona(s.fusoId)
        col.removeAllViews()

        col.texto(s.nome ?: "Sessão ${s.id}", tamanho = 18f)
        // Período da sessão no fuso registrado, com a duração analisada.
        col.texto(
            "${Fmt.dataHora(a.inicioUtc, fuso)} → ${Fmt.dataHora(a.fimUtc, fuso)} · ${Fmt.duracao(a.duracaoMs)}",
            tamanho = 13f,
            cor = Cores.NEUTRO,
        )
        // Port and operator are appended only when non-null; for example port 443 with no operator
        // gives "Destino X · TCP 443".
        col.texto(
            "Destino ${s.destino}${s.porta?.let { " · TCP $it" } ?: ""}${s.operador?.let { " · $it" } ?: ""}",
            tamanho = 13f,
            cor = Cores.NEUTRO,
        )
        if (s.status == "interrompida") {
            col.texto(
                "Sessão interrompida: ${s.fimMotivo ?: ""}. Os dados até o último sinal de vida foram preservados.",
                tamanho = 13f,
                cor = Cores.ALERTA,
            )
        }
        if (s.status == "ativa") {
            col.texto("Sessão em andamento — o relatório mostra os dados até agora.", tamanho = 13f, cor = Cores.ALERTA)
        }

        col.botao("Compartilhar relatório (ZIP)") { exportar() }
        col.botao("Ver relatório aqui") { verHtml() }

        // Números
        col.titulo("Números")
        for (r in a.resumos.values) {
            // A type with zero executions but some unsupported ones is reported as unsupported
            // instead of as 0/0. Otherwise it shows failures over executions, for example 3/120,
            // with duration statistics.
            val linha = if (r.executadas == 0 && r.naoSuportadas > 0) {
                "${r.tipo.uppercase()}: não suportado neste aparelho"
            } else {
                buildString {
                    append("${r.tipo.uppercase()}: ${r.falhas}/${r.executadas} sem sucesso (${Fmt.pct(r.pctFalha)})")
                    append(" · mediana ${Fmt.ms(r.duracao.mediana)} · p95 ${Fmt.ms(r.duracao.p95)} · máx ${Fmt.ms(r.duracao.max)}")
                }
            }
            // The line is coloured as a failure only when at least one execution failed.
            col.texto(linha, tamanho = 14f, cor = if (r.falhas > 0) Cores.FALHA else null)
            if (r.categorias.isNotEmpty()) {
                col.texto("  " + r.categorias.entries.joinToString(" · ") { "${Fmt.resultado(it.key)} ${it.value}" }, tamanho = 12f, cor = Cores.NEUTRO)
            }
            if (r.naoExecutadas > 0) {
                col.texto("  não executadas: ${r.naoExecutadas} (${r.naoExecutadasMotivos.entries.joinToString { "${it.key} ${it.value}" }})", tamanho = 12f, cor = Cores.NEUTRO)
            }
            // A run of a single failure is not shown; only runs of two or more appear.
            if (r.maiorSequencia > 1) {
                col.texto("  maior sequência de falhas: ${r.maiorSequencia} (${Fmt.duracao(r.maiorSequenciaMs)})", tamanho = 12f, cor = Cores.NEUTRO)
            }
        }
        col.texto(
            "BSSIDs ${a.bssidsDistintos} · trocas ${a.transicoes.size} · perdas de Wi-Fi ${a.desassociacoes} · " +
                "lacunas ${a.lacunas.size} · marcações ${a.ocorrencias.size}",
            tamanho = 13f,
        )

        // Hipóteses
        col.titulo("Hipóteses (não são diagnóstico)")
        for (h in a.hipoteses) {
            col.cartao {
                texto(h.titulo, tamanho = 15f)
                texto(h.evidencia, tamanho = 13f)
                texto("Ressalva: ${h.ressalva}", tamanho = 12f, cor = Cores.NEUTRO)
            }
        }

        // BSSIDs (com nome, se definido)
        col.titulo("BSSIDs (ranking por ${a.metricaRanking})")
        // Only the first 15 entries of `porBssid` are listed, in the order the analysis gave them.
        for (b in a.porBssid.take(15)) {
            // A ranking metric of "TCP" selects the TCP counts; any other value selects ICMP.
            val m = if (a.metricaRanking == "TCP") b.tcp else b.icmp
            val nome = b.nome ?: b.bssid
            val rotulo = if (b.nome != null) "$nome (${b.bssid})" else b.bssid
            col.texto(
                "$rotulo\n" +
                    "  ${m.falhas}/${m.exec} falhas (${Fmt.pct(m.pct)}) · " +
                    "${Fmt.duracao(b.tempoObsMs)} · RSSI ${Fmt.num(b.rssi.mediana, 0)} dBm · " +
                    (if (b.suficiente) "amostra suficiente" else "amostra insuficiente"),
                tamanho = 13f,
                cor = if (!b.suficiente) Cores.NEUTRO else null,
            )
        }

        // Ações
        col.titulo("Sessão")
        col.botao("Excluir sessão") {
            // Deleting is refused while the session status is "ativa".
            if (s.status == "ativa") {
                Toast.makeText(this, "Pare a coleta antes de excluir.", Toast.LENGTH_SHORT).show()
                return@botao
            }
            AlertDialog.Builder(this)
                .setTitle("Excluir sessão ${s.id}?")
                .setMessage("Apaga os dados desta sessão do aparelho. Arquivos já compartilhados não são afetados.")
                .setPositiveButton("Excluir") { _, _ ->
                    emSegundoPlano {
                        // The database rows go first, then any stored ZIP. The screen closes on
                        // the main thread after both.
                        Db.get(this).excluirSessao(id)
                        Exportador.zipExistente(this, id)?.delete()
                        principal.post { finish() }
                    }
                }
                .setNegativeButton("Cancelar", null)
                .show()
        }
    }

    // ---------- ações ----------

    private fun exportar() {
        // The session status is read again here because it may have changed since the screen was
        // rendered.
        val s = Db.get(this).sessao(id)
        val existente = zip
        // A cached ZIP is reused only if the file still exists and the session is not active. An
        // active session always gets a new ZIP so recent data is included. A missing session
        // (null) counts as not active.
        if (existente != null && existente.exists() && s?.status != "ativa") {
            Exportador.compartilhar(this, id, existente)
            return
        }
        Toast.makeText(this, "Gerando relatório…", Toast.LENGTH_SHORT).show()
        emSegundoPlano {
            try {
                val f = Exportador.gerarZip(this, id)
                // Caches the new file so the next export can share it without generating it again.
                zip = f
                principal.post { Exportador.compartilhar(this, id, f) }
            } catch (e: Exception) {
                principal.post { Toast.makeText(this, "Falha ao gerar: ${e.message}", Toast.LENGTH_LONG).show() }
            }
        }
    }

    private fun verHtml() {
        emSegundoPlano {
            // Loads and analyses the session again instead of reusing the data from `render`.
            val s = Exportador.carregar(this, id)
            val a = Analisador.analisar(s)
            val html = Relatorio.html(a, Fmt.zona(s.sessao.fusoId), System.currentTimeMillis())
            principal.post {
                val web = WebView(this).apply {
                    // JavaScript is off, and the HTML is loaded as inline data with no base URL.
                    settings.javaScriptEnabled = false
                    loadDataWithBaseURL(null, html, "text/html", "utf-8", null)
                }
                AlertDialog.Builder(this)
                    .setView(web)
                    .setPositiveButton("Fechar", null)
                    .show()
            }
        }
    }
}
