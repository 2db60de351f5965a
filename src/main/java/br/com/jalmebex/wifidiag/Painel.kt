package br.com.jalmebex.wifidiag

import android.os.Handler
import android.os.Looper

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Estado da sessão atual, ao vivo, lido pelo painel. Cada sonda
 * [registrar] suas contagens aqui.
 */
object Painel {

    /** Contagens de uma categoria de sonda (icmp/tcp/http) na sessão. */
    class Sondagem {
        @Volatile var executadas = 0
        @Volatile var falhas = 0
        @Volatile var naoExecutadas = 0
        @Volatile var ultimoResultado: String? = null
        @Volatile var ultimaDuracaoMs: Double? = null
        @Volatile var ultimoDetalhe: String? = null
        @Volatile var ultimoUtc: Long = 0
        @Volatile var ultimoOkUtc: Long = 0
        @Volatile var falhasSeguidas = 0
        // Motivo e hora da última não-execução.
        @Volatile var ultimaNaoExecutadaMotivo: String? = null
        @Volatile var ultimaNaoExecutadaUtc: Long = 0

        fun zerar() {
            executadas = 0; falhas = 0; naoExecutadas = 0
            ultimoResultado = null; ultimaDuracaoMs = null; ultimoDetalhe = null
            ultimoUtc = 0; ultimoOkUtc = 0; falhasSeguidas = 0
            ultimaNaoExecutadaMotivo = null; ultimaNaoExecutadaUtc = 0
        }
    }

    /** Sessão em curso. */
    @Volatile var ativo = false
    @Volatile var sessaoId = 0L
    @Volatile var porta: Int? = null
    @Volatile var destino: String = ""
    /** Início da sessão, UTC ms. */
    @Volatile var inicioUtc = 0L
    @Volatile var redePadrao = "desconhecida"
    /** Rede Wi-Fi validada; null = desconhecida. */
    @Volatile var wifiValidada: Boolean? = null
    @Volatile var wifi: EstadoWifi? = null
    /** Modo ICMP da sessão atual; "" = ainda não definido. */
    @Volatile var icmpModo = ""

    val icmp = Sondagem()
    val tcp = Sondagem()
    val http = Sondagem()

    /** Lacunas, ocorrências e transições da sessão. */
    @Volatile var lacunas = 0
    @Volatile var ocorrencias = 0
    @Volatile var ultimaOcorrenciaUtc = 0L
    @Volatile var reservaOcorrenciaUtc = 0L
    @Volatile var transicoes = 0
    val avisos = CopyOnWriteArrayList<String>()

    /**
     * This clears only the counts, warnings and wifi; ativo, sessaoId, porta, destino and the
     * other session fields keep their values.
     */
    fun zerar() {
        icmp.zerar(); tcp.zerar(); http.zerar()
        lacunas = 0; ocorrencias = 0; ultimaOcorrenciaUtc = 0; reservaOcorrenciaUtc = 0; transicoes = 0
        avisos.clear(); wifi = null
    }

    fun registrar(s: Sonda) {
        // A probe of any other type is ignored.
        val c = when (s.tipo) {
            "icmp" -> icmp; "tcp" -> tcp; "http" -> http
            else -> return
        }
        // Probes that were not executed never touch executadas, falhas or falhasSeguidas.
        // "nao_suportado" sets only ultimoResultado; other reasons record their time and grouped
        // motive.
        if (!Resultado.executada(s.resultado)) {
            c.naoExecutadas++
            if (s.resultado == "nao_suportado") c.ultimoResultado = s.resultado
            else { c.ultimaNaoExecutadaUtc = s.inicioUtcMs; c.ultimaNaoExecutadaMotivo = Analisador.agruparMotivo(s.detalhe) }
            return
        }
        c.executadas++
        val ok = s.resultado == "ok"
        c.ultimoResultado = s.resultado
        c.ultimaDuracaoMs = s.duracaoMs
        c.ultimoDetalhe = s.detalhe
        c.ultimoUtc = s.inicioUtcMs
        // falhasSeguidas counts failures since the last ok and goes back to zero on any ok.
        if (ok) { c.falhasSeguidas = 0; c.ultimoOkUtc = s.inicioUtcMs }
        else { c.falhas++; c.falhasSeguidas++ }
    }

    // ── Broadcast barato ──────────────────────────────────────────────────
    // A UI se inscreve e é avisada no máximo ~2x/s (debounce).

    private val observadores = CopyOnWriteArrayList<() -> Unit>()
    private val main = Handler(Looper.getMainLooper())
    private val agendado = AtomicBoolean(false)

    fun observar(f: () -> Unit) { observadores.add(f) }
    fun esquecer(f: () -> Unit) { observadores.remove(f) }

    /** Pede uma notificação aos observadores — agrupada em janelas de ~500 ms. */
    fun notificar() {
        // Only the first call in a window schedules a post; later calls return until the post
        // runs, so many calls within 500 ms give one notification.
        if (!agendado.compareAndSet(false, true)) return
        main.postDelayed({
            // This is cleared before the observers run, so a notificar() made during a callback
            // schedules a new post instead of being dropped.
            agendado.set(false)
            observadores.forEach { it() }
        }, 500L)
    }
}
