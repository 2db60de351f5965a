/*
 * Turns one session's sondas, Wi-Fi medições, eventos and config JSON into a single Analise.
 * analisar reads timing settings from the config, summarises each probe type through resumir, and
 * derives per-BSSID time and RSSI from consecutive medições. It then counts executed sondas per
 * BSSID, enriches transitions, collects lacunas from events and silences, and ranks the BSSIDs.
 * The sorted troca_bssid timestamps are shared by the per-BSSID loop and, through a lambda, by
 * hipoteses, both via the binary search in pertoDeTransicao. hipoteses runs last because it reads
 * the finished Analise, which is built with an empty list and then filled through copy.
 */
package br.com.jalmebex.wifidiag

import org.json.JSONObject
import kotlin.math.abs

/**
 * Toda a matemática do relatório: resumos por sonda, ranking por BSSID,
 * transições, lacunas e hipóteses, calculados a partir dos dados da sessão.
 *
 * A estatística de proporção usa o limite inferior de Wilson: "38,7 % de
 * falha em 324 testes" vira, no relatório, o limite inferior do intervalo.
 */
object Analisador {

    /** Faixas de RSSI usadas no histograma de sinal. */
    private val FAIXAS_RSSI: List<Pair<String, IntRange>> = listOf(
        "≥ −50" to (-50..0),
        "−51 a −60" to (-60..-51),
        "−61 a −67" to (-67..-61),
        "−68 a −70" to (-70..-68),
        "−71 a −75" to (-75..-71),
        "−76 a −80" to (-80..-76),
        "< −80" to (-200..-81),
    )

    /**
     * Medições are walked by index and their next neighbour, so durations and silence gaps depend
     * on their time order; an out-of-order pair yields a negative step, which is clamped to zero
     * below.
     */
    fun analisar(d: DadosSessao): Analise {
        val s = d.sessao
        // A missing or malformed config string falls back to an empty object, so every opt call
        // below returns its default (10 s window, 1000 ms interval).
        val cfg = try {
            JSONObject(s.configJson)
        } catch (e: Exception) {
            JSONObject()
        }
        // The config stores the window in seconds; 10 becomes 10 000 ms, applied on each side of a
        // transition.
        val janelaMs = cfg.optInt("janela_transicao_s", 10) * 1000L
        val intervaloMs = cfg.optLong("wifi_intervalo_ms", 1000L)
        val inicio = s.inicioUtcMs
        // Without a recorded end, the end is the latest timestamp among sondas, medições and
        // eventos; with none of them the session spans zero time from inicio.
        val fim = s.fimUtcMs ?: (
            listOfNotNull(
                d.sondas.maxOfOrNull { it.inicioUtcMs },
                d.medicoes.maxOfOrNull { it.utcMs },
                d.eventos.maxOfOrNull { it.utcMs },
            ).maxOrNull() ?: inicio
            )

        // ---- resumos de sonda (DNS é mostrado à parte) ----
        val sondasAvaliadas = d.sondas.filter { it.tipo != "dns" }
        // Built only from non-DNS sondas, so porTipo never has a "dns" key; the ICMP/TCP
        // correlations near the end read from here.
        val porTipo = sondasAvaliadas.groupBy { it.tipo }
        // Kept ascending because pertoDeTransicao binary-searches this list.
        val tempos = d.eventos
            .filter { it.tipo == "troca_bssid" }
            .map { it.utcMs }
            .sorted()

        // Insertion order is icmp, tcp, http, then dns, and the report can rely on that order.
        val resumos = LinkedHashMap<String, ResumoSonda>()
        for (tipo in listOf("icmp", "tcp", "http")) {
            // The continue skips a type with no sondas, so resumos lacks that key instead of
            // holding an empty summary; later code tests resumos["tcp"] for null.
            resumos[tipo] = resumir(tipo, porTipo[tipo] ?: continue, cfg)
        }
        val dns = d.sondas.filter { it.tipo == "dns" }
        // DNS gets the same summary but takes no part in the per-BSSID counts, ranking or
        // correlations.
        if (dns.isNotEmpty()) resumos["dns"] = resumir("dns", dns, cfg)

        // ---- tempo por BSSID (cada intervalo limitado a 3× o planejado, mínimo 3 s) ----
        val limiteTempo = (3 * intervaloMs).coerceAtLeast(3000L)
        // These maps are keyed by BSSID and filled only from medições whose bssid is non-null.
        val tempoPor = HashMap<String, Long>()
        val rssisPor = HashMap<String, MutableList<Int>>()
        val ssidPor = HashMap<String, String?>()
        val freqPor = HashMap<String, Int?>()
        // Association totals cover every medição, including those with no BSSID.
        var tempoAssoc = 0L
        var tempoSemAssoc = 0L
        for ((i, m) in d.medicoes.withIndex()) {
            val prox = d.medicoes.getOrNull(i + 1)
            // Each medição is credited with the time until the next one, and the last one with the
            // planned interval. With intervaloMs 1000 the cap is max(3000, 3000) = 3000, so a 45 s
            // silence adds only 3 s; with 2000 the cap is 6000.
            val dt = ((prox?.utcMs ?: (m.utcMs + intervaloMs)) - m.utcMs)
                .coerceIn(0L, limiteTempo)
            if (m.associado) tempoAssoc += dt else tempoSemAssoc += dt
            // Medições without a BSSID still counted toward the totals above but toward no BSSID.
            val b = m.bssid ?: continue
            tempoPor.merge(b, dt) { v, acc -> acc + v }
            m.rssi?.let { rssisPor.getOrPut(b) { mutableListOf() }.add(it) }
            // SSID and frequency keep the last value seen for the BSSID, so a later null
            // overwrites an earlier value.
            ssidPor[b] = m.ssid
            freqPor[b] = m.freqMhz
        }

        // The ranges are disjoint, so each reading lands in at most one band; readings above 0 or
        // below −200 dBm land in none.
        val faixas = FAIXAS_RSSI.map { (rotulo, r) ->
            rotulo to d.medicoes.count { m -> m.rssi != null && m.rssi in r }
        }

        // ---- vereditos por BSSID (1 sonda = 1 resultado) ----
        val idx = HashMap<String, Triple<Contagem, Contagem, Contagem>>()

        // Creates the icmp/tcp/http triple on first use, so idx only gains keys for sondas that
        // pass the executed filter.
        fun contagens(b: String) = idx.getOrPut(b) { Triple(Contagem(), Contagem(), Contagem()) }

        // Keyed like idx, so the "(transição)" and "(indeterminado)" pseudo keys also collect
        // counts here.
        val falhasAoRedorPorBssid = HashMap<String, Int>()
        var sondasTransicao = 0
        var sondasIndeterminadas = 0
        // Counters sondasTransicao and sondasIndeterminadas count only executed sondas, since the
        // filter below runs first.
        for (sd in sondasAvaliadas) {
            if (!Resultado.executada(sd.resultado)) continue
            // "estavel" requires a non-null bssidIni, and the !! throws otherwise; "transicao" and
            // any other class go to parenthesised pseudo keys, which the "(" check later keeps
            // from ever being suficiente.
            val b = when (sd.classeBssid) {
                "estavel" -> sd.bssidIni!!
                "transicao" -> {
                    sondasTransicao += 1; "(transição)"
                }

                else -> {
                    sondasIndeterminadas += 1; "(indeterminado)"
                }
            }
            val c = contagens(b)
            when (sd.tipo) {
                "icmp" -> c.first.add(sd)
                "tcp" -> c.second.add(sd)
                "http" -> c.third.add(sd)
            }
            // A failure counts toward its key when some troca_bssid lies within janelaMs before or
            // after the sonda's start.
            if (Resultado.falha(sd.resultado) && pertoDeTransicao(tempos, janelaMs, sd.inicioUtcMs)) {
                falhasAoRedorPorBssid.merge(b, 1) { x, acc -> acc + x }
            }
        }

        // ---- transições, enriquecidas com falhas de sonda ao redor ----
        val saiuDe = HashMap<String, Int>()
        val entrouEm = HashMap<String, Int>()
        // Every troca_bssid event yields a Transicao even when its JSON is unreadable; de, para
        // and the RSSI fields are then null.
        val transicoes = d.eventos.filter { it.tipo == "troca_bssid" }.map { ev ->
            val dj = try {
                JSONObject(ev.dadosJson)
            } catch (e: Exception) {
                JSONObject()
            }
            // org.json's optString returns "" for a missing key, and takeIf turns blank values
            // into null so they are not counted in saiuDe or entrouEm.
            val de = dj.optString("de").takeIf { it.isNotBlank() }
            val para = dj.optString("para").takeIf { it.isNotBlank() }
            de?.let { saiuDe.merge(it, 1) { x, acc -> acc + x } }
            para?.let { entrouEm.merge(it, 1) { x, acc -> acc + x } }
            // A direct scan over all non-DNS sondas with an inclusive window, so a failure near
            // two close transitions is counted for both.
            val perto = sondasAvaliadas.count { sd ->
                Resultado.falha(sd.resultado) && abs(sd.inicioUtcMs - ev.utcMs) <= janelaMs
            }
            Transicao(
                utc = ev.utcMs,
                de = de,
                para = para,
                rssiAntes = dj.optIntOrNull("rssi_antes"),
                rssiDepois = dj.optIntOrNull("rssi_depois"),
                msEntreLeituras = dj.optLongOrNull("ms_desde_ultima_leitura_do_bssid_anterior"),
                local = dj.optString("local").takeIf { it.isNotBlank() },
                falhasProximas = perto,
            )
        }

        // ---- ranking: TCP define quando houve amostra suficiente ----
        val tcpExiste = (resumos["tcp"]?.executadas ?: 0) > 0
        // TCP becomes the metric as soon as any TCP sonda was executed, however few; otherwise
        // ICMP.
        val metricaRanking = if (tcpExiste) "TCP" else "ICMP"
        // The union covers BSSIDs seen only in medições (empty counts) or only in sondas (zero
        // time). The sorted order survives as the tiebreak because sortedWith is stable.
        val bssidsConhecidos = (tempoPor.keys + idx.keys).toSortedSet()
        val porBssid = bssidsConhecidos.map { b ->
            val (icmp, tcp, http) = idx[b] ?: Triple(Contagem(), Contagem(), Contagem())
            val metrica = if (tcpExiste) tcp else icmp
            val tempo = tempoPor[b] ?: 0L
            // A real BSSID needs at least 2 minutes observed and at least 30 executed TCP, or 60
            // ICMP when no TCP ran. For example, 150 s with 25 TCP and 200 ICMP is not sufficient
            // while TCP exists.
            val suf = !b.startsWith("(") && tempo >= 120_000L &&
                    (if (tcpExiste) tcp.exec >= 30 else icmp.exec >= 60)
            val rssis = rssisPor[b] ?: emptyList()
            // limiteInferior is scaled to percent and stays null with zero executions, which the
            // sort below treats as −1, below any computed value.
            LinhaBssid(
                bssid = b,
                nome = d.aps[b]?.nome,
                localCadastro = d.aps[b]?.local,
                ssid = ssidPor[b],
                freq = freqPor[b],
                tempoObsMs = tempo,
                amostrasWifi = rssis.size,
                rssi = estat(rssis.map { it.toDouble() }),
                rssiMin = rssis.minOrNull(),
                icmp = icmp,
                tcp = tcp,
                http = http,
                entradas = entrouEm[b] ?: 0,
                saidas = saiuDe[b] ?: 0,
                falhasPertoTransicao = falhasAoRedorPorBssid[b] ?: 0,
                suficiente = suf,
                limiteInferior = if (metrica.exec > 0) wilsonInferior(metrica.falhas, metrica.exec) * 100.0 else null,
                metricaRanking = metricaRanking,
            )
        }.sortedWith(
            // 1) suficientes primeiro; 2) pior limite inferior de Wilson; 3) mais tempo observado.
            compareByDescending<LinhaBssid> { it.suficiente }
                .thenByDescending { it.limiteInferior ?: -1.0 }
                .thenByDescending { it.tempoObsMs }
        )

        // ---- ocorrências ----
        val ocorrencias = d.eventos.filter { it.tipo == "ocorrencia" }

        // ---- lacunas: evento do app preferido; aproximação por silêncio ----
        val lacunas = mutableListOf<Lacuna>()
        // An event with unreadable JSON is skipped entirely here, unlike in the transition list;
        // only two event types produce lacunas.
        for (ev in d.eventos) {
            val dj = try {
                JSONObject(ev.dadosJson)
            } catch (e: Exception) {
                continue
            }
            when (ev.tipo) {
                "lacuna_execucao" -> lacunas.add(
                    Lacuna(
                        inicioUtc = dj.optLong("inicio_utc_ms", ev.utcMs),
                        fimUtc = dj.optLong("fim_utc_ms", ev.utcMs),
                        motivo = buildString {
                            // CPU time arrives in ms and is shown as whole truncated seconds, so
                            // 500 ms prints "~0s" and 2999 ms prints "~2s".
                            val cpu = dj.optLong("cpu_suspensa_ms", 0L)
                            val tela = when {
                                // Without the key nothing is appended; with it, either state is
                                // named.
                                !dj.has("tela_ligada") -> ""
                                dj.optBoolean("tela_ligada") -> "tela ligada"
                                else -> "tela desligada"
                            }
                            append("app sem executar")
                            if (cpu > 0) append("; CPU suspensa ~").append(cpu / 1000).append("s")
                            if (tela.isNotEmpty()) append("; ").append(tela)
                            if (dj.optBoolean("doze")) append("; Doze")
                        },
                    )
                )

                "encerramento_incompleto" -> lacunas.add(
                    Lacuna(
                        inicioUtc = dj.optLong("ultimo_sinal_de_vida_utc_ms", ev.utcMs),
                        fimUtc = dj.optLong("detectado_utc_ms", ev.utcMs),
                        motivo = "processo encerrado sem parada normal (sessão interrompida)",
                    )
                )
            }
        }
        // Fallback for silences: a gap between consecutive medições above the interval plus 5 s
        // becomes a lacuna unless an existing one covers it with 1.5 s slack. With interval 1000,
        // a 20 s gap from 100 000 to 120 000 is covered by an event spanning 101 000..119 000
        // (start ≤ 101 500, end ≥ 118 500).
        for (i in 1 until d.medicoes.size) {
            val gap = d.medicoes[i].utcMs - d.medicoes[i - 1].utcMs
            if (gap > intervaloMs + 5_000) {
                val coberto = lacunas.any { l ->
                    l.inicioUtc <= d.medicoes[i - 1].utcMs + 1500 && l.fimUtc >= d.medicoes[i].utcMs - 1500
                }
                if (!coberto) {
                    lacunas.add(Lacuna(d.medicoes[i - 1].utcMs, d.medicoes[i].utcMs, "sem medições Wi-Fi por ${gap / 1000}s"))
                }
            }
        }
        // Event lacunas and silence lacunas are merged by start time; overlapping entries stay
        // separate.
        lacunas.sortBy { it.inicioUtc }

        // ---- correlações para hipóteses ----
        val icmpOk = (porTipo["icmp"] ?: emptyList()).filter { it.resultado == "ok" }.map { it.inicioUtcMs }.sorted()
        val icmpTodas = (porTipo["icmp"] ?: emptyList()).filter { Resultado.executada(it.resultado) }.map { it.inicioUtcMs }.sorted()
        val tcpFalhas = (porTipo["tcp"] ?: emptyList()).filter { Resultado.falha(it.resultado) }
        // A comparação só vale quando há ICMP executado ao lado.
        val tcpComIcmpVizinho = tcpFalhas.filter { existePerto(icmpTodas, it.inicioUtcMs, 2000L) }
        val tcpQuandoIcmpOk = tcpComIcmpVizinho.count { existePerto(icmpOk, it.inicioUtcMs, 2000L) }

        // Both event types are summed into one count.
        val desassociacoes = d.eventos.count { it.tipo == "wifi_desassociado" || it.tipo == "wifi_rede_perdida" }

        val analise = Analise(
            dados = d,
            inicioUtc = inicio,
            fimUtc = fim,
            resumos = resumos,
            amostrasWifi = d.medicoes.size,
            amostrasWifiComBssid = d.medicoes.count { it.bssid != null },
            tempoAssociadoMs = tempoAssoc,
            tempoSemWifiMs = tempoSemAssoc,
            bssidsDistintos = tempoPor.size,
            porBssid = porBssid,
            transicoes = transicoes,
            desassociacoes = desassociacoes,
            lacunas = lacunas,
            histRssi = faixas,
            ocorrencias = ocorrencias,
            sondasTransicao = sondasTransicao,
            sondasIndeterminadas = sondasIndeterminadas,
            tcpFalhaAvaliadas = tcpComIcmpVizinho.size,
            tcpFalhaComIcmpOk = tcpQuandoIcmpOk,
            hipoteses = emptyList(),
            janelaTransicaoMs = janelaMs,
            metricaRanking = metricaRanking,
        )
        // The hypotheses read the assembled analise; the lambda reuses the same sorted times and
        // window as the per-BSSID loop.
        return analise.copy(hipoteses = hipoteses(analise, sondasAvaliadas) { pertoDeTransicao(tempos, janelaMs, it) })
    }

    /**
     * The loop finds the first time ≥ t, or the last index if all are smaller; only that time and
     * its predecessor can be nearest to t. For [1000, 5000, 9000], t 6000 and window 1000: lo ends
     * at 2, 9000 fails, and |5000 − 6000| = 1000 passes.
     */
    private fun pertoDeTransicao(tempos: List<Long>, janelaMs: Long, t: Long): Boolean {
        if (tempos.isEmpty()) return false
        var lo = 0
        var hi = tempos.size - 1
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (tempos[mid] < t) lo = mid + 1 else hi = mid
        }
        return listOfNotNull(tempos.getOrNull(lo), tempos.getOrNull(lo - 1))
            .any { abs(it - t) <= janelaMs }
    }

    /**
     * Lower bound of t − janela; true when that element exists and is ≤ t + janela, so both ends
     * are inclusive and an empty list gives false. For [1000, 4000], t 3000 and window 2000: index
     * 0 is found and 1000 ≤ 5000.
     */
    private fun existePerto(sorted: List<Long>, t: Long, janelaMs: Long): Boolean {
        var lo = 0
        var hi = sorted.size
        while (lo < hi) {
            val mid = (lo + hi) / 2
            if (sorted[mid] < t - janelaMs) lo = mid + 1 else hi = mid
        }
        return lo < sorted.size && sorted[lo] <= t + janelaMs
    }

    /**
     * Sorting by start time makes consecutive failures form runs in time order.
     */
    private fun resumir(tipo: String, sondas: List<Sonda>, cfg: JSONObject): ResumoSonda {
        val ord = sondas.sortedBy { it.inicioUtcMs }
        val exec = ord.filter { Resultado.executada(it.resultado) }
        val ok = exec.count { it.resultado == "ok" }
        val falhas = exec.filter { it.resultado != "ok" }
        // Failure categories are the raw resultado strings of executed, non-ok sondas, sorted by
        // key.
        val cat = falhas.groupingBy { it.resultado }.eachCount().toSortedMap()
        val nao = ord.filter { it.resultado == "nao_executada" }
        // Not-executed sondas are grouped by agruparMotivo's label, not by their raw detalhe.
        val motivos = nao.groupingBy { agruparMotivo(it.detalhe) }.eachCount().toSortedMap()
        // The timeout only estimates where a run ends when no ok follows it; http and dns both use
        // the HTTP value.
        val timeout = when (tipo) {
            "icmp" -> cfg.optLong("icmp_timeout_ms", 2000L)
            "tcp" -> cfg.optLong("tcp_timeout_ms", 3000L)
            else -> cfg.optLong("http_timeout_ms", 5000L)
        }
        var indis = mutableListOf<Indisponibilidade>()
        // nao_suportado entries are removed, so they neither break nor extend a run; any other
        // result that Resultado.falha rejects ends the run.
        val seqSrc = ord.filter { it.resultado != "nao_suportado" }
        var i = 0
        var maiorN = 0
        var maiorMs = 0L
        while (i < seqSrc.size) {
            if (!Resultado.falha(seqSrc[i].resultado)) {
                i += 1; continue
            }
            val iniIdx = i
            while (i < seqSrc.size && Resultado.falha(seqSrc[i].resultado)) i += 1
            val n = i - iniIdx
            // A run counts as ended by success only when the very next sonda is ok. TCP failures
            // at 10 000, 11 000 and 12 000 followed by ok at 13 000 last 3000 ms; followed by
            // something else, the end is 12 000 + 3000 and the duration 5000 ms.
            val rec = seqSrc.getOrNull(i)?.takeIf { it.resultado == "ok" }
            val fim = rec?.inicioUtcMs ?: (seqSrc[i - 1].inicioUtcMs + timeout)
            val dur = fim - seqSrc[iniIdx].inicioUtcMs
            // The longest run is chosen by count, with ties going to the longer duration; single
            // failures compete too, although only runs of two or more become Indisponibilidade.
            if (n > maiorN) {
                maiorN = n; maiorMs = dur
            } else if (n == maiorN && dur > maiorMs) {
                maiorMs = dur
            }
            if (n >= 2) {
                val trecho = seqSrc.subList(iniIdx, i)
                indis.add(
                    Indisponibilidade(
                        tipo = tipo,
                        inicioUtc = seqSrc[iniIdx].inicioUtcMs,
                        fimUtc = fim,
                        falhas = n,
                        categorias = trecho.groupingBy { it.resultado }.eachCount(),
                        bssidIni = seqSrc[iniIdx].bssidIni,
                        bssidFim = trecho.last().bssidFim,
                        local = seqSrc[iniIdx].local,
                        rssiIni = seqSrc[iniIdx].rssiIni,
                        encerradaPorSucesso = rec != null,
                    )
                )
            }
        }
        // Outages are ordered longest first by their duracaoMs.
        indis = indis.sortedByDescending { it.duracaoMs }.toMutableList()
        // Duration statistics use only ok sondas that recorded a duration.
        val duracoes = exec.filter { it.resultado == "ok" }.mapNotNull { it.duracaoMs }
        return ResumoSonda(
            tipo = tipo,
            total = ord.size,
            executadas = exec.size,
            ok = ok,
            falhas = falhas.size,
            categorias = cat,
            naoExecutadas = nao.size,
            naoExecutadasMotivos = motivos,
            naoSuportadas = ord.count { it.resultado == "nao_suportado" },
            duracao = estat(duracoes),
            maiorSequencia = maiorN,
            maiorSequenciaMs = maiorMs,
            indisponibilidades = indis,
        )
    }

    /**
     * Substring tests run in order and the first match wins; null or unmatched detail falls into
     * "outro".
     */
    fun agruparMotivo(d: String?): String = when {
        d == null -> "outro"
        "sem rede Wi-Fi" in d -> "sem rede Wi-Fi"
        "atraso" in d -> "atraso de agendamento (CPU/processo pausado)"
        "em andamento" in d -> "tentativa anterior em andamento"
        "rede padrão" in d -> "rede padrão não é Wi-Fi (modo executável)"
        "não resolvido" in d -> "destino não resolvido"
        else -> "outro"
    }

    /**
     * A zero total yields a dash instead of dividing by zero.
     */
    private fun pct(parte: Int, total: Int): String =
        if (total == 0) "—" else Fmt.pct(parte * 100.0 / total)

    /**
     * Hipóteses com evidências, números e ressalvas — nunca conclusão pronta.
     * Limiares: coincidência temporal quando a taxa supera 2× a esperada
     * pelo acaso e há ≥ 3 falhas perto de trocas; sinal por faixa de RSSI;
     * BSSID destacado quando há ≥ 2 BSSIDs suficientes e o limite inferior
     * do primeiro supera a taxa média geral.
     */
    private fun hipoteses(
        a: Analise,
        sondas: List<Sonda>,
        pertoDeTransicao: (Long) -> Boolean,
    ): List<Hipotese> {
        val out = mutableListOf<Hipotese>()
        val tcp = a.resumos["tcp"]
        val icmp = a.resumos["icmp"]
        val falhas = sondas.filter { Resultado.falha(it.resultado) }
        // Clamped to 1 ms so the chance ratio in step 4 stays finite for a zero-length session.
        val dur = a.duracaoMs.coerceAtLeast(1L)

        // 1) Sem falhas: confirmar o saudável, com as ressalvas.
        if (falhas.isEmpty()) {
            // falhas comes from the non-DNS sondas passed in, so DNS failures never affect this
            // case.
            out += Hipotese(
                "Nenhuma falha observada nas sondas executadas",
                "ICMP: ${icmp?.executadas ?: 0} tentativas; TCP: ${tcp?.executadas ?: 0} tentativas; " +
                        "duração ${Fmt.duracao(a.duracaoMs)}.",
                "Ausência de falha nesta sessão não descarta falhas em outros horários, locais ou aparelhos.",
                1,
            )
        }

        // 2) ICMP vivo + TCP com falha.
        if (tcp != null && a.tcpFalhaAvaliadas >= 3 &&
            a.tcpFalhaComIcmpOk.toDouble() / a.tcpFalhaAvaliadas >= 0.30
        ) {
            // Needs at least 3 evaluated TCP failures with at least 30% having an ICMP ok; 4 of 10
            // qualifies, 2 of 10 does not.
            out += Hipotese(
                "Falhas TCP enquanto o ICMP respondia",
                "${a.tcpFalhaComIcmpOk} de ${a.tcpFalhaAvaliadas} falhas TCP (${pct(a.tcpFalhaComIcmpOk, a.tcpFalhaAvaliadas)}) " +
                        "tiveram resposta ICMP a até 2 s. Categorias TCP: " +
                        tcp.categorias.entries.joinToString { "${Fmt.resultado(it.key)} ${it.value}" } + ".",
                "Sugere que o caminho IP estava de pé e a falha foi no estabelecimento da conexão TCP " +
                        "(serviço/porta, firewall/estado de sessão, limite de conexões no servidor, " +
                        "ou perda seletiva). Não identifica qual.",
                5,
            )
        }
        // 3) Conexão recusada: o destino está ligado mas recusa aquela porta.
        if (tcp != null) {
            // A single refused TCP attempt is enough to add this hypothesis.
            val rec = tcp.categorias["recusada"] ?: 0
            if (rec > 0) out += Hipotese(
                "Conexões recusadas pelo destino (RST)",
                "${Fmt.qtd(rec, "tentativa recebeu", "tentativas receberam")} recusa ativa " +
                        "na porta ${a.dados.sessao.porta}.",
                "Recusa significa que algum equipamento respondeu com RST: o serviço pode estar " +
                        "parado/sem vagas, ou um firewall responde no lugar dele. A rede Wi-Fi " +
                        "entregou os pacotes nesses casos.",
                4,
            )
        }

        // 4) Coincidência temporal com trocas de BSSID.
        if (a.transicoes.isNotEmpty() && falhas.size >= 3) {
            // acaso is the share of the session covered by windows 2 × janela wide, overlaps not
            // removed, capped at 1. For 4 trocas, a 10 s window and 20 min: 80 000 / 1 200 000 ≈
            // 6.7%, so more than 13.3% of failures, and at least 3, must fall near trocas.
            val perto = falhas.count { pertoDeTransicao(it.inicioUtcMs) }
            val taxa = perto.toDouble() / falhas.size
            // Chance ao acaso de uma falha cair ao redor de alguma troca.
            val acaso = (a.transicoes.size * 2.0 * a.janelaTransicaoMs / dur).coerceAtMost(1.0)
            // Otherwise any nearby failure produces the weaker, weight-2 statement.
            if (perto >= 3 && taxa > 2 * acaso) out += Hipotese(
                "Falhas concentradas perto de trocas de BSSID",
                "$perto de ${falhas.size} falhas de sonda ICMP/TCP/HTTP (${pct(perto, falhas.size)}) " +
                        "ocorreram a até ${a.janelaTransicaoMs / 1000} s de uma das " +
                        Fmt.qtd(a.transicoes.size, "troca", "trocas") +
                        " de BSSID; essas janelas cobrem só ~${Fmt.num(acaso * 100)}% do tempo da sessão.",
                "Coincidência temporal com o roaming, não prova de defeito no AP. O intervalo " +
                        "registrado entre leituras não é a duração real do roaming 802.11.",
                5,
            ) else if (perto > 0) out += Hipotese(
                "Trocas de BSSID sem concentração clara de falhas",
                "$perto de ${falhas.size} falhas ficaram a até ${a.janelaTransicaoMs / 1000} s de trocas de BSSID " +
                        "(janelas cobrem ~${Fmt.num(acaso * 100)}% do tempo).",
                "Com poucas trocas ou poucas falhas a comparação é fraca.",
                2,
            )
        }

        // 5) Faixa de RSSI predominante no momento da falha.
        val comRssi = falhas.filter { it.rssiIni != null && it.resultado != "recusada" && it.resultado != "http_erro" }
        // Refused and HTTP-error results are excluded, and at least 5 failures with a known
        // starting RSSI are required.
        if (comRssi.size >= 5) {
            // The ≥ −67 and < −75 bands are disjoint, yet both can reach half: 3 strong and 3 weak
            // out of 6 add both hypotheses.
            val fortes = comRssi.count { it.rssiIni!! >= -67 }
            if (fortes * 2 >= comRssi.size) out += Hipotese(
                "Falhas com sinal forte",
                "$fortes de ${comRssi.size} falhas de rede com RSSI conhecido (${pct(fortes, comRssi.size)}) ocorreram com RSSI ≥ −67 dBm.",
                "RSSI é só a potência recebida pelo celular; não mede ruído, interferência, ocupação " +
                        "do canal nem como o AP recebe o celular. Sinal forte não descarta problema de rádio.",
                3,
            )
            val fracos = comRssi.count { it.rssiIni!! < -75 }
            if (fracos * 2 >= comRssi.size) out += Hipotese(
                "Falhas com sinal fraco",
                "$fracos de ${comRssi.size} falhas de rede com RSSI conhecido (${pct(fracos, comRssi.size)}) ocorreram com RSSI < −75 dBm.",
                "Cobertura fraca é compatível, mas o mesmo lugar pode ter outros fatores; compare " +
                        "com o tempo total passado com sinal fraco.",
                3,
            )
        }

        // 6) BSSID acima da taxa média da sessão (só com pelo menos dois BSSIDs suficientes).
        val suf = a.porBssid.filter { it.suficiente }
        // The session average follows the same metric the ranking used.
        val base = if (a.metricaRanking == "TCP") tcp else icmp
        if (suf.size >= 2 && base != null && base.executadas > 0) {
            val taxaMedia = base.falhas * 100.0 / base.executadas
            // After sorting, the first sufficient row has the highest lower bound among sufficient
            // rows; it is compared with the whole-session point rate, with a null bound read as 0.
            val top = suf.first()
            if ((top.limiteInferior ?: 0.0) > taxaMedia) {
                val m = if (a.metricaRanking == "TCP") top.tcp else top.icmp
                out += Hipotese(
                    "BSSID com taxa de falha acima da média da sessão",
                    "${top.nome ?: top.bssid}: ${m.falhas}/${m.exec} ${a.metricaRanking} " +
                            "(${Fmt.num(m.pct ?: 0.0)}%; limite inferior 95% " +
                            "${Fmt.num(top.limiteInferior)}%) contra ${Fmt.num(taxaMedia)}% no geral, " +
                            "em ${Fmt.duracao(top.tempoObsMs)} observados.",
                    "BSSID, lugar e horário andam juntos: a diferença pode ser do ambiente " +
                            "(paredes, obstáculos, equipamentos), do momento ou do AP. Repetir em outro " +
                            "horário e com outro aparelho antes de concluir.",
                    4,
                )
            }
        }

        // 7) Desassociações.
        if (a.desassociacoes > 0) out += Hipotese(
            "Perdas de associação/rede Wi-Fi",
            "${Fmt.qtd(a.desassociacoes, "evento", "eventos")} de desassociação ou perda da rede Wi-Fi; " +
                    "${Fmt.duracao(a.tempoSemWifiMs)} sem Wi-Fi associado.",
            "Tentativas durante a ausência de Wi-Fi aparecem como \"não executada — sem rede Wi-Fi\", " +
                    "não como perda de pacote.",
            4,
        )

        // 8) Lacunas de coleta.
        if (a.lacunas.isNotEmpty()) {
            // Overlapping lacunas each add their own span to this sum.
            val semMedir = a.lacunas.sumOf { it.fimUtc - it.inicioUtc }
            out += Hipotese(
                "Coleta com lacunas",
                "${Fmt.qtd(a.lacunas.size, "intervalo", "intervalos")} sem execução somando " +
                        "${Fmt.duracao(semMedir)}.",
                "Nesses intervalos não há medição: não conclua nada sobre a rede nesses trechos. Veja a seção Lacunas de coleta.",
                3,
            )
        }

        // 9) Qualidade de roteamento/validação Wi-Fi reportada pelo Android.
        val invalidadas = a.dados.medicoes.count { it.validada == false && it.associado }
        // Needs at least 30 unvalidated associated medições that are also at least 10% of all
        // associated ones, plus some ok ICMP or TCP; validada null does not count as unvalidated.
        if (invalidadas >= 30 && invalidadas * 10 >= a.dados.medicoes.count { it.associado } &&
            (icmp?.ok ?: 0) + (tcp?.ok ?: 0) > 0
        ) out += Hipotese(
            "Android marca o Wi-Fi como sem internet validada",
            "${Fmt.qtd(invalidadas, "medição", "medições")} com a rede Wi-Fi não validada pelo Android, " +
                    "enquanto o servidor local respondeu em outros momentos.",
            "\"Validada\" é o teste de internet do Android. Uma rede corporativa sem internet é " +
                    "normal e não indica que o servidor local esteja inacessível; porém alguns " +
                    "aparelhos preferem dados móveis nessa situação.",
            1,
        )

        // Only weight-1 hypotheses came before, so this fallback can sit next to the "no failure"
        // or "not validated" entries.
        if (out.none { it.peso >= 2 }) {
            val partes = listOfNotNull(
                icmp?.let { "ICMP ${it.falhas}/${it.executadas} sem resposta (${Fmt.pct(it.pctFalha)})" },
                tcp?.let { "TCP ${it.falhas}/${it.executadas} com falha (${Fmt.pct(it.pctFalha)})" },
            )
            out += Hipotese(
                "Nenhum padrão de falha relevante nesta sessão",
                partes.joinToString("; ") + " em ${Fmt.duracao(a.duracaoMs)}." +
                        if (falhas.count { it.classeBssid == "transicao" } > 0)
                            " ${Fmt.qtd(falhas.count { it.classeBssid == "transicao" }, "falha ocorreu", "falhas ocorreram")} durante troca de BSSID (esperado no roaming)."
                        else "",
                "Falhas isoladas são normais; repetir em outros horários e percursos antes de " +
                        "concluir que a rede está estável.",
                1,
            )
        }
        // The sort is stable, so hypotheses of equal weight keep the order they were added.
        return out.sortedByDescending { it.peso }
    }

    /**
     * Unlike optInt and optLong, which give 0 for a missing key, these return null for both
     * missing and JSON-null values.
     */
    private fun JSONObject.optIntOrNull(k: String): Int? = if (has(k) && !isNull(k)) optInt(k) else null
    private fun JSONObject.optLongOrNull(k: String): Long? = if (has(k) && !isNull(k)) optLong(k) else null
}
