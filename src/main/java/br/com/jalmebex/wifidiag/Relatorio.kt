/*
 * Builds the downloadable diagnostic package for one Wi-Fi session. gerar runs Analisador.analisar
 * once and passes that analysis to the writers. They produce an HTML report, a Markdown summary,
 * three CSV tables, a JSON-lines event log and a JSON metadata file; gerar then hashes these files
 * and writes them all as a single zip. The HTML report embeds its charts as inline SVG, and the
 * color map from coresBssid is shared by the timeline, the scatter chart, the legend and the
 * ranking table, so a BSSID keeps one color everywhere. All timestamps are written in the
 * session's own zone from Fmt.zona, and the order of steps in gerar decides which files appear in
 * the metadata list and which ones get hashed.
 */
package br.com.jalmebex.wifidiag

import java.io.OutputStream
import java.security.MessageDigest
import java.time.ZoneId
import java.util.Locale
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import org.json.JSONArray
import org.json.JSONObject

/**
 * Geração do pacote de relatório. [html] gera a página standalone (SVG inline) e
 * [gerar] o pacote .zip completo com metadados, manifesto e SHA-256.
 */
object Relatorio {

    /**
     * Schema tag written into metadados.json, manifesto.json and the footer of the HTML page.
     */
    const val ESQUEMA = "wifidiag-relatorio/1"

    /** Cores atribuídas aos BSSIDs nos gráficos. */
    private val paleta = listOf("#2f6fde", "#e0822c", "#2a9d6f", "#b8469b", "#8a6d1f",
        "#1f9bb5", "#c9463d", "#6b5bd6", "#5f8a2e", "#a0522d")

    /**
     * Builds the folder name that prefixes every zip entry, from the session id and its start time
     * in the session zone.
     */
    fun nomeBase(d: DadosSessao): String {
        val z = Fmt.zona(d.sessao.fusoId)
        // Keeps the first 16 characters of the Fmt.iso text, removes ':' and '-', and turns 'T'
        // into '_', so the time part holds only digits and one underscore.
        val t = Fmt.iso(d.sessao.inicioUtcMs, z).take(16).replace(":", "").replace("-", "").replace("T", "_")
        // Synthetic sessions get a visible suffix, so their packages cannot be mistaken for real
        // measurements by file name alone.
        return "wifidiag_sessao${d.sessao.id}_$t" + if (d.sintetico) "_SINTETICO" else ""
    }

    /** Gera o zip completo em [saida]. Retorna a análise usada. */
    fun gerar(d: DadosSessao, saida: OutputStream, geradoEmUtc: Long = System.currentTimeMillis()): Analise {
        // The analysis is computed once; html, markdown and metadados all read this same object,
        // and it is also returned to the caller.
        val a = Analisador.analisar(d)
        val z = Fmt.zona(d.sessao.fusoId)
        val base = nomeBase(d)
        // Insertion order is kept, so the zip entries, the manifest list and SHA256SUMS.txt all
        // follow the order in which files are added below.
        val arquivos = linkedMapOf<String, ByteArray>()
        // The page is written as plain UTF-8 without a byte order mark; its head already declares
        // charset utf-8.
        arquivos["relatorio.html"] = html(a, z, geradoEmUtc).toByteArray(Charsets.UTF_8)
        // Markdown and CSV files get a byte order mark, matching the "csv" convention written into
        // the metadata.
        arquivos["resumo.md"] = comBom(markdown(a, z, geradoEmUtc))
        arquivos["sondas.csv"] = comBom(csvSondas(d, z))
        arquivos["medicoes_wifi.csv"] = comBom(csvMedicoes(d, z))
        arquivos["varreduras.csv"] = comBom(csvVarreduras(d, z))
        // One JSON object per line, without a byte order mark.
        arquivos["eventos.jsonl"] = jsonlEventos(d, z).toByteArray(Charsets.UTF_8)
        // The list handed to metadados holds the files added so far plus metadados.json itself.
        // manifesto.json and SHA256SUMS.txt are added later, so they never appear in it.
        arquivos["metadados.json"] = metadados(a, z, geradoEmUtc, arquivos.keys + "metadados.json")
            .toString(2).toByteArray(Charsets.UTF_8)
        // manifesto do próprio conteúdo
        val manifesto = JSONObject().put("esquema", ESQUEMA).put("algoritmo", "SHA-256")
            .put("gerado_em", Fmt.iso(geradoEmUtc, z)).put("obs",
                "hash de cada arquivo deste pacote (exceto este manifesto e SHA256SUMS.txt)")
        // The manifest array and the checksum text are filled in the same pass, so both list the
        // same files in the same order.
        val lin = JSONArray(); val sums = StringBuilder()
        arquivos.forEach { (nome, bytes) ->
            val h = sha256(bytes)
            // Records the byte count and lowercase hex digest of each file as it will be stored in
            // the zip.
            lin.put(JSONObject().put("arquivo", nome).put("bytes", bytes.size).put("sha256", h))
            // Each line follows the "hash, two spaces, name" layout read by common checksum tools.
            sums.append(h).append("  ").append(nome).append('\n')
        }
        manifesto.put("arquivos", lin)
        // Added only after the hashing loop, so the manifest and the checksum file do not hash
        // themselves or each other, as the "obs" text states.
        arquivos["manifesto.json"] = manifesto.toString(2).toByteArray(Charsets.UTF_8)
        arquivos["SHA256SUMS.txt"] = sums.toString().toByteArray(Charsets.UTF_8)

        // Closing the ZipOutputStream through use also closes saida, so the caller cannot write
        // anything more to that stream afterwards.
        ZipOutputStream(saida).use { zip ->
            arquivos.forEach { (nome, bytes) ->
                val ze = ZipEntry("$base/$nome")
                // Every entry carries the same timestamp, the generation time also printed inside
                // the reports.
                ze.time = geradoEmUtc
                zip.putNextEntry(ze); zip.write(bytes); zip.closeEntry()
            }
        }
        return a
    }

    /**
     * Prepends the three-byte UTF-8 byte order mark to the encoded text.
     */
    private fun comBom(t: String): ByteArray = byteArrayOf(0xEF.toByte(), 0xBB.toByte(), 0xBF.toByte()) +
            t.toByteArray(Charsets.UTF_8)

    /**
     * Hex-encodes the 32-byte SHA-256 digest as 64 lowercase characters; "%02x" writes negative
     * Kotlin bytes as their unsigned value, so every byte becomes exactly two digits.
     */
    fun sha256(b: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(b).joinToString("") { "%02x".format(it) }

    // ---------- escritores ----------

    private fun csv(v: Any?): String {
        // A null becomes an empty field, which is how the "nulos" convention marks missing data;
        // it is never written as zero.
        if (v == null) return ""
        val s = v.toString()
        // Only text holding a comma, quote, CR or LF is quoted, with inner quotes doubled. For
        // example, a"b becomes "a""b", while plain text passes through unchanged.
        return if (s.any { it == ',' || it == '"' || it == '\n' || it == '\r' })
            "\"" + s.replace("\"", "\"\"") + "\"" else s
    }

    /**
     * Builds one CSV record: each value goes through csv, the values are joined by commas, and a
     * newline ends the record.
     */
    private fun linha(vararg v: Any?) = v.joinToString(",") { csv(it) } + "\n"

    /**
     * Writes one row per probe in the order of d.sondas. Each row gives times both as
     * zone-formatted text and, for the start, as raw UTC milliseconds.
     */
    fun csvSondas(d: DadosSessao, z: ZoneId): String = buildString {
        append(linha("sessao", "tipo", "seq", "planejado", "inicio", "inicio_utc_ms", "duracao_ms", "resultado",
            "detalhe", "rede", "bssid_inicio", "bssid_fim", "classe_bssid", "ap_nome", "rssi_inicio_dbm", "ssid",
            "ip_local", "porta_local", "ip_remoto", "porta_remota", "http_status"))
        d.sondas.forEach { s ->
            append(linha(d.sessao.id, s.tipo, s.seq, Fmt.iso(s.planejadoUtcMs, z), Fmt.iso(s.inicioUtcMs, z),
                s.inicioUtcMs,
                s.duracaoMs?.let { String.format(Locale.ROOT, "%.3f", it) }, s.resultado, s.detalhe, s.rede,
                s.bssidIni, s.bssidFim, s.classeBssid, s.bssidIni?.let { d.aps[it]?.nome }, s.rssiIni, s.ssid,
                s.ipLocal, s.portaLocal, s.ipRemoto, s.portaRemota, s.httpStatus))
        }
    }

    /**
     * Writes one row per Wi-Fi reading. The band comes from Canal.faixa on the frequency, and the
     * AP name comes from the registered AP list.
     */
    fun csvMedicoes(d: DadosSessao, z: ZoneId): String = buildString {
        append(linha("sessao", "momento", "utc_ms", "associado", "ssid", "bssid", "bssid_motivo_nulo",
            "ap_nome", "rssi_dbm", "freq_mhz", "canal", "faixa", "padrao", "taxa_enlace_mbps",
            "taxa_enlace_rx_mbps", "taxa_enlace_tx_mbps", "ip_local", "rede_padrao", "wifi_validada_android"))
        d.medicoes.forEach { m ->
            append(linha(d.sessao.id, Fmt.iso(m.utcMs, z), m.utcMs, m.associado, m.ssid, m.bssid, m.bssidMotivo,
                m.bssid?.let { d.aps[it]?.nome }, m.rssi, m.freqMhz, m.canal,
                Canal.faixa(m.freqMhz), m.padrao, m.linkMbps, m.rxMbps, m.txMbps, m.ipLocal, m.redePadrao,
                m.validada))
        }
    }

    /**
     * Writes one row per scan result. It keeps both the time the app read the result and the time
     * given for when the radio saw it, plus the age field.
     */
    fun csvVarreduras(d: DadosSessao, z: ZoneId): String = buildString {
        append(linha("sessao", "lido_em", "visto_pelo_radio_em", "idade_ms", "bssid", "ap_nome", "ssid",
            "rssi_dbm", "freq_mhz", "canal", "associado_no_momento"))
        d.varreduras.forEach { v ->
            append(linha(d.sessao.id, Fmt.iso(v.capturadoUtcMs, z), Fmt.iso(v.resultadoUtcMs, z), v.idadeMs,
                v.bssid, d.aps[v.bssid]?.nome, v.ssid, v.rssi, v.freqMhz, v.canal, v.associado))
        }
    }

    /**
     * Writes every event as a standalone JSON line, with the session id and both the formatted
     * time and the raw UTC time.
     */
    fun jsonlEventos(d: DadosSessao, z: ZoneId): String = buildString {
        d.eventos.forEach { ev ->
            val dados = try { JSONObject(ev.dadosJson) } catch (e: Exception) { JSONObject().put("bruto", ev.dadosJson) }
            append(JSONObject().put("sessao", d.sessao.id).put("momento", Fmt.iso(ev.utcMs, z))
                .put("utc_ms", ev.utcMs).put("tipo", ev.tipo).put("dados", dados).toString())
            append('\n')
        }
    }

    /**
     * Builds metadados.json: session fields, the stored configuration and capability objects, the
     * AP registry, the file list and fixed text explaining the conventions used in every file.
     */
    private fun metadados(a: Analise, z: ZoneId, gerado: Long, nomes: Collection<String>): JSONObject {
        val s = a.dados.sessao
        // Capabilities and configuration that fail to parse become empty objects, so the metadata
        // is still written.
        val cap = try { JSONObject(s.capacidadesJson) } catch (e: Exception) { JSONObject() }
        val cfg = try { JSONObject(s.configJson) } catch (e: Exception) { JSONObject() }
        return JSONObject()
            .put("esquema", ESQUEMA)
            .put("dados_sinteticos", a.dados.sintetico)
            .put("gerado_em", Fmt.iso(gerado, z))
            .put("app_versao", a.dados.appVersao)
            .put("sessao", JSONObject().put("id", s.id).put("nome", s.nome ?: JSONObject.NULL)
                .put("operador_aparelho", s.operador ?: JSONObject.NULL).put("destino", s.destino)
                .put("porta_tcp", s.porta ?: JSONObject.NULL).put("http_url", s.httpUrl ?: JSONObject.NULL)
                .put("inicio", Fmt.iso(s.inicioUtcMs, z)).put("fim", s.fimUtcMs?.let { Fmt.iso(it, z) } ?: JSONObject.NULL)
                .put("status", s.status).put("motivo_fim", s.fimMotivo ?: JSONObject.NULL)
                .put("fuso", s.fusoId))
            .put("configuracao", cfg)
            .put("capacidades", cap)
            .put("cadastro_aps", JSONArray(a.dados.aps.values.map {
                JSONObject().put("bssid", it.bssid).put("nome", it.nome).put("local", it.local ?: JSONObject.NULL)
                    .put("obs", it.obs ?: JSONObject.NULL)
            }))
            .put("arquivos", JSONArray(nomes.toList()))
            .put("convencoes", JSONObject()
                .put("horarios", "ISO 8601 com fuso do aparelho; colunas *_utc_ms = milissegundos desde 1970 em UTC")
                .put("duracoes", "medidas com relógio monotônico (elapsedRealtime), imunes a ajuste de hora")
                .put("nulos", "campo vazio = dado indisponível; nunca substituído por zero. Motivo em *_motivo ou detalhe")
                .put("csv", "separador vírgula, decimal ponto, UTF-8 com BOM")
                .put("denominador", "percentuais de falha usam só tentativas executadas; 'nao_executada' e 'nao_suportado' ficam fora")
                .put("classe_bssid", "estavel = mesmo BSSID no início e no fim da sonda; transicao = trocou; indeterminado = BSSID desconhecido em uma das pontas")
                .put("resultados", JSONObject()
                    .put("ok", "resposta recebida / handshake concluído / HTTP < 400")
                    .put("timeout", "sem resposta no tempo limite")
                    .put("recusada", "destino respondeu RST (porta fechada ou recusa ativa)")
                    .put("sem_rota", "EHOSTUNREACH/ENETUNREACH")
                    .put("rede_perdida", "a rede Wi-Fi deixou de existir durante o teste")
                    .put("reset", "conexão reiniciada durante o handshake")
                    .put("nao_executada", "tentativa não feita (sem Wi-Fi, CPU pausada, anterior em andamento…) — não é perda")
                    .put("nao_suportado", "o aparelho não permite o teste (ex.: ICMP)"))
                .put("fechamento_tcp", "cada conexão TCP de teste é fechada pelo próprio app (FIN parte do celular); ip_local/porta_local identificam essas conexões no tcpdump"))
            .put("limitacoes", cap.optJSONArray("limitacoes") ?: JSONArray())
            .put("nao_e_pcap", "este pacote não contém captura de pacotes; são resultados de sondas e leituras de APIs do Android")
    }

    // ---------- Markdown ----------

    fun markdown(a: Analise, z: ZoneId, gerado: Long): String = buildString {
        // Renders the Markdown summary from the same analysis as the HTML page, with shorter
        // tables and no charts.
        val s = a.dados.sessao
        // The synthetic warning goes first, so it cannot be missed even when only the top of the
        // file is read.
        if (a.dados.sintetico) append("> **DADOS SINTÉTICOS** — exemplo gerado por programa para mostrar o formato. Não é medição real.\n\n")
        append("# Diagnóstico Wi-Fi — ${s.nome ?: "sessão ${s.id}"}\n\n")
        append("- Período: ${Fmt.dataHora(a.inicioUtc, z)} a ${Fmt.dataHora(a.fimUtc, z)} (${Fmt.offset(a.inicioUtc, z)}), ${Fmt.duracao(a.duracaoMs)}\n")
        append("- Destino: `${s.destino}`${s.porta?.let { " porta TCP $it" } ?: " (sem porta TCP)"}${s.httpUrl?.let { " · HTTP `$it`" } ?: ""}\n")
        s.operador?.let { append("- Aparelho/operador: $it\n") }
        append("- Situação da sessão: ${statusSessao(s.status)}${s.fimMotivo?.let { " ($it)" } ?: ""}\n\n")
        append("## Números\n\n")
        // The second row is the Markdown alignment row; "---:" right-aligns the numeric columns.
        append("| Sonda | Executadas | Sem sucesso | % | Não executadas | Mediana | p95 | Máx. | Maior sequência de falhas |\n|---|---:|---:|---:|---:|---:|---:|---:|---|\n")
        // One row per probe summary, in the iteration order of a.resumos. Unsupported attempts are
        // appended to the not-executed count only when there are any.
        a.resumos.values.forEach { r ->
            append("| ${r.tipo.uppercase()} | ${r.executadas} | ${r.falhas} | ${Fmt.pct(r.pctFalha)} | ${r.naoExecutadas}" +
                "${if (r.naoSuportadas > 0) " (+${r.naoSuportadas} não suportado)" else ""} | ${Fmt.ms(r.duracao.mediana)} | " +
                "${Fmt.ms(r.duracao.p95)} | ${Fmt.ms(r.duracao.max)} | ${r.maiorSequencia} (${Fmt.duracao(r.maiorSequenciaMs)}) |\n")
        }
        append("\nBSSIDs distintos: ${a.bssidsDistintos} · trocas de BSSID: ${a.transicoes.size} · perdas de Wi-Fi: " +
                "${a.desassociacoes} · lacunas de coleta: ${a.lacunas.size} · locais/ocorrências marcados: ${a.ocorrencias.size}\n\n")

        append("## Hipóteses (com evidência — não são diagnóstico)\n\n")
        a.hipoteses.forEach { h -> append("- **${h.titulo}.** ${h.evidencia} _Ressalva: ${h.ressalva}_\n") }

        append("\n## Por BSSID (ranking por ${a.metricaRanking}, só com amostra suficiente)\n\n")
        append("| BSSID | AP | Tempo | RSSI mediana | ICMP falhas/exec | TCP falhas/exec | Lim. inf. 95% | Amostra |\n")
        append("|---|---|---:|---:|---:|---:|---:|---|\n")
        // At most 30 BSSIDs are listed; the HTML page shows all of them.
        a.porBssid.take(30).forEach { b ->
            append("| `${b.bssid}` | ${b.nome ?: ""} | ${Fmt.duracao(b.tempoObsMs)} | ${Fmt.num(b.rssi.mediana, 0)} | " +
                "${b.icmp.falhas}/${b.icmp.exec} | ${b.tcp.falhas}/${b.tcp.exec} | ${Fmt.pct(b.limiteInferior)} | " +
                "${if (b.suficiente) "suficiente" else "insuficiente"} |\n")
        }

        if (a.ocorrencias.isNotEmpty()) {
            append("\n## Locais e ocorrências marcados\n\n| Hora | Local informado | BSSID / AP | RSSI | Observação |\n|---|---|---|---:|---|\n")
            a.ocorrencias.forEach { ev ->
                val j = try { JSONObject(ev.dadosJson) } catch (e: Exception) { JSONObject() }
                // optString returns "" for a missing key and "null" for a JSON null value, so both
                // are treated as absent.
                val bssid = j.optString("bssid").let { if (it.isNullOrBlank() || it == "null") null else it }
                append("| ${Fmt.hora(ev.utcMs, z)} | ${j.optString("local").let { if (it.isNullOrBlank() || it == "null") "—" else it }} | " +
                    "${bssid?.let { "`$it` ${a.dados.aps[it]?.nome ?: ""}" } ?: "—"} | " +
                    "${j.optString("rssi").let { if (it.isNullOrBlank() || it == "null") "—" else it }} | " +
                    "${j.optString("nota").let { if (it.isNullOrBlank() || it == "null") "" else it }} |\n")
            }
        }

        append("\n## Lacunas de coleta\n\n")
        // When there are no gaps the loop below adds nothing, so this line is the whole section.
        if (a.lacunas.isEmpty()) append("Nenhuma lacuna detectada.\n")
        // Lists only the first 100 gaps.
        a.lacunas.take(100).forEach { g ->
            append("- ${Fmt.hora(g.inicioUtc, z)} → ${Fmt.hora(g.fimUtc, z)} (${Fmt.duracao(g.fimUtc - g.inicioUtc)}): ${g.motivo}\n")
        }
        // The footer points readers to the HTML page and the raw CSV/JSONL files for detail.
        append("\n---\nGerado em ${Fmt.dataHora(gerado, z)} pelo wifidiag ${a.dados.appVersao}. " +
                "Detalhes no relatorio.html; dados brutos nos CSV/JSONL.\n")
    }

    /**
     * Maps stored session statuses to readable text; any other status is shown unchanged.
     */
    private fun statusSessao(s: String) = when (s) {
        "ativa" -> "em andamento"; "encerrada" -> "encerrada normalmente"
        "interrompida" -> "INTERROMPIDA (encerramento incompleto)"; else -> s
    }

    // ---------- HTML standalone ----------

    fun html(a: Analise, z: ZoneId, gerado: Long): String {
        // Assembles the whole standalone page in one StringBuilder: a fixed head with inline CSS,
        // then sections in fixed order, ending with the inline SVG charts and tables.
        val s = a.dados.sessao
        // The initial capacity of 64 Ki characters only reduces reallocations while the page
        // grows.
        val h = StringBuilder(65536)
        // Appends one summary card; classe selects the CSS color class ("fa" red, "ok" green, "ne"
        // muted).
        fun kpi(valor: String, rotulo: String, classe: String = "") =
            h.append("<div class=\"kpi\"><b class=\"$classe\">$valor</b><span>$rotulo</span></div>")

        // All styles are inline, with CSS variables for colors and a dark variant under
        // prefers-color-scheme. The SVG charts use these variables, so they follow the page theme.
        h.append("""<!doctype html><html lang="pt-BR"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1">
<title>${Fmt.html("Diagnóstico Wi-Fi — ${s.nome ?: "sessão ${s.id}"}")}</title><style>
:root{--bg:#f6f7f9;--card:#fff;--tx:#1b1f24;--mut:#5d6672;--bd:#dde1e6;--ok:#2a9d6f;--fa:#d0453b;--ne:#a7afb9;--wa:#e0922c;--ac:#2f6fde}
@media (prefers-color-scheme:dark){:root{--bg:#121417;--card:#1b1e23;--tx:#e6e8eb;--mut:#9aa3ad;--bd:#2d3239;--ok:#3cc28c;--fa:#ff6b5f;--ne:#5b636d;--wa:#f0a64a;--ac:#6f9ef0}}
*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--tx);font:15px/1.5 system-ui,-apple-system,"Segoe UI",Roboto,sans-serif}
main{max-width:1180px;margin:0 auto;padding:16px}h1{font-size:1.5rem;margin:.2em 0}h2{font-size:1.15rem;margin:1.6em 0 .5em;padding-bottom:.2em;border-bottom:1px solid var(--bd)}
.mut{color:var(--mut)}.card{background:var(--card);border:1px solid var(--bd);border-radius:10px;padding:14px;margin:10px 0}
.kpis{display:grid;grid-template-columns:repeat(auto-fill,minmax(170px,1fr));gap:10px}.kpi{background:var(--card);border:1px solid var(--bd);border-radius:10px;padding:10px 12px}
.kpi b{display:block;font-size:1.35rem}.kpi span{color:var(--mut);font-size:.85rem}
.sint{background:#fff3cd;color:#5c4400;border:2px solid #e0b400;padding:10px 14px;border-radius:8px;font-weight:600}
table{border-collapse:collapse;width:100%;font-size:.88rem}th,td{padding:5px 7px;border-bottom:1px solid var(--bd);text-align:left;vertical-align:top}
th{position:sticky;top:0;background:var(--card)}td.n,th.n{text-align:right;font-variant-numeric:tabular-nums}
.tw{overflow-x:auto;max-height:560px;overflow-y:auto;border:1px solid var(--bd);border-radius:8px;background:var(--card)}
.hip{border-left:4px solid var(--ac);padding:8px 12px;margin:8px 0;background:var(--card);border-radius:0 8px 8px 0}.hip p{margin:.2em 0}
.fa{color:var(--fa);font-weight:600}.ok{color:var(--ok)}.ne{color:var(--mut)}code{font-size:.85em}
svg{display:block;width:100%;height:auto}.graf{overflow-x:auto}.graf svg{min-width:720px}svg text{fill:var(--mut);font-size:11px}.leg{display:flex;flex-wrap:wrap;gap:4px 14px;font-size:.82rem;margin-top:6px}
.leg i{display:inline-block;width:12px;height:12px;border-radius:2px;margin-right:4px;vertical-align:-1px}
details summary{cursor:pointer;font-weight:600;margin:8px 0}
</style></head><body><main>
""")
        if (a.dados.sintetico) h.append("<p class=\"sint\">DADOS SINTÉTICOS — exemplo gerado por programa para demonstrar o formato do relatório. Nenhum número abaixo é medição real.</p>")
        h.append("<h1>${Fmt.html("Diagnóstico Wi-Fi — ${s.nome ?: "sessão ${s.id}"}")}</h1>")

        // Contexto do aparelho
        val cap = try { JSONObject(s.capacidadesJson) } catch (e: Exception) { JSONObject() }
        // Device details are optional; without the "aparelho" object the second line of the header
        // is omitted.
        val dv = cap.optJSONObject("aparelho")
        h.append("<p class=\"mut\">${Fmt.dataHora(a.inicioUtc, z)} → ${Fmt.dataHora(a.fimUtc, z)} " +
                "(UTC${Fmt.offset(a.inicioUtc, z)}) · ${Fmt.duracao(a.duracaoMs)} · " +
                "destino <code>${Fmt.html(s.destino)}</code>${s.porta?.let { " porta TCP <code>$it</code>" } ?: " (sem teste TCP)"}" +
                "${s.httpUrl?.let { " · HTTP <code>${Fmt.html(it)}</code>" } ?: ""}" +
                "${s.operador?.let { " · ${Fmt.html(it)}" } ?: ""}" +
                "${if (dv != null) "<br>${Fmt.html(dv.optString("fabricante"))} ${Fmt.html(dv.optString("modelo"))} · Android ${Fmt.html(dv.optString("android"))} (API ${dv.optInt("api")}) · app ${Fmt.html(a.dados.appVersao)}" else ""}" +
                " · sessão ${statusSessao(s.status)}</p>")

        // KPIs
        h.append("<h2>Resumo executivo</h2><div class=\"kpis\">")
        kpi(Fmt.duracao(a.duracaoMs), "tempo observado")
        // ICMP shows "não suportado" only when nothing was executed and at least one attempt was
        // unsupported; otherwise it shows the failure percentage like TCP and HTTP.
        a.resumos["icmp"]?.let { if (it.executadas == 0 && it.naoSuportadas > 0) kpi("não suportado", "ICMP neste aparelho", "ne")
            else kpi(Fmt.pct(it.pctFalha), "ICMP sem resposta (${it.falhas}/${it.executadas})", if (it.falhas > 0) "fa" else "ok") }
        a.resumos["tcp"]?.let { kpi(Fmt.pct(it.pctFalha), "TCP com falha (${it.falhas}/${it.executadas})", if (it.falhas > 0) "fa" else "ok") }
        a.resumos["http"]?.let { kpi(Fmt.pct(it.pctFalha), "HTTP com falha (${it.falhas}/${it.executadas})", if (it.falhas > 0) "fa" else "ok") }
        // DNS outages are left out of the longest-outage figure. With no outages at all,
        // maiorIndisp is null and the card shows "—".
        val maiorIndisp = a.resumos.values.filterNot { it.tipo == "dns" }.flatMap { it.indisponibilidades }.maxByOrNull { it.duracaoMs }
        kpi(maiorIndisp?.let { Fmt.duracao(it.duracaoMs) } ?: "—", "maior indisponibilidade observada" +
                (maiorIndisp?.let { " (${it.tipo.uppercase()})" } ?: ""))
        kpi("${a.bssidsDistintos}", "BSSIDs associados")
        kpi("${a.transicoes.size}", "trocas de BSSID")
        kpi("${a.desassociacoes}", "perdas de Wi-Fi")
        kpi("${a.ocorrencias.size}", "locais/ocorrências marcados")
        // The gap count turns red as soon as there is at least one gap.
        kpi("${a.lacunas.size}", "lacunas de coleta", if (a.lacunas.isNotEmpty()) "fa" else "")
        h.append("</div>")
        h.append("<p class=\"mut\">Percentuais usam só tentativas executadas. Tentativas não executadas " +
                "(sem Wi-Fi, app pausado, tentativa anterior em andamento) aparecem à parte e não contam como perda. " +
                "Perda nas sondas ICMP não equivale à perda total de pacotes da rede.</p>")

        // Hipóteses
        h.append("<h2>Hipóteses com evidências</h2><p class=\"mut\">Pontos para investigar, gerados por regras " +
                "simples a partir dos números desta sessão. Não são diagnóstico: nenhuma delas afirma defeito de rádio, " +
                "interferência ou problema no servidor.</p>")
        a.hipoteses.forEach { hi ->
            h.append("<div class=\"hip\"><p><b>${Fmt.html(hi.titulo)}</b></p><p>${Fmt.html(hi.evidencia)}</p>" +
                    "<p class=\"mut\">Ressalva: ${Fmt.html(hi.ressalva)}</p></div>")
        }

        // Gráfico principal
        h.append("<h2>Gráficos</h2>")
        // Colors are computed once and reused by every chart, the legend and the ranking table, so
        // a BSSID looks the same everywhere.
        val cores = coresBssid(a)
        h.append("<div class=\"card\"><b>Linha do tempo da sessão</b>")
        h.append("<div class=\"graf\">").append(svgLinhaTempo(a, z, a.inicioUtc, a.fimUtc, cores)).append("</div>")
        h.append(legenda(a, cores)).append("</div>")
        // Detalhe por hora se a sessão for longa
        if (a.duracaoMs > 75 * 60_000L) {
            // Sessions longer than 75 minutes also get one timeline per hour. For example, 2 h 10
            // min yields three charts, the last covering 10 minutes.
            h.append("<details><summary>Detalhe por hora</summary>")
            var t = a.inicioUtc
            while (t < a.fimUtc) {
                // The last chunk is clipped at the session end, which also ends the loop.
                val fim = minOf(t + 3_600_000L, a.fimUtc)
                h.append("<div class=\"card\"><b>${Fmt.hora(t, z)} → ${Fmt.hora(fim, z)}</b>")
                h.append("<div class=\"graf\">").append(svgLinhaTempo(a, z, t, fim, cores)).append("</div></div>")
                t = fim
            }
            h.append("</details>")
        }
        // Dispersão de tempos
        h.append("<div class=\"card\"><b>Tempo de resposta ICMP e de conexão TCP (sucessos)</b>")
        h.append("<div class=\"graf\">").append(svgDispersao(a, z, cores)).append("</div></div>")
        // Histograma de RSSI
        h.append("<div class=\"card\"><b>Distribuição de RSSI (medições do BSSID associado)</b>")
        h.append("<div class=\"graf\">").append(svgHistograma(a)).append("</div></div>")

        // Tabela de sondas
        h.append("<h2>Sondas</h2><div class=\"tw\"><table><tr><th>Sonda</th><th class=n>Tentativas</th>" +
                "<th class=n>Executadas</th><th class=n>Sucesso</th><th class=n>Sem sucesso</th>" +
                "<th class=n>%</th><th>Categorias</th><th class=n>Mediana</th><th class=n>p95</th>" +
                "<th class=n>Máx.</th><th>Maior sequência</th><th>Não executadas</th></tr>")
        // The category cell lists every result category with its count; the last cell adds the
        // reasons for not-executed attempts below the total.
        a.resumos.values.forEach { r ->
            h.append("<tr><td>${r.tipo.uppercase()}</td><td class=n>${r.total}</td><td class=n>${r.executadas}</td>" +
                "<td class=n>${r.ok}</td><td class=n>${r.falhas}</td><td class=n>${Fmt.pct(r.pctFalha)}</td>" +
                "<td>${r.categorias.entries.joinToString("<br>") { "${Fmt.resultado(it.key)}: ${it.value}" }}</td>" +
                "<td class=n>${Fmt.ms(r.duracao.mediana)}</td><td class=n>${Fmt.ms(r.duracao.p95)}</td>" +
                "<td class=n>${Fmt.ms(r.duracao.max)}</td><td>${r.maiorSequencia} falhas (${Fmt.duracao(r.maiorSequenciaMs)})</td>" +
                "<td>${r.naoExecutadas}${r.naoExecutadasMotivos.entries.joinToString("") { "<br><span class=mut>${Fmt.html(it.key)}: ${it.value}</span>" }}" +
                "${if (r.naoSuportadas > 0) "<br>não suportado: ${r.naoSuportadas}" else ""}</td></tr>")
        }
        h.append("</table></div>")
        // Uses the capability's ICMP description; when the "icmp" object is absent, the text shown
        // is "—".
        val icmpCap = cap.optJSONObject("icmp")?.optString("descricao") ?: "—"
        h.append("<p class=\"mut\">ICMP: ${Fmt.html(icmpCap)}. RTT/tempo de conexão medidos com relógio monotônico. " +
                "Sucesso TCP = handshake concluído; não prova que a aplicação do servidor responde. " +
                "Cada conexão de teste é fechada pelo próprio app (o FIN parte do celular) — não é falha.</p>")
        // This note appears only when some probes were left out of the per-BSSID attribution.
        if (a.sondasTransicao + a.sondasIndeterminadas > 0)
            h.append("<p class=\"mut\">${a.sondasTransicao} sondas tiveram troca de BSSID durante o teste (classe " +
                    "\"transição\") e ${a.sondasIndeterminadas} não tinham BSSID conhecido em uma das pontas " +
                    "(\"indeterminado\"): essas não são atribuídas a nenhum BSSID.</p>")

        // Ranking por BSSID
        h.append("<h2>Por BSSID</h2><p class=\"mut\">Ordenado pelo limite inferior do intervalo de confiança de 95% " +
                "(Wilson) da taxa de falha ${a.metricaRanking}: um BSSID com poucas amostras não aparece como " +
                "\"pior\" só por acaso. Amostra suficiente = ≥ 2 min observados e ≥ " +
                "${if (a.metricaRanking == "TCP") "30 tentativas TCP" else "60 tentativas ICMP"}. " +
                "Um AP físico pode anunciar vários BSSIDs (um por rádio/SSID) — use o cadastro de APs para " +
                "agrupá-los pelo nome.</p>")
        h.append("<div class=\"tw\"><table><tr><th>#</th><th>BSSID</th><th>AP (cadastro)</th><th>SSID · faixa</th>" +
                "<th class=n>Tempo obs.</th><th class=n>Amostras Wi-Fi</th><th class=n>RSSI mediana / mín.</th>" +
                "<th class=n>ICMP falhas/exec</th><th class=n>TCP falhas/exec</th><th>Categorias TCP</th>" +
                "<th class=n>Lim. inf. 95%</th><th class=n>Entradas/saídas</th>" +
                "<th class=n>Falhas perto de troca</th><th>Amostra</th></tr>")
        // The rank counts only BSSIDs with enough samples. Insufficient rows keep their position
        // in a.porBssid but show "—" instead of a number.
        var rank = 0
        a.porBssid.forEach { b ->
            val r = if (b.suficiente) ++rank else "—"
            // The color square appears only for BSSIDs that coresBssid gave a color to.
            h.append("<tr><td>$r</td><td><code>${Fmt.html(b.bssid)}</code>${cores[b.bssid]?.let { " <i style=\"display:inline-block;width:10px;height:10px;background:$it;border-radius:2px\"></i>" } ?: ""}</td>" +
                "<td>${Fmt.html(b.nome ?: "")}${b.localCadastro?.let { "<br><span class=mut>${Fmt.html(it)}</span>" } ?: ""}</td>" +
                "<td>${Fmt.html(b.ssid ?: "")}${Canal.faixa(b.freq)?.let { " · $it" } ?: ""}${Canal.de(b.freq)?.let { " ch $it" } ?: ""}</td>" +
                "<td class=n>${Fmt.duracao(b.tempoObsMs)}</td><td class=n>${b.amostrasWifi}</td>" +
                "<td class=n>${Fmt.num(b.rssi.mediana, 0)} / ${b.rssiMin ?: "—"}</td>" +
                "<td class=n>${b.icmp.falhas}/${b.icmp.exec} (${Fmt.pct(b.icmp.pct)})</td>" +
                "<td class=n>${b.tcp.falhas}/${b.tcp.exec} (${Fmt.pct(b.tcp.pct)})</td>" +
                "<td>${b.tcp.cats.entries.joinToString(", ") { "${Fmt.resultado(it.key)} ${it.value}" }}</td>" +
                "<td class=n>${Fmt.pct(b.limiteInferior)}</td><td class=n>${b.entradas}/${b.saidas}</td>" +
                "<td class=n>${b.falhasPertoTransicao}</td><td>${if (b.suficiente) "suficiente" else "<span class=mut>insuficiente</span>"}</td></tr>")
        }
        h.append("</table></div>")

        // Ocorrências marcadas
        h.append("<h2>Locais e ocorrências marcados</h2>")
        if (a.ocorrencias.isEmpty()) h.append("<p>Nenhuma marcação.</p>")
        // A tabela de contexto só aparece quando há marcações.
        if (a.ocorrencias.isNotEmpty()) {
            h.append("<div class=\"tw\" style=\"margin-top:10px\"><table><tr><th>Hora</th><th>Local informado</th>" +
                "<th>BSSID / AP</th><th class=n>RSSI</th><th>Observação</th><th>Sondas ±30 s (ICMP / TCP falhas)</th></tr>")
            a.ocorrencias.forEach { ev ->
                val j = try { JSONObject(ev.dadosJson) } catch (e: Exception) { JSONObject() }
                val bssid = j.optString("bssid").let { if (it.isNullOrBlank() || it == "null") null else it }
                // Context for each marking: executed probes that started within 30 000 ms before
                // or after it. Not-executed attempts are left out, as in the percentages.
                val proximas = a.dados.sondas.filter { abs(it.inicioUtcMs - ev.utcMs) <= 30_000 && Resultado.executada(it.resultado) }
                // Inside that window, any executed result other than "ok" counts as a failure.
                val icf = proximas.count { it.tipo == "icmp" && it.resultado != "ok" }
                val ict = proximas.count { it.tipo == "icmp" }
                val tcf = proximas.count { it.tipo == "tcp" && it.resultado != "ok" }
                val tct = proximas.count { it.tipo == "tcp" }
                h.append("<tr><td>${Fmt.hora(ev.utcMs, z)}</td><td>${Fmt.html(j.optString("local").let { if (it.isNullOrBlank() || it == "null") null else it } ?: "—")}</td>" +
                    "<td><code>${Fmt.html(bssid ?: "—")}</code> ${Fmt.html(bssid?.let { a.dados.aps[it]?.nome } ?: "")}</td>" +
                    "<td class=n>${j.optString("rssi").let { if (it.isNullOrBlank() || it == "null") null else it } ?: "—"}</td>" +
                    "<td>${Fmt.html(j.optString("nota").let { if (it.isNullOrBlank() || it == "null") null else it } ?: "")} <span class=mut>(${Fmt.html(j.optString("origem"))})</span></td>" +
                    "<td>ICMP $icf/$ict · TCP $tcf/$tct</td></tr>")
            }
            h.append("</table></div>")
        }

        // Indisponibilidades
        h.append("<h2>Indisponibilidades observadas</h2><p class=\"mut\">Sequências de 2 ou mais falhas " +
                "consecutivas da mesma sonda, do início da primeira falha até o próximo sucesso. É o que as " +
                "sondas enxergaram, com a resolução do intervalo de teste.</p>")
        // Outages of all non-DNS probes are merged and ordered by start time.
        val indisp = a.resumos.values.filterNot { it.tipo == "dns" }.flatMap { it.indisponibilidades }
            .sortedBy { it.inicioUtc }
        if (indisp.isEmpty()) h.append("<p>Nenhuma sequência de falhas.</p>") else {
            h.append("<div class=\"tw\"><table><tr><th>Sonda</th><th>Início</th><th class=n>Duração</th>" +
                "<th class=n>Falhas</th><th>Categorias</th><th>BSSID início → fim</th><th class=n>RSSI</th></tr>")
            // Shows at most 500 rows; the note below gives the total when there are more.
            indisp.take(500).forEach { i ->
                h.append("<tr><td>${i.tipo.uppercase()}</td><td>${Fmt.hora(i.inicioUtc, z)}</td>" +
                    "<td class=n>${Fmt.duracao(i.duracaoMs)}${if (!i.encerradaPorSucesso) "*" else ""}</td>" +
                    "<td class=n>${i.falhas}</td><td>${i.categorias.entries.joinToString(", ") { "${Fmt.resultado(it.key)} ${it.value}" }}</td>" +
                    "<td><code>${Fmt.html(i.bssidIni ?: "?")}</code>${if (i.bssidFim != i.bssidIni) " → <code>${Fmt.html(i.bssidFim ?: "?")}</code>" else ""}</td>" +
                    "<td class=n>${i.rssiIni ?: "—"}</td></tr>")
            }
            h.append("</table></div><p class=\"mut\">* sem sucesso até o fim da sessão: duração até a última " +
                    "falha + timeout.${if (indisp.size > 500) " Mostrando 500 de ${indisp.size}; todas estão em sondas.csv." else ""}</p>")
        }

        // Transições
        h.append("<h2>Trocas de BSSID</h2><p class=\"mut\">\"Intervalo entre leituras\" é o tempo entre a última " +
                "leitura do BSSID anterior e a primeira do novo, na cadência do app. Não é a duração do roaming " +
                "em nível 802.11.</p>")
        // Each transition row shows the number of failures within ±janelaTransicaoMs, colored red
        // when there is at least one.
        if (a.transicoes.isEmpty()) h.append("<p>Nenhuma troca registrada.</p>") else {
            h.append("<div class=\"tw\"><table><tr><th>Hora</th><th>De</th><th>Para</th>" +
                "<th class=n>RSSI antes → depois</th><th class=n>Intervalo entre leituras</th>" +
                "<th class=n>Falhas a ±${a.janelaTransicaoMs / 1000} s</th></tr>")
            // Shows at most 1000 transitions.
            a.transicoes.take(1000).forEach { t ->
                h.append("<tr><td>${Fmt.hora(t.utc, z)}</td>" +
                    "<td><code>${Fmt.html(t.de)}</code> ${Fmt.html(t.de?.let { a.dados.aps[it]?.nome } ?: "")}</td>" +
                    "<td><code>${Fmt.html(t.para)}</code> ${Fmt.html(t.para?.let { a.dados.aps[it]?.nome } ?: "")}</td>" +
                    "<td class=n>${t.rssiAntes ?: "—"} → ${t.rssiDepois ?: "—"}</td>" +
                    "<td class=n>${t.msEntreLeituras?.let { "$it ms" } ?: "—"}</td>" +
                    "<td class=n${if (t.falhasProximas > 0) " style=\"color:var(--fa)\"" else ""}>${t.falhasProximas}</td></tr>")
            }
            h.append("</table></div>")
        }

        // Lacunas
        h.append("<h2>Lacunas de coleta</h2>")
        // With no gaps, the section states that collection ran without interruption.
        if (a.lacunas.isEmpty()) h.append("<p>Nenhuma lacuna detectada: o app executou continuamente durante a sessão.</p>") else {
            h.append("<p class=\"mut\">Intervalos em que o app não executou ou não gravou. Nada pode ser " +
                    "concluído sobre a rede nesses trechos.</p><div class=\"tw\"><table><tr><th>Início</th>" +
                    "<th>Fim</th><th class=n>Duração</th><th>Motivo</th></tr>")
            a.lacunas.forEach { g ->
                h.append("<tr><td>${Fmt.hora(g.inicioUtc, z)}</td><td>${Fmt.hora(g.fimUtc, z)}</td>" +
                    "<td class=n>${Fmt.duracao(g.fimUtc - g.inicioUtc)}</td><td>${Fmt.html(g.motivo)}</td></tr>")
            }
            h.append("</table></div>")
        }

        // Linha do tempo detalhada
        h.append("<h2>Linha do tempo detalhada</h2><p class=\"mut\">Eventos de rede, marcações do operador e " +
                "falhas de sonda. Sucessos ficam de fora para não poluir; estão todos em sondas.csv.</p>")
        // Collects events and probe failures into one list of (UTC ms, type cell, detail cell), so
        // they can be merged and sorted by time.
        val linhas = ArrayList<Triple<Long, String, String>>() // utc, tipo, resumo
        // Event types in this set are skipped here; they stay in eventos.jsonl.
        val ruido = setOf("energia_e_trafego", "varredura_resultado", "varredura_solicitada",
            "wifi_enlace", "icmp_socket_vinculado", "locks")
        a.dados.eventos.forEach { ev ->
            if (ev.tipo in ruido) return@forEach
            // resumoEvento returns text that is already escaped; the type cell comes from
            // Fmt.tipoEvento.
            linhas.add(Triple(ev.utcMs, Fmt.tipoEvento(ev.tipo), resumoEvento(ev, a)))
        }
        a.dados.sondas.forEach { sn ->
            if (Resultado.falha(sn.resultado) && sn.tipo != "dns") {
                // The target is the AP name when registered, else the raw starting BSSID, else
                // "BSSID ?".
                val alvo = sn.bssidIni?.let { a.dados.aps[it]?.nome ?: it } ?: "BSSID ?"
                // For a probe that changed BSSID during the test, the ending BSSID is appended
                // after an arrow.
                val trans = if (sn.classeBssid == "transicao") " → ${sn.bssidFim}" else ""
                linhas.add(Triple(sn.inicioUtcMs, "<span class=fa>${sn.tipo.uppercase()} ${Fmt.resultado(sn.resultado)}</span>",
                    Fmt.html("$alvo$trans · RSSI ${sn.rssiIni ?: "—"} · ${sn.detalhe ?: ""}" +
                            (sn.portaLocal?.let { " · porta local ${it}" } ?: ""))))
            }
        }
        // sortBy is stable, so at the same millisecond, events stay ahead of probe failures
        // because they were added first.
        linhas.sortBy { it.first }
        h.append("<div class=\"tw\"><table><tr><th>Hora</th><th>Tipo</th><th>Detalhe</th></tr>")
        // Only the first 3000 merged rows are rendered; the note below says where the rest is.
        linhas.take(3000).forEach { (u, tipo, det) ->
            h.append("<tr><td>${Fmt.hora(u, z)}</td><td>$tipo</td><td>$det</td></tr>")
        }
        h.append("</table></div>")
        if (linhas.size > 3000) h.append("<p class=\"mut\">Mostrando 3000 de ${linhas.size} linhas; o restante " +
                "está em eventos.jsonl e sondas.csv.</p>")

        // Ambiente e capacidades
        h.append("<h2>Ambiente, capacidades e limitações</h2><div class=\"card\">")
        val perm = cap.optJSONObject("permissoes")
        val energia = cap.optJSONObject("energia")
        // optBoolean returns false when the key is missing, so an absent wake lock or Wi-Fi lock
        // entry shows as false.
        h.append("<p>Tipo do serviço em primeiro plano: <b>${Fmt.html(cap.optString("tipo_servico", "—"))}</b> · " +
                "wake lock: ${cap.optBoolean("wake_lock")} · Wi-Fi lock: ${cap.optJSONObject("wifi_lock")?.optBoolean("ativo") ?: false}</p>")
        if (perm != null) h.append("<p>Permissão de localização precisa: ${perm.opt("localizacao_fina")} · " +
                "localização do aparelho ligada: ${perm.opt("localizacao_ligada")}</p>")
        if (energia != null) h.append("<p>Otimização de bateria ignorada para o app: ${energia.opt("ignora_otimizacao_bateria")} · " +
                "app restrito em segundo plano: ${energia.opt("app_restrito_em_segundo_plano")} · " +
                "economia de energia no início: ${energia.opt("economia_energia")}</p>")
        // Shows only the stored "motivo" text for the device MAC, never an address.
        cap.optJSONObject("mac_do_aparelho")?.let { m -> h.append("<p>MAC do aparelho: ${Fmt.html(m.optString("motivo"))}</p>") }
        h.append("<p>Amostras Wi-Fi: ${a.amostrasWifi} (${a.amostrasWifiComBssid} com BSSID conhecido) · " +
                "tempo associado ${Fmt.duracao(a.tempoAssociadoMs)} · sem Wi-Fi ${Fmt.duracao(a.tempoSemWifiMs)}</p>")
        // Capability limitations become a bullet list, escaped item by item, and only when the
        // array has at least one entry.
        cap.optJSONArray("limitacoes")?.let { ls ->
            if (ls.length() > 0) {
                h.append("<ul>")
                for (i in 0 until ls.length()) h.append("<li>${Fmt.html(ls.optString(i))}</li>")
                h.append("</ul>")
            }
        }
        h.append("<p class=\"mut\">Este pacote não é uma captura de pacotes (PCAP): contém resultados das " +
                "sondas do app e leituras das APIs públicas do Android.</p></div>")

        // The footer repeats the generation time and schema tag, so a printed page can be matched
        // to its package.
        h.append("<p class=\"mut\">Gerado em ${Fmt.dataHora(gerado, z)} · esquema $ESQUEMA · wifidiag ${Fmt.html(a.dados.appVersao)}</p>")
        h.append("</main></body></html>")
        return h.toString()
    }

    /**
     * Turns one event into a one-line description for the detailed timeline, returning it already
     * HTML-escaped.
     */
    private fun resumoEvento(ev: Evento, a: Analise): String {
        // When the data does not parse as JSON, the raw text is escaped and returned as is.
        val j = try { JSONObject(ev.dadosJson) } catch (e: Exception) { return Fmt.html(ev.dadosJson) }
        // Treats a missing key, blank text or a JSON null (which optString renders as "null") as
        // absent.
        fun texto(k: String) = j.optString(k).let { if (it.isNullOrBlank() || it == "null") null else it }
        // Known event types get a short sentence. Any other type shows its JSON without
        // "bssid_atual" and "obs", cut to 300 characters.
        val frase = when (ev.tipo) {
            "troca_bssid" -> "${rotuloBssid(a, j.optString("de"))} → ${rotuloBssid(a, j.optString("para"))} · RSSI ${j.opt("rssi_antes")} → ${j.opt("rssi_depois")}"
            "ocorrencia" -> listOf(texto("local")?.let { "local: $it" }, texto("nota") ?: "sem observação",
                rotuloBssid(a, texto("bssid"))).filterNotNull().joinToString(" · ")
            "lacuna_execucao" -> "${Fmt.duracao(j.optLong("duracao_ms"))} sem executar; CPU suspensa ${Fmt.duracao(j.optLong("cpu_suspensa_ms"))}"
            "rede_padrao_mudou" -> "${j.optString("de")} → ${j.optString("para")}"
            "wifi_capacidades" -> "validada pelo Android (internet): ${j.opt("validada_android")} · portal cativo: ${j.opt("portal_cativo")}"
            "local_alterado" -> "${j.optString("de")} → ${j.optString("para")}"
            else -> { val c = JSONObject(j.toString()); c.remove("bssid_atual"); c.remove("obs"); c.toString().take(300) }
        }
        // Escaping is done once here, after the sentence is built, so no branch escapes on its
        // own.
        return Fmt.html(frase)
    }

    /**
     * Labels a BSSID as "name (bssid)" when it is registered, as the bare BSSID otherwise, and as
     * "?" for null.
     */
    private fun rotuloBssid(a: Analise, bssid: String?): String {
        if (bssid == null) return "?"
        return (a.dados.aps[bssid]?.nome?.let { "$it ($bssid)" }) ?: bssid
    }

    /**
     * Entries whose bssid starts with "(" get no color. The rest are ordered by observed time,
     * longest first, and the first ten take the ten palette colors in order; all others are drawn
     * grey.
     */
    private fun coresBssid(a: Analise): Map<String, String> =
        a.porBssid.filterNot { it.bssid.startsWith("(") }
            .sortedByDescending { it.tempoObsMs }.take(paleta.size)
            .mapIndexed { i, b -> b.bssid to paleta[i] }.toMap()

    /** Legenda que distingue BSSIDs do mesmo AP pelo nome e pelo final do BSSID. */
    private fun legenda(a: Analise, cores: Map<String, String>): String {
        // Counts how many colored BSSIDs share each AP name; an unregistered BSSID is counted
        // under its own text.
        val porNome = cores.keys.groupingBy { a.dados.aps[it]?.nome ?: it }.eachCount()
        val h = StringBuilder("<div class=\"leg\">")
        cores.forEach { (bssid, cor) ->
            val nome = a.dados.aps[bssid]?.nome
            // A name shared by several colored BSSIDs gets "…" plus the last five characters of
            // each BSSID, so two radios of one AP stay apart in the legend.
            val rotulo = when {
                nome == null -> bssid
                (porNome[nome] ?: 0) > 1 -> "$nome · …${bssid.takeLast(5)}"
                else -> nome
            }
            h.append("<span><i style=\"background:$cor\"></i>${Fmt.html(rotulo)}</span>")
        }
        // The grey "outros BSSIDs" entry appears only when more BSSIDs were seen than colors were
        // given.
        if (a.bssidsDistintos > cores.size)
            h.append("<span><i style=\"background:#888\"></i>outros BSSIDs</span>")
        // The fixed entries explain the ribbon colors, the dashed transition ticks, the marking
        // triangles and the shaded gaps drawn by svgLinhaTempo.
        h.append("<span><i style=\"background:var(--ok)\"></i>sucesso</span>" +
                "<span><i style=\"background:var(--fa)\"></i>falha</span>" +
                "<span><i style=\"background:var(--ne)\"></i>não executada / sem dado</span>" +
                "<span>┆ troca de BSSID</span><span>▼ local/ocorrência marcado</span>" +
                "<span><i style=\"background:var(--wa);opacity:.35\"></i>lacuna</span>")
        h.append("</div>")
        return h.toString()
    }

    /** Chave do BSSID dominante do bin ("?" associado sem BSSID conhecido, "-" sem Wi-Fi). */
    private fun chaveBin(bin: Bin): String =
        bin.bs.maxByOrNull { it.value }?.key ?: if (bin.assoc > 0) "?" else "-"

    /** Linha do tempo: barra de BSSID + fita de resultados por sonda + RSSI + marcações. */
    fun svgLinhaTempo(a: Analise, z: ZoneId, t0: Long, t1: Long, cores: Map<String, String>): String {
        // Draws into a 1000-unit-wide viewBox: 60 units of left margin for labels and 930 units of
        // plot. dur is at least 1 ms, so a zero-length range cannot divide by zero.
        val larg = 1000; val esq = 60; val dir = 930; val dur = max(t1 - t0, 1L)
        // Maps a UTC time linearly onto the plot; for a one-hour range, a point 30 minutes in
        // lands at 60 + 465 = 525.
        fun x(u: Long) = esq + (u - t0).toDouble() / dur * dir
        // 465 bins over 930 units give each bin 2 units of width.
        val bins = 465
        // altura: painel RSSI 10..130 + fita BSSID 138..152 + fitas por sonda a partir de 160 + eixo de tempo
        val sondas = listOf("icmp", "tcp", "http").filter { a.resumos.containsKey(it) }
        // Each probe type in the analysis adds a 22-unit ribbon; types missing from a.resumos get
        // no row.
        val hFitas = sondas.size * 22
        // With ICMP, TCP and HTTP present, hFitas is 66 and the chart is 252 units tall.
        val h = hFitas + 186
        val svg = StringBuilder()
        svg.append("<svg viewBox=\"0 0 $larg $h\" role=\"img\" aria-label=\"linha do tempo\">")

        // faixas de lacuna ao fundo
        a.lacunas.forEach { g ->
            if (g.fimUtc < t0 || g.inicioUtc > t1) return@forEach
            // A gap partly outside the range is clipped to it, and it is always drawn at least 1
            // unit wide.
            val x1 = x(max(g.inicioUtc, t0)); val x2 = x(min(g.fimUtc, t1))
            // Shaded gaps start at y=10 and run h-32 units down, covering the RSSI panel and the
            // ribbons but not the time axis.
            svg.append("<rect x=\"%.1f\" y=\"10\" width=\"%.1f\" height=\"${h - 32}\" fill=\"var(--wa)\" opacity=\".25\"/>"
                .format(Locale.ROOT, x1, max(1.0, x2 - x1)))
        }
        // grade horizontal RSSI
        fun yR(db: Int) = 10 + (-30 - db).coerceIn(0, 65) / 65.0 * 120
        // yR maps -30 dBm or stronger to y=10 and -95 dBm or weaker to y=130. For example, -40 dBm
        // gives 10 + 10/65·120 ≈ 28.5.
        listOf(-40, -50, -60, -70, -80, -90).forEach { db ->
            val y = yR(db)
            svg.append("<line x1=\"$esq\" x2=\"${esq + dir}\" y1=\"%.1f\" y2=\"%.1f\" stroke=\"var(--bd)\" stroke-width=\".6\"/>".format(Locale.ROOT, y, y))
            svg.append("<text x=\"${esq - 6}\" y=\"%.1f\" text-anchor=\"end\">$db</text>".format(Locale.ROOT, y + 4))
        }
        svg.append("<text x=\"2\" y=\"20\">dBm</text>")

        // RSSI (média por bin) + barra de BSSID
        val mb = Array(bins) { Bin() }
        // Buckets Wi-Fi readings in [t0, t1] into bins. Each bin counts all readings and
        // associated readings, adds up the RSSI values, and counts each BSSID it sees.
        a.dados.medicoes.forEach { m ->
            if (m.utcMs !in t0..t1) return@forEach
            // Bin index example: a reading halfway through the range gives 0.5·465 = 232.5,
            // truncated to bin 232. The clamp puts a reading exactly at t1 into the last bin.
            val b = mb[(((m.utcMs - t0).toDouble() / dur) * bins).toInt().coerceIn(0, bins - 1)]
            b.total++; if (m.associado) b.assoc++
            if (m.rssi != null) { b.soma += m.rssi; b.n++ }
            m.bssid?.let { b.bs.merge(it, 1) { p, q -> p + q } }
        }
        // prev holds the last plotted point; it is reset at bins without RSSI, so the line breaks
        // there instead of bridging the gap.
        var prev: Pair<Double, Double>? = null
        for (i in 0 until bins) {
            // Bins without any RSSI reading are skipped.
            val b = mb[i]; if (b.n == 0) { prev = null; continue }
            // Plots the mean RSSI of the bin at the bin's center.
            val mrssi = b.soma / b.n
            val px = esq + dir * (i + 0.5) / bins; val py = yR(mrssi)
            // Each segment takes the color of the BSSID seen most often in its ending bin.
            val bssid = b.bs.maxByOrNull { it.value }?.key
            val cor = bssid?.let { cores[it] } ?: "#888"
            if (prev != null) svg.append("<line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\" stroke=\"$cor\" stroke-width=\"1.8\"/>"
                .format(Locale.ROOT, prev.first, prev.second, px, py))
            else svg.append("<circle cx=\"%.1f\" cy=\"%.1f\" r=\"1.5\" fill=\"$cor\"/>".format(Locale.ROOT, px, py))
            prev = px to py
        }
        // fita de BSSID, abaixo do painel RSSI
        val yBs = 10 + 120 + 8
        // The BSSID ribbon sits at y=138, 8 units below the RSSI panel, which ends at 130.
        svg.append("<text x=\"${esq - 6}\" y=\"${yBs + 11}\" text-anchor=\"end\">BSSID</text>")
        // Run-length pass: consecutive bins with the same key become one rectangle, which keeps
        // the SVG small.
        var i = 0
        while (i < bins) {
            val b = mb[i]
            // Bins without any reading get key "", so they stay blank and also break runs.
            val chave = if (b.total == 0) "" else chaveBin(b)
            var j = i
            while (j + 1 < bins) {
                val b2 = mb[j + 1]
                val k2 = if (b2.total == 0) "" else chaveBin(b2)
                if (k2 != chave) break
                j++
            }
            if (chave.isNotEmpty()) {
                val x1 = esq + dir * i.toDouble() / bins
                // "-" (no association) is red and "?" (associated but BSSID unknown) is muted; an
                // uncolored BSSID is grey.
                val cor = when (chave) { "-" -> "var(--fa)"; "?" -> "var(--ne)"; else -> cores[chave] ?: "#888" }
                val rotulo = when (chave) {
                    "-" -> "sem Wi-Fi associado"; "?" -> "associado, BSSID indisponível"
                    else -> a.dados.aps[chave]?.nome ?: chave
                }
                // The title is built into the format string before String.format runs, so any % in
                // the label is doubled to keep it from being read as a format specifier.
                svg.append(("<rect x=\"%.1f\" y=\"$yBs\" width=\"%.1f\" height=\"14\" fill=\"$cor\">" +
                    "<title>${Fmt.html(rotulo).replace("%", "%%")}</title></rect>").format(Locale.ROOT, x1, dir * (j - i + 1.0) / bins))
            }
            i = j + 1
        }

        // fitas de sondas
        val yFitas = yBs + 22
        // Probe ribbons start at y=160, 22 units below the top of the BSSID ribbon, one row per
        // probe type.
        sondas.forEachIndexed { idx, tipo ->
            val y = yFitas + idx * 22
            svg.append("<text x=\"${esq - 6}\" y=\"${y + 11}\" text-anchor=\"end\">${tipo.uppercase()}</text>")
            val seg = IntArray(bins) // 0 vazio, 1 não exec, 2 ok, 3 falha
            a.dados.sondas.forEach { sn ->
                if (sn.tipo != tipo || sn.inicioUtcMs !in t0..t1) return@forEach
                val bi = (((sn.inicioUtcMs - t0).toDouble() / dur) * bins).toInt().coerceIn(0, bins - 1)
                // Within a bin the highest code wins: one failure marks the whole bin red, even if
                // other attempts in that bin succeeded.
                val v = if (sn.resultado == "ok") 2 else if (Resultado.executada(sn.resultado)) 3 else 1
                if (v > seg[bi]) seg[bi] = v
            }
            var bi2 = 0
            // Same run-length merging as the BSSID ribbon. Bins with code 0, where no attempt
            // started, are left blank.
            while (bi2 < bins) {
                var bj = bi2
                while (bj + 1 < bins && seg[bj + 1] == seg[bi2]) bj++
                val v = seg[bi2]
                if (v != 0) {
                    val cor = when (v) { 2 -> "var(--ok)"; 3 -> "var(--fa)"; else -> "var(--ne)" }
                    svg.append("<rect x=\"%.1f\" y=\"$y\" width=\"%.1f\" height=\"14\" fill=\"$cor\"/>"
                        .format(Locale.ROOT, esq + dir * bi2.toDouble() / bins, dir * (bj - bi2 + 1.0) / bins))
                }
                bi2 = bj + 1
            }
        }

        // ticks de troca de BSSID atravessando tudo
        val yFim = yFitas + hFitas - 6
        // Each BSSID change inside the range becomes a dashed vertical line from the top of the
        // RSSI panel down to the last ribbon.
        a.transicoes.forEach { t ->
            if (t.utc !in t0..t1) return@forEach
            val px = x(t.utc)
            svg.append("<line x1=\"%.1f\" x2=\"%.1f\" y1=\"10\" y2=\"$yFim\" stroke=\"var(--tx)\" stroke-width=\".7\" stroke-dasharray=\"2 2\" opacity=\".55\"/>"
                .format(Locale.ROOT, px, px))
        }
        // marcações
        a.ocorrencias.forEach { ev ->
            if (ev.utcMs !in t0..t1) return@forEach
            val px = x(ev.utcMs)
            // A small downward triangle at the top marks each operator marking, with its time as a
            // tooltip.
            svg.append("<path d=\"M%.1f 2 l5 0 l-5 8 l-5 -8 z\" fill=\"#b8469b\"><title>marcação ${Fmt.hora(ev.utcMs, z)}</title></path>".format(Locale.ROOT, px))
        }
        // eixo de tempo
        val yAxis = yFitas + hFitas + 18
        // escolha de passo: no máximo ~10 marcas
        val passos = longArrayOf(60_000, 300_000, 600_000, 900_000, 1_800_000, 3_600_000, 7_200_000)
        // Picks the smallest step that gives at most about ten ticks. For example, 45 minutes
        // gives 45 one-minute steps but 9 five-minute steps, so 5 minutes wins; ranges past 20
        // hours fall back to 4 hours.
        val passo = passos.firstOrNull { dur / it <= 10 } ?: (4 * 3_600_000L)
        // The first tick is the first multiple of the step after t0, counted in UTC epoch
        // milliseconds.
        var t = (t0 / passo + 1) * passo
        while (t < t1) {
            val px = x(t)
            svg.append("<line x1=\"%.1f\" x2=\"%.1f\" y1=\"${yAxis - 12}\" y2=\"${yAxis - 8}\" stroke=\"var(--mut)\"/>"
                .format(Locale.ROOT, px, px) +
                    "<text x=\"%.1f\" y=\"$yAxis\" text-anchor=\"middle\">${Fmt.hora(t, z).take(5)}</text>".format(Locale.ROOT, px))
            t += passo
        }
        svg.append("</svg>")
        return svg.toString()
    }

    /** Dispersão log dos tempos de sucesso (ICMP/TCP). */
    fun svgDispersao(a: Analise, z: ZoneId, cores: Map<String, String>): String {
        // Uses the whole session as the time range, unlike svgLinhaTempo, which can draw a slice.
        val t0 = a.inicioUtc; val dur = max(a.fimUtc - t0, 1L)
        val esq = 60; val dir = 930; val h = 180
        fun x(u: Long) = esq + (u - t0).toDouble() / dur * dir
        // Logarithmic scale: durations are clamped to 0.5–3000 ms and mapped from y=190 down to
        // y=10. For example, 10 ms gives 190 − log10(20)/log10(6000)·180 ≈ 128.
        fun y(ms: Double): Double {
            val v = ms.coerceIn(0.5, 3000.0)
            return 10 + h - Math.log10(v / 0.5) / Math.log10(6000.0) * h
        }
        // Only successful ICMP and TCP probes with a measured duration are plotted.
        val sp = a.dados.sondas.filter { (it.tipo == "icmp" || it.tipo == "tcp") && it.resultado == "ok" && it.duracaoMs != null }
        // With nothing to plot, a short message replaces the chart.
        if (sp.isEmpty()) return "<p class=\"mut\">Sem sucessos com tempo medido.</p>"
        val svg = StringBuilder("<svg viewBox=\"0 0 1000 220\" role=\"img\" aria-label=\"tempos de resposta\">")
        listOf(1.0, 10.0, 100.0, 1000.0).forEach { ms ->
            val yy = y(ms)
            svg.append("<line x1=\"$esq\" x2=\"${esq + dir}\" y1=\"%.1f\" y2=\"%.1f\" stroke=\"var(--bd)\" stroke-width=\".6\"/>".format(Locale.ROOT, yy, yy))
            svg.append("<text x=\"${esq - 6}\" y=\"%.1f\" text-anchor=\"end\">${ms.toInt()} ms</text>".format(Locale.ROOT, yy + 4))
        }
        // amostragem para SVG enxuto
        val passo = max(sp.size / 4000, 1)
        // Above 8000 points, only every passo-th point under 200 ms is drawn, while all slower
        // points are kept. For example, 10 000 points give passo 2.
        sp.forEachIndexed { i, s ->
            if (passo > 1 && i % passo != 0 && s.duracaoMs!! < 200) return@forEachIndexed
            val cx = x(s.inicioUtcMs); val cy = y(s.duracaoMs!!)
            val cor = if (s.tipo == "icmp") "var(--ac)" else "var(--wa)"
            svg.append("<circle cx=\"%.1f\" cy=\"%.1f\" r=\"1.6\" fill=\"$cor\" opacity=\".7\"/>".format(Locale.ROOT, cx, cy))
        }
        // eixo X
        val passos = longArrayOf(60_000, 300_000, 600_000, 1_800_000, 3_600_000, 7_200_000)
        // Same step choice as the timeline axis, minus the 15-minute step.
        val passoTempo = passos.firstOrNull { dur / it <= 10 } ?: 4 * 3_600_000L
        var t = (t0 / passoTempo + 1) * passoTempo
        while (t < a.fimUtc) {
            svg.append("<text x=\"%.1f\" y=\"214\" text-anchor=\"middle\">${Fmt.hora(t, z).take(5)}</text>".format(Locale.ROOT, x(t)))
            t += passoTempo
        }
        svg.append("</svg><div class=\"leg\"><span><i style=\"background:var(--ac)\"></i>ICMP RTT</span>" +
                "<span><i style=\"background:var(--wa)\"></i>TCP tempo de conexão</span><span class=mut>escala " +
                "logarítmica${if (passo > 1) "; pontos rápidos amostrados 1 a cada $passo" else ""}</span></div>")
        return svg.toString()
    }

    /** Histograma de RSSI em SVG. */
    fun svgHistograma(a: Analise): String {
        // Each histRssi entry is an (RSSI, count) pair; with no counts at all, a message replaces
        // the chart.
        val total = a.histRssi.sumOf { it.second }
        if (total == 0) return "<p class=\"mut\">Sem medições de RSSI (sem Wi-Fi associado ou sem permissão).</p>"
        val esq = 20; val dirW = 960; val h = 130
        // Integer division spreads the bars over 960 units. With 12 bins, each slot is 80 units
        // wide, with a 6-unit margin on each side.
        val larg = dirW / a.histRssi.size
        // The highest count sets the full bar height of 120; the floor of 1 keeps the division
        // defined.
        val maior = a.histRssi.maxOf { it.second }.coerceAtLeast(1)
        val svg = StringBuilder("<svg viewBox=\"0 0 1000 170\" role=\"img\" aria-label=\"distribuição de RSSI\">")
        a.histRssi.forEachIndexed { i, (rssi, n) ->
            val altura = n.toDouble() / maior * 120
            // Bar tops sit at 140 − height, so every bar grows up from the same baseline.
            val x = esq + i * larg
            svg.append("<rect x=\"${x + 6}\" y=\"%.1f\" width=\"${larg - 12}\" height=\"%.1f\" fill=\"var(--ac)\" rx=\"3\"/>"
                .format(Locale.ROOT, 10 + h - altura, altura))
            svg.append("<text x=\"${x + larg / 2}\" y=\"158\" text-anchor=\"middle\">$rssi dBm</text>")
            // Share of all RSSI readings in this bin, rounded to whole percent.
            val pct = "%.0f".format(n * 100.0 / total)
            // "%%" in the format string prints a literal percent sign after the value.
            svg.append("<text x=\"${x + larg / 2}\" y=\"%.1f\" text-anchor=\"middle\">$pct%% (${n})</text>".format(Locale.ROOT, 10 + h - altura - 4))
        }
        svg.append("</svg>")
        return svg.toString()
    }
}
