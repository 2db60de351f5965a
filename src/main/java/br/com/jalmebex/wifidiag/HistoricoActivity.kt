/*
 * Shows the recorded sessions as summary cards, each with its duration, status and probe failure
 * counts. On every resume, a background task recovers interrupted sessions, reads each session
 * with its count map and the database size, and posts `render` back through `principal`. `render`
 * rebuilds the list from scratch, and tapping a card opens `SessaoActivity` with the session id.
 */
package br.com.jalmebex.wifidiag

import android.content.Intent
import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity

/** Lista de sessões gravadas — já em resumo, via banco (não carrega pontos aqui). */
class HistoricoActivity : AppCompatActivity() {

    private lateinit var lista: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Histórico de sessões"
        setContentView(tela { lista = this })
    }

    override fun onResume() {
        super.onResume()
        emSegundoPlano {
            DiagService.recuperarSessoesInterrompidas(this)
            val db = Db.get(this)
            // Each count map is keyed as "family:result", which is the form `soma` splits on the
            // first colon.
            val itens = db.sessoes().map { s -> s to db.contagens(s.id) }
            val tam = db.tamanhoBytes(this)
            principal.post { render(itens, tam) }
        }
    }

    private fun render(itens: List<Pair<Sessao, Map<String, Int>>>, tamanho: Long) {
        // `onResume` runs again on every return to this screen, so the old views are cleared first
        // to avoid duplicate cards.
        lista.removeAllViews()
        // Integer division truncates the size, so 1,572,864 bytes shows as 1 MB and anything under
        // 1 MiB shows 0.
        lista.texto("${itens.size} sessões · banco ${tamanho / 1024 / 1024} MB", tamanho = 12f, cor = Cores.NEUTRO)
        if (itens.isEmpty()) lista.texto("Nenhuma sessão ainda.")

        itens.forEach { (s, c) ->
            val fuso = Fmt.zona(s.fusoId)
            val icmpTot = c.soma("icmp") { Resultado.executada(it) }
            val icmpFalha = c.soma("icmp") { Resultado.falha(it) }
            val tcpTot = c.soma("tcp") { Resultado.executada(it) }
            val tcpFalha = c.soma("tcp") { Resultado.falha(it) }
            // A session with a null end time is measured up to now, so its shown duration keeps
            // growing on each refresh.
            val fim = s.fimUtcMs ?: System.currentTimeMillis()
            lista.cartao {
                texto("${s.nome ?: "Sessão ${s.id}"} · ${Fmt.dataHoraCurta(s.inicioUtcMs, fuso)}", 15f)
                val status = when (s.status) {
                    "ativa" -> "EM ANDAMENTO"
                    "interrompida" -> "INTERROMPIDA"
                    else -> "encerrada"
                }
                texto(
                    "${Fmt.duracao(fim - s.inicioUtcMs)} · ${s.destino}${s.porta?.let { ":$it" } ?: ""} · $status",
                    tamanho = 13f,
                    cor = if (s.status == "interrompida") Cores.ALERTA else Cores.NEUTRO
                )
                // The TCP summary appears only when the session has a port, although `tcpFalha`
                // still feeds the colour check below.
                val tcp = s.porta?.let { " · TCP $tcpFalha/$tcpTot falhas" } ?: ""
                texto(
                    "ICMP $icmpFalha/$icmpTot sem resposta$tcp",
                    tamanho = 13f,
                    cor = if (icmpFalha + tcpFalha > 0) Cores.FALHA else Cores.OK
                )
            }.setOnClickListener {
                startActivity(Intent(this, SessaoActivity::class.java).putExtra("id", s.id))
            }
        }
    }

    /** Soma as contagens de uma família ("icmp"/"tcp") filtradas por um predicado de resultado. */
    private inline fun Map<String, Int>.soma(
        familia: String,
        filtra: (String) -> Boolean
    ): Int = filter { it.key.startsWith("$familia:") && filtra(it.key.substringAfter(':')) }.values.sum()
}
