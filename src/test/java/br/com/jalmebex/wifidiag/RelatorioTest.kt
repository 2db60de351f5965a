package br.com.jalmebex.wifidiag

import br.com.jalmebex.wifidiag.Apoio.app
import br.com.jalmebex.wifidiag.Apoio.medicao
import br.com.jalmebex.wifidiag.Apoio.sonda
import java.util.zip.ZipFile
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** O pacote do relatório e as regras do Analisador em que ele se apoia. */
@RunWith(RobolectricTestRunner::class)
class RelatorioTest {
    /**
     * A fixed epoch in milliseconds, so every timestamp and duration is deterministic.
     */
    private val t0 = 1_780_000_000_000L

    @Before fun antes() = Apoio.zerar()

    /**
     * porta = null removes the TCP port. The ranking test uses this when only ICMP probes exist.
     */
    private fun dados(sondas: List<Sonda> = emptyList(), medicoes: List<Medicao> = emptyList(),
                      eventos: List<Evento> = emptyList(), fim: Long = t0 + 600_000, porta: Int? = 8080) = DadosSessao(
        Sessao(1, null, null, "10.0.0.1", porta, null, t0, fim, "encerrada", null, fim, Config.padraoJson(), "{}", "UTC"),
        sondas, medicoes, eventos, emptyList(), emptyMap(), "teste")

    @Test fun zipTemTodosOsArquivosESomasConferem() {
        val id = Apoio.sessaoGravada()
        val zip = Exportador.gerarZip(app, id)
        ZipFile(zip).use { z ->
            val base = zip.name.removeSuffix(".zip")
            // Entries sit under a folder named after the zip file. The prefix is stripped here,
            // and the map keeps zip order so that the next assertion also checks the order of the
            // nine files.
            val arquivos = z.entries().toList().associate { it.name.removePrefix("$base/") to z.getInputStream(it).readBytes() }
            assertEquals(listOf("relatorio.html", "resumo.md", "sondas.csv", "medicoes_wifi.csv", "varreduras.csv",
                "eventos.jsonl", "metadados.json", "manifesto.json", "SHA256SUMS.txt"), arquivos.keys.toList())
            // Lines have the form "hash  name" with two spaces. Each hash is recomputed from the
            // entry's bytes and compared as lowercase hex.
            val somas = String(arquivos["SHA256SUMS.txt"]!!).lines().filter { it.isNotBlank() }
            assertEquals(7, somas.size)
            for (l in somas) {
                val (h, nome) = l.split("  ")
                val real = java.security.MessageDigest.getInstance("SHA-256").digest(arquivos[nome]!!)
                assertEquals(nome, real.joinToString("") { "%02x".format(it) }, h)
            }
            assertEquals(7, String(arquivos["sondas.csv"]!!).trim().lines().size)
            assertEquals("corredor", JSONObject(String(arquivos["metadados.json"]!!)).getJSONObject("sessao").getString("nome"))
            // The RST hypothesis text appears because the recorded session contains a refused
            // connection.
            assertTrue(String(arquivos["relatorio.html"]!!).contains("Conexões recusadas pelo destino (RST)"))
        }
    }

    @Test fun resumoContaSoExecutadasEAchaSequencias() {
        // Nine probes in all. The one nao_executada and the two nao_suportado are not executed,
        // which leaves 6. Of those, 2 are ok and 4 fail, so pctFalha is 4/6, about 66.7%.
        val s = listOf(sonda("tcp", t0, "ok"), sonda("tcp", t0 + 1000, "timeout"), sonda("tcp", t0 + 2000, "reset"),
            sonda("tcp", t0 + 3000, "ok"), sonda("tcp", t0 + 4000, "nao_executada").copy(detalhe = "sem rede Wi-Fi disponível"),
            sonda("tcp", t0 + 5000, "nao_suportado"), sonda("tcp", t0 + 6000, "timeout"),
            sonda("tcp", t0 + 7000, "nao_suportado"), sonda("tcp", t0 + 8000, "recusada"))
        val r = Analisador.analisar(dados(s)).resumos.getValue("tcp")
        assertEquals(listOf(9, 6, 2, 4), listOf(r.total, r.executadas, r.ok, r.falhas))
        assertEquals(mapOf("recusada" to 1, "reset" to 1, "timeout" to 2), r.categorias)
        // The skip reason is grouped under a shortened label, without "disponível".
        assertEquals(mapOf("sem rede Wi-Fi" to 1), r.naoExecutadasMotivos)
        assertEquals(2, r.naoSuportadas)
        assertEquals(100.0 * 4 / 6, r.pctFalha!!, 1e-9)
        // Duas falhas seguidas até o ok; o nao_suportado no meio não separa a última sequência.
        assertEquals(2, r.maiorSequencia)
        // First outage: timeout at 1 s, reset at 2 s, then ok at 3 s. That is 2 failures lasting
        // 2000 ms, from the first failure to the ok. Second outage: timeout at 6 s and recusada at
        // 8 s, with the nao_suportado at 7 s skipped.
        val (recuperada, aberta) = r.indisponibilidades.sortedBy { it.inicioUtc }
        assertEquals(Triple(2, 2000L, true), Triple(recuperada.falhas, recuperada.duracaoMs, recuperada.encerradaPorSucesso))
        // Sem ok depois: termina um timeout (3 s no padrão TCP) após a última falha.
        assertEquals(Triple(2, 5000L, false), Triple(aberta.falhas, aberta.duracaoMs, aberta.encerradaPorSucesso))
        assertEquals(12.5, r.duracao.mediana!!, 1e-9)
    }

    @Test fun rankingPorBssidPoeSuficientesEPioresPrimeiro() {
        val a = "aa:00:00:00:00:0a"; val b = "bb:00:00:00:00:0b"
        // One reading per second: the first 150 on a at −50 dBm, the next 150 on b at −72 dBm.
        val med = (0 until 300).map { medicao(t0 + it * 1000L, if (it < 150) a else b, if (it < 150) -50 else -72) }
        // On a, every third probe times out (i % 3 == 0), giving 50 of 150. On b, every thirtieth
        // does, giving 5 of 150. One extra probe starts on a and ends on b, and another has no
        // BSSID.
        val sondas = (0 until 150).flatMap { i ->
            listOf(sonda("icmp", t0 + i * 1000L, if (i % 3 == 0) "timeout" else "ok", a),
                sonda("icmp", t0 + 150_000 + i * 1000L, if (i % 30 == 0) "timeout" else "ok", b))
        } + sonda("icmp", t0 + 299_500, "timeout").copy(bssidIni = a, bssidFim = b) +
            sonda("icmp", t0 + 299_600, "timeout", null)
        val an = Analisador.analisar(dados(sondas, med, fim = t0 + 300_000, porta = null))
        // With no TCP port the ranking falls back to ICMP.
        assertEquals("ICMP", an.metricaRanking)
        // a comes first because its failure rate is higher: 33% against about 3%.
        assertEquals(listOf(a, b), an.porBssid.take(2).map { it.bssid })
        assertTrue(an.porBssid.take(2).all { it.suficiente })
        val trans = an.porBssid.single { it.bssid == "(transição)" }
        // The transition row holds a single probe, too few to rank.
        assertFalse(trans.suficiente)
        assertEquals(1 to 1, an.sondasTransicao to an.sondasIndeterminadas)
        val linhaA = an.porBssid[0]
        // 150 readings one second apart give 150 000 ms observed. rssiMin is −50 because every
        // reading on a is −50.
        assertEquals(Triple(150_000L, 50, -50), Triple(linhaA.tempoObsMs, linhaA.icmp.falhas, linhaA.rssiMin))
        // The lower bound is the Wilson lower limit of 50 failures in 150 probes, times 100.
        assertEquals(100.0 * wilsonInferior(50, 150), linhaA.limiteInferior!!, 1e-9)
        assertEquals(2, an.bssidsDistintos)
        assertEquals(150, an.histRssi.single { it.first == "≥ −50" }.second)
        assertTrue(an.hipoteses.any { it.titulo == "BSSID com taxa de falha acima da média da sessão" })
    }

    @Test fun lacunasVemDeEventosEDeSilencioNasMedicoes() {
        // Readings at 0, 1, 21, 22 and 40 s. The 20 s silence between 1 and 21 s becomes the first
        // gap.
        val med = listOf(medicao(t0), medicao(t0 + 1000), medicao(t0 + 21_000), medicao(t0 + 22_000), medicao(t0 + 40_000))
        val ev = listOf(
            Evento(t0 + 40_000, "lacuna_execucao", JSONObject().put("inicio_utc_ms", t0 + 22_000)
                .put("fim_utc_ms", t0 + 40_000).put("cpu_suspensa_ms", 12_500).put("tela_ligada", false).put("doze", true).toString()),
            Evento(t0 + 90_000, "encerramento_incompleto", JSONObject().put("ultimo_sinal_de_vida_utc_ms", t0 + 50_000)
                .put("detectado_utc_ms", t0 + 90_000).toString()))
        val l = Analisador.analisar(dados(medicoes = med, eventos = ev)).lacunas
        // The second gap comes from the lacuna_execucao event. The third starts at the last sign
        // of life, 50 s, and ends at detection, 90 s.
        assertEquals(listOf(t0 + 1000, t0 + 22_000, t0 + 50_000), l.map { it.inicioUtc })
        assertEquals("sem medições Wi-Fi por 20s", l[0].motivo)
        // 12 500 ms of suspended CPU is shown truncated as ~12s, followed by screen and Doze
        // flags.
        assertEquals("app sem executar; CPU suspensa ~12s; tela desligada; Doze", l[1].motivo)
        assertEquals(t0 + 90_000, l[2].fimUtc)
    }

    @Test fun hipotesesSeguemAsEvidencias() {
        val semFalha = Analisador.analisar(dados(listOf(sonda("icmp", t0, "ok"), sonda("tcp", t0, "ok"))))
        assertEquals("Nenhuma falha observada nas sondas executadas", semFalha.hipoteses.first().titulo)

        // TCP falha com ICMP respondendo ao lado, e as falhas caem perto de trocas de BSSID.
        val s = (0 until 4).flatMap { i ->
            listOf(sonda("tcp", t0 + i * 60_000L, "timeout"), sonda("icmp", t0 + i * 60_000L + 500, "ok"))
        }
        val trocas = (0 until 4).map { i ->
            Evento(t0 + i * 60_000L + 2000, "troca_bssid", JSONObject().put("de", "aa:00:00:00:00:0a")
                .put("para", "bb:00:00:00:00:0b").put("rssi_antes", -70).put("ms_desde_ultima_leitura_do_bssid_anterior", 900).toString())
        }
        val an = Analisador.analisar(dados(s, eventos = trocas, fim = t0 + 3_600_000))
        val titulos = an.hipoteses.map { it.titulo }
        assertTrue(titulos.containsAll(listOf("Falhas TCP enquanto o ICMP respondia", "Falhas concentradas perto de trocas de BSSID")))
        // All four TCP failures are evaluated, and each has an ICMP ok nearby.
        assertEquals(4 to 4, an.tcpFalhaComIcmpOk to an.tcpFalhaAvaliadas)
        val t = an.transicoes.first()
        // rssiAntes and the 900 ms come from the event. rssiDepois is null because the event has
        // no value for it.
        assertEquals(listOf<Any?>(-70, null, 900L, 1), listOf(t.rssiAntes, t.rssiDepois, t.msEntreLeituras, t.falhasProximas))
        // The probes carry the BSSID that Apoio.sonda gives when none is passed.
        assertEquals(4, an.porBssid.first { it.bssid == "aa:bb:cc:00:00:01" }.falhasPertoTransicao)
    }
}
