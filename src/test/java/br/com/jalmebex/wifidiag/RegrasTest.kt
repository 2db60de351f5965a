/*
 * Checks the rules the collection code leans on by calling the real objects directly: Destino
 * validation and name resolution, Fmt formatting, classificarErro's mapping of probe exceptions to
 * categories, Painel's live counters, and Db's sessions, queue, retention and AP names. Each test
 * starts from Apoio.zerar in the @Before hook. The database test depends on its call order: probes
 * and measurements are queued with enfileirarSonda and enfileirarMedicao, and esvaziarFila runs
 * before anything reads them back.
 */
package br.com.jalmebex.wifidiag

import android.system.ErrnoException
import android.system.OsConstants
import br.com.jalmebex.wifidiag.Apoio.app
import br.com.jalmebex.wifidiag.Apoio.sonda
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.time.ZoneId
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Regras em que os jobs se apoiam: destino, formatação, classificação de erros, painel e banco. */
@RunWith(RobolectricTestRunner::class)
class RegrasTest {
    /**
     * Runs before every test, so no counter or row from one test reaches the next.
     */
    @Before fun antes() = Apoio.zerar()

    @Test fun destinoPortaEUrl() {
        assertNull(Destino.validar("192.168.0.10"))
        assertNull(Destino.validar("gw-01.empresa.local"))
        assertNull(Destino.validar("fe80::1"))
        assertEquals("Informe o IP ou hostname de destino.", Destino.validar("  "))
        // Each of these fails for a different reason: an octet above 255, only three octets, a
        // leading hyphen, a space, an underscore. All of them give the same message, and the input
        // is passed as the assertion message so that a failure names it.
        for (ruim in listOf("256.1.1.1", "10.0.0", "-host", "a b", "host_1"))
            assertEquals(ruim, "Destino inválido. Use um IPv4 (ex.: 192.168.0.10) ou um nome de host.", Destino.validar(ruim))
        // An empty port is accepted. An 11-digit port is reported as not a number, not as out of
        // range, because it does not fit before the range check can run.
        assertNull(Destino.validarPorta(""))
        assertNull(Destino.validarPorta("65535"))
        assertEquals("Porta deve estar entre 1 e 65535.", Destino.validarPorta("0"))
        assertEquals("Porta deve ser um número.", Destino.validarPorta("99999999999"))
        assertNull(Destino.validarUrl("https://10.0.0.1:8443/saude"))
        assertEquals("A URL deve começar com http:// ou https://", Destino.validarUrl("ftp://h/x"))
        assertEquals("Não coloque usuário/senha na URL.", Destino.validarUrl("http://u:s@h/"))
        // Without any scheme the message is the generic one, not the http/https message that ftp
        // gets.
        assertEquals("URL inválida.", Destino.validarUrl("h/x"))
        // With a null network an IP literal still resolves, but a hostname returns a null address
        // plus the reason text.
        assertEquals("10.0.0.1", Destino.resolver("10.0.0.1", null).first!!.hostAddress)
        assertEquals(null to "sem rede Wi-Fi para resolver o nome", Destino.resolver("servidor.local", null))
    }

    @Test fun formatacao() {
        // Worked values: 999 ms shows as "< 1 s", and 59 999 ms truncates to 59 s. 2 530 000 ms is
        // 2530 s, or 42 min 10 s. 8 110 000 ms is 2 h 15 min 10 s, but the seconds are dropped
        // once hours appear.
        assertEquals(listOf("0 s", "< 1 s", "59 s", "42 min 10 s", "2 h 15 min"),
            listOf(0L, 999L, 59_999L, 2_530_000L, 8_110_000L).map { Fmt.duracao(it) })
        // Small values keep one decimal with a comma, 123.6 rounds to 124, and null becomes a
        // dash.
        assertEquals(listOf("4,2 ms", "124 ms", "—"), listOf(4.2, 123.6, null).map { Fmt.ms(it) })
        assertEquals("12,3%", Fmt.pct(12.34))
        // A null zone falls back to America/Sao_Paulo, while an unknown zone id falls back to the
        // system default.
        assertEquals(ZoneId.of("America/Sao_Paulo"), Fmt.zona(null))
        assertEquals(ZoneId.systemDefault(), Fmt.zona("Lugar/Nenhum"))
        assertEquals("+00:00", Fmt.offset(0, ZoneId.of("UTC")))
        assertEquals("&lt;b&gt; &amp; &quot;", Fmt.html("<b> & \""))
    }

    @Test fun classificacaoDosErrosDasSondas() {
        fun cat(e: Throwable) = classificarErro(e).first
        // The errno sits in the cause, not in the message. The detail string puts the errno name
        // between the exception's simple class name and its message.
        val recusa = ConnectException("falhou").apply { initCause(ErrnoException("connect", OsConstants.ECONNREFUSED)) }
        assertEquals("recusada", cat(recusa))
        assertEquals("ConnectException: ECONNREFUSED: falhou", classificarErro(recusa).second)
        // The exception type wins over the text: a SocketTimeoutException whose message says
        // ECONNREFUSED still counts as timeout.
        assertEquals("timeout", cat(SocketTimeoutException("ECONNREFUSED")))
        assertEquals("sem_rota", cat(NoRouteToHostException("x")))
        // Plain IOExceptions are sorted by the errno name inside their message.
        assertEquals("sem_rota", cat(IOException("connect failed: EHOSTUNREACH (No route to host)")))
        assertEquals("rede_perdida", cat(IOException("Binding socket to network 101 failed: ENONET")))
        assertEquals("reset", cat(IOException("recvfrom failed: ECONNRESET")))
        assertEquals("timeout", cat(IOException("ETIMEDOUT")))
        assertEquals("dns_falhou", cat(UnknownHostException("servidor.local")))
        // Any exception that nothing matches falls into the generic category.
        assertEquals("erro", cat(IllegalStateException()))
    }

    @Test fun painelContaFalhasSeguidasENaoExecutadasAParte() {
        // Two TCP failures, one skipped TCP probe, and a DNS timeout that must leave the TCP panel
        // untouched.
        listOf(sonda("tcp", 1, "timeout"), sonda("tcp", 2, "recusada"),
            sonda("tcp", 3, "nao_executada").copy(detalhe = "tentativa anterior ainda em andamento"),
            sonda("dns", 4, "timeout")).forEach(Painel::registrar)
        val t = Painel.tcp
        // Executed 2 and failures 2 show that the skip is counted only as naoExecutadas.
        // falhasSeguidas is still 2, so a skip neither breaks nor extends the run of failures.
        assertEquals(listOf(2, 2, 1, 2), listOf(t.executadas, t.falhas, t.naoExecutadas, t.falhasSeguidas))
        // The last result is the last executed probe, and the skip reason is stored without
        // "ainda".
        assertEquals("recusada" to "tentativa anterior em andamento", t.ultimoResultado to t.ultimaNaoExecutadaMotivo)
        Painel.registrar(sonda("tcp", 5, "ok"))
        // A single ok resets the run to zero and records its timestamp, 5, as ultimoOkUtc.
        assertEquals(0 to 5L, t.falhasSeguidas to t.ultimoOkUtc)
    }

    @Test fun bancoHeartbeatRetencaoEAps() {
        val db = Db.get(app)
        val agora = System.currentTimeMillis()
        // velha is 40 days old and ended 39 days ago. velhaAtiva is just as old but never ended.
        // nova starts now with port 80.
        val velha = db.criarSessao(null, null, "h", null, null, agora - 40 * 86_400_000L, "{}", "{}", "UTC")
        db.encerrarSessao(velha, agora - 39 * 86_400_000L, "encerrada", "x")
        val velhaAtiva = db.criarSessao(null, null, "h", null, null, agora - 40 * 86_400_000L, "{}", "{}", "UTC")
        val nova = db.criarSessao(null, null, "h", 80, null, agora, "{}", "{}", "UTC")
        db.encerrarSessao(nova, agora + 1, "encerrada", "x")
        // A heartbeat sent after nova was ended does not move ultimoHeartbeatMs, which stays at
        // agora.
        db.heartbeat(nova, agora + 5000)
        assertEquals(agora, db.sessao(nova)!!.ultimoHeartbeatMs)
        // An ok and a timeout share the same timestamp. Both are counted, giving tcp:ok 1 and
        // tcp:timeout 2.
        db.enfileirarSonda(nova, sonda("tcp", agora, "ok")); db.enfileirarSonda(nova, sonda("tcp", agora, "timeout"))
        db.enfileirarSonda(nova, sonda("tcp", agora + 1, "timeout"))
        db.enfileirarMedicao(nova, Apoio.medicao(agora, "aa:00:00:00:00:01"))
        db.enfileirarMedicao(nova, Apoio.medicao(agora, "aa:00:00:00:00:02"))
        db.esvaziarFila()
        assertEquals(mapOf("tcp:ok" to 1, "tcp:timeout" to 2), db.contagens(nova))

        // With 30 days of retention only the ended 40-day-old session is removed. The never-ended
        // one survives, and sessoes lists the newest first.
        assertEquals(1, db.aplicarRetencao(app, 30, Long.MAX_VALUE))
        assertEquals(listOf(nova, velhaAtiva), db.sessoes().map { it.id })

        // The uppercase and lowercase forms of one BSSID land on the same row, so the second save
        // replaces the name and only one AP remains.
        db.salvarAp(ApNome("AA:00:00:00:00:01", "Sala", null, null))
        db.salvarAp(ApNome("aa:00:00:00:00:01", "Recepção", "térreo", null))
        assertEquals(listOf("Recepção"), db.aps().values.map { it.nome })
        // Only the measured BSSID without a saved name is listed, paired with the name that
        // Apoio.medicao records.
        assertEquals(listOf("aa:00:00:00:00:02" to "Escritorio"), db.bssidsSemNome())
    }
}
