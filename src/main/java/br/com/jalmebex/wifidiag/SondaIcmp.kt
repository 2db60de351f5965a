/*
 * Sends ICMP echo requests at a fixed interval to the destination from AmbienteSonda and records
 * every attempt as a Sonda through amb.registrar. detectar picks the mode and should run before
 * iniciar, which reads modo once to start a send thread, plus a receive thread only in SOCKET
 * mode. In socket mode the send loop stores each request in pendentes under its 16-bit sequence,
 * the receive loop removes matching entries to record replies, and the send loop's timeout sweep
 * removes the rest. Opening and closing of the shared socket happen under lockFd. In executable
 * mode each attempt runs the system ping on a pool capped at three concurrent runs.
 */
package br.com.jalmebex.wifidiag

import android.net.Network
import android.os.SystemClock
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.io.File
import java.io.FileDescriptor
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * Sonda ICMP.
 *
 * 1) MODO SOCKET (preferido): SOCK_DGRAM + IPPROTO_ICMP ("ping sockets" do kernel). O socket e
 *    vinculado a rede Wi-Fi com bindSocket(Network). As respostas sao casadas pela sequencia de
 *    16 bits; pendentes sem resposta dentro do timeout viram timeout. Se o erro indicar rede
 *    perdida, o socket e fechado e reaberto no proximo envio.
 * 2) MODO EXECUTAVEL (fallback): /system/bin/ping via ProcessBuilder, usado apenas se o socket
 *    ICMP for negado. O ping nao permite escolher a interface: so dispara com a rede padrao =
 *    Wi-Fi e descarta o resultado se a rede padrao mudar durante o processo.
 * 3) NAO_SUPORTADO: cada tentativa e registrada como nao_suportado.
 */
class SondaIcmp(
    private val amb: AmbienteSonda,
    private val intervaloMs: Int,
    private val timeoutMs: Int
) {
    enum class Modo { SOCKET, EXECUTAVEL, NAO_SUPORTADO }

    /**
     * Set by detectar, read by iniciar and on every send iteration; without detectar it stays
     * NAO_SUPORTADO, so only the send thread runs and every attempt is recorded as nao_suportado.
     */
    @Volatile var modo: Modo = Modo.NAO_SUPORTADO; private set
    /**
     * Empty until detectar runs; it also becomes the detail of nao_suportado records.
     */
    @Volatile var motivoModo: String = ""; private set

    /**
     * compareAndSet in iniciar makes a second call a no-op; both loops exit once it is false.
     */
    private val rodando = AtomicBoolean(false)
    /**
     * Keeps the started threads so parar can interrupt them.
     */
    private var threads = mutableListOf<Thread>()
    /**
     * Keyed by the sequence truncated to 16 bits; an entry leaves when a reply is matched, when
     * sendto fails, or when the sweep finds it older than timeoutMs.
     */
    private val pendentes = ConcurrentHashMap<Int, Pendente>()
    /**
     * Changes to fd, fdRede and fdFamilia are made while holding this lock.
     */
    private val lockFd = Any()
    /**
     * Volatile so the receive thread sees a reopened or closed socket on its next loop.
     */
    @Volatile private var fd: FileDescriptor? = null
    /**
     * fdRede and fdFamilia record the network and address family the socket was opened for, so
     * socketPara knows when to reopen it.
     */
    @Volatile private var fdRede: Network? = null
    @Volatile private var fdFamilia: Int = 0

    /**
     * Used only by the executable mode.
     */
    private val execPool: ExecutorService = Executors.newFixedThreadPool(3) // execucoes do ping em paralelo
    /**
     * Has as many permits as the pool has threads, so attempts are refused instead of queuing
     * behind running pings.
     */
    private val execVagas = Semaphore(3) // com 3 execucoes em andamento, a tentativa vira nao_executada

    /**
     * Snapshot taken at send time (planned and start times, monotonic start, Wi-Fi state,
     * addresses) that later builds the final Sonda on reply or timeout.
     */
    private class Pendente(
        val seq: Long, val planejado: Long, val inicioUtc: Long, val inicioNs: Long,
        val bssidIni: String?, val rssiIni: Int?, val ssid: String?, val local: String?,
        val ipLocal: String?, val ipRemoto: String
    )

    /** Detecta o modo disponivel. Faz uma tentativa real de criar o socket ICMP;
     *  se for negado, testa o executavel ping. */
    fun detectar(): JSONObject {
        val r = JSONObject()
        try {
            // Only an IPv4 ping socket is probed; it is closed at once, and the real socket is
            // opened later by socketPara.
            val s = Os.socket(OsConstants.AF_INET, OsConstants.SOCK_DGRAM, OsConstants.IPPROTO_ICMP)
            Os.close(s)
            modo = Modo.SOCKET
            motivoModo = "socket ICMP do kernel (ping socket) permitido; vinculado à rede Wi-Fi"
        } catch (e: ErrnoException) {
            // The errno name goes into the returned JSON for diagnostics.
            r.put("socket_erro", OsConstants.errnoName(e.errno))
            // Takes the first of the two paths that is executable by this process.
            val exe = listOf("/system/bin/ping", "/system/xbin/ping").firstOrNull { File(it).canExecute() }
            // The executable mode is chosen only if a real ping to loopback succeeds.
            if (exe != null && testarExecutavel(exe)) {
                modo = Modo.EXECUTAVEL
                motivoModo = "socket ICMP negado (${OsConstants.errnoName(e.errno)}); usando $exe, " +
                    "que não permite escolher a interface: sondas só contam quando a rede padrão é o " +
                    "Wi-Fi. Desative os dados móveis."
            } else {
                modo = Modo.NAO_SUPORTADO
                motivoModo = "ICMP não suportado neste aparelho (socket negado e executável ping indisponível)"
            }
        }
        // The result reports mode, description and whether probes are bound to the Wi-Fi network,
        // which holds only for SOCKET.
        r.put("modo", modo.name.lowercase())
        r.put("descricao", motivoModo)
        r.put("vincula_a_rede_wifi", modo == Modo.SOCKET)
        return r
    }

    private fun testarExecutavel(exe: String): Boolean {
        return try {
            val p = ProcessBuilder(exe, "-c", "1", "-W", "1", "127.0.0.1")
                .redirectErrorStream(true).start()
            p.waitFor(3, TimeUnit.SECONDS) && p.exitValue() == 0
        } catch (e: Exception) { false }
    }

    /**
     * Only SOCKET mode needs a receive thread; the executable mode collects results inside pool
     * tasks.
     */
    fun iniciar() {
        if (!rodando.compareAndSet(false, true)) return
        threads.add(Thread(::laçoEnvio, "wifidiag-icmp-envio").apply { isDaemon = true; start() })
        if (modo == Modo.SOCKET) {
            threads.add(Thread(::laçoRecepcao, "wifidiag-icmp-recepcao").apply { isDaemon = true; start() })
        }
    }

    /**
     * The flag is cleared before interrupting so loops woken from sleep or poll exit; shutdownNow
     * also interrupts running ping tasks.
     */
    fun parar() {
        rodando.set(false)
        threads.forEach { it.interrupt() }
        execPool.shutdownNow()
        synchronized(lockFd) { fecharFd() }
    }

    /**
     * Callers hold lockFd; close errors are ignored. fdFamilia is left as is, but a null fd alone
     * forces socketPara to reopen.
     */
    private fun fecharFd() {
        fd?.let { try { Os.close(it) } catch (_: Exception) {} }
        fd = null; fdRede = null
    }

    // ---------------- socket ----------------

    private fun socketPara(rede: Network, destino: InetAddress): Pair<FileDescriptor?, String?> {
        // Returns the socket with a null detail, or null with the error detail when opening or
        // binding fails.
        synchronized(lockFd) {
            // The family follows the destination, so a switch from an IPv4 to an IPv6 destination,
            // or a new Wi-Fi Network object, closes the old socket and opens a new one.
            val familia = if (destino is Inet6Address) OsConstants.AF_INET6 else OsConstants.AF_INET
            if (fd == null || rede != fdRede || fdFamilia != familia) {
                fecharFd()
                try {
                    val proto = if (familia == OsConstants.AF_INET6) OsConstants.IPPROTO_ICMPV6
                        else OsConstants.IPPROTO_ICMP
                    val s = Os.socket(familia, OsConstants.SOCK_DGRAM, proto)
                    // If binding fails the fresh socket is closed before rethrowing, so it is
                    // never left open.
                    try { rede.bindSocket(s) } catch (e: Exception) { Os.close(s); throw e }
                    fd = s; fdRede = rede; fdFamilia = familia
                    amb.evento("icmp_socket_vinculado", JSONObject().put("rede", rede.toString()))
                } catch (e: Exception) {
                    // Only the detail text is returned; enviarSocket derives the category again
                    // from that text.
                    val (_, det) = classificarErro(e)
                    return Pair(null, det)
                }
            }
            return Pair(fd, null)
        }
    }

    /**
     * Times are anchored to base instead of sleeping one interval after each send, so time spent
     * sending does not add drift: with intervaloMs=1000, attempt 5 targets base+5000.
     */
    private fun laçoEnvio() {
        val base = SystemClock.elapsedRealtime()
        val baseUtc = nowUtc()
        var seq = 0L
        while (rodando.get()) {
            val alvo = base + seq * intervaloMs
            val espera = alvo - SystemClock.elapsedRealtime()
            if (espera > 0) { try { Thread.sleep(espera) } catch (e: InterruptedException) { return } }
            val atraso = SystemClock.elapsedRealtime() - alvo
            // The planned wall-clock time is derived from baseUtc, keeping planned times exactly
            // one interval apart.
            val plan = baseUtc + seq * intervaloMs
            // Atraso de agendamento > 2 intervalos (CPU suspensa / processo pausado):
            // as tentativas puladas viram nao_executada e a sequencia avanca junto.
            if (atraso > intervaloMs * 2) {
                // Example with intervaloMs=1000 and atraso=3500: above 2000, so pulou=3, a single
                // nao_executada record is written for seq, seq advances by 3, and the next pass
                // targets a time only 500 ms past, so it sends.
                val pulou = (atraso / intervaloMs).toInt()
                amb.registrar(
                    naoExecutada(
                        seq, plan,
                        "atraso de agendamento de $atraso ms (CPU suspensa ou processo pausado); " +
                            "$pulou tentativas não executadas"
                    )
                )
                seq += pulou
                continue
            }
            try {
                when (modo) {
                    Modo.SOCKET -> enviarSocket(seq, plan)
                    Modo.EXECUTAVEL -> enviarExecutavel(seq, plan)
                    Modo.NAO_SUPORTADO -> amb.registrar(
                        Sonda(
                            "icmp", seq, plan, nowUtc(), null, "nao_suportado", motivoModo,
                            null, null, null, null, null, amb.localAtual(), null, null, null, null, null
                        )
                    )
                }
            } catch (e: Exception) {
                // Um erro numa iteracao nao mata o sensor.
                amb.registrar(naoExecutada(seq, plan, "falha interna: ${e.javaClass.simpleName}: ${e.message}"))
            }
            // Timeouts are checked once per interval, so one may be detected up to an interval
            // after it expires; in executable mode the map stays empty.
            varrerTimeouts()
            seq++
        }
    }

    /**
     * Only the BSSID of the last Wi-Fi reading is filled in; the other measurement fields stay
     * null.
     */
    private fun naoExecutada(seq: Long, plan: Long, motivo: String): Sonda {
        val ultimo = amb.wifi.ultimo
        return Sonda("icmp", seq, plan, nowUtc(), null, "nao_executada", motivo,
            null, ultimo?.bssid, null, null, null, amb.localAtual(), null, null, null, null, null)
    }

    private fun enviarSocket(seq: Long, plan: Long) {
        val rede = amb.wifi.redeWifi
        val destino = amb.enderecoDestino()
        if (rede == null) {
            amb.registrar(naoExecutada(seq, plan, "sem rede Wi-Fi disponível"))
            return
        }
        if (destino == null) {
            amb.registrar(naoExecutada(seq, plan, "destino não resolvido"))
            return
        }
        val (sock, erroAbertura) = socketPara(rede, destino)
        // Wi-Fi state is read before sending and becomes the start snapshot of the record.
        val ini = amb.wifi.lerAgora()
        if (sock == null) {
            // The category comes from classificarErro applied to the detail text of the opening
            // failure.
            val cat = classificarErro(Exception(erroAbertura)).first
            amb.registrar(
                Sonda("icmp", seq, plan, nowUtc(), null, cat,
                    "não foi possível abrir/vincular o socket: $erroAbertura", "wifi_vinculada",
                    ini.bssid, ini.bssid, ini.rssi, ini.ssid, amb.localAtual(), ini.ipLocal,
                    null, destino.hostAddress, null, null)
            )
            return
        }
        // Only 16 bits fit in the packet: seq 65537 becomes 1.
        val seq16 = (seq and 0xFFFFL).toInt()
        // Echo request de 24 bytes: cabecalho de 8 bytes (type 128 em AF_INET6, 8 em AF_INET;
        // sequencia nos bytes 6-7) + carga "wifidiag" completada com zeros.
        val pkt = ByteArray(24)
        pkt[0] = (if (destino is Inet6Address) 128 else 8).toByte()
        // Sequence is written big-endian in bytes 6-7: 300 becomes 0x01, 0x2C.
        pkt[6] = (seq16 shr 8).toByte()
        pkt[7] = (seq16 and 0xFF).toByte()
        "wifidiag".toByteArray().copyInto(pkt, 8)
        // The snapshot holds the start wall-clock and monotonic times used for RTT and timeout.
        val p = Pendente(seq, plan, nowUtc(), monoNs(), ini.bssid, ini.rssi, ini.ssid,
            amb.localAtual(), ini.ipLocal, destino.hostAddress ?: "")
        // Registered before sendto so a reply that arrives very quickly already finds its entry.
        pendentes[seq16] = p
        try {
            Os.sendto(sock, pkt, 0, pkt.size, 0, destino, 0)
        } catch (e: Exception) {
            // Removed so the sweep does not also report this attempt as a timeout.
            pendentes.remove(seq16)
            val (cat, det) = classificarErro(e)
            val fim = amb.wifi.lerAgora()
            amb.registrar(
                Sonda("icmp", seq, plan, p.inicioUtc, null, cat, "envio: $det",
                    "wifi_vinculada", p.bssidIni, fim.bssid, p.rssiIni, p.ssid, p.local,
                    p.ipLocal, null, p.ipRemoto, null, null)
            )
            // After a lost-network error the socket is closed, so the next send opens and binds a
            // new one.
            if (cat == "rede_perdida") synchronized(lockFd) { fecharFd() }
        }
    }

    private fun laçoRecepcao() {
        // 1500 bytes holds a whole reply.
        val buf = ByteArray(1500)
        while (rodando.get()) {
            val sock = fd
            // No socket yet or just closed: wait 100 ms and check again.
            if (sock == null) { try { Thread.sleep(100) } catch (e: InterruptedException) { return }; continue }
            try {
                val pfd = StructPollfd().apply { fd = sock; events = OsConstants.POLLIN.toShort() }
                // The 200 ms poll limit lets the loop recheck rodando and pick up a replaced fd.
                if (Os.poll(arrayOf(pfd), 200) <= 0) continue
                val n = Os.recvfrom(sock, buf, 0, buf.size, 0, InetSocketAddress(0))
                // Arrival time is taken right after the receive so processing below does not
                // inflate the RTT.
                val chegada = monoNs()
                // Anything shorter than the 8-byte ICMP header cannot hold a type and sequence.
                if (n < 8) continue
                // Aceita so echo reply (0 em AF_INET, 129 em AF_INET6).
                val type = buf[0].toInt() and 0xFF
                if (type != 0 && type != 129) continue
                // Rebuilds the 16-bit sequence from bytes 6-7 the same way enviarSocket wrote it.
                val seq16 = ((buf[6].toInt() and 0xFF) shl 8) or (buf[7].toInt() and 0xFF)
                // No entry means the attempt was already closed by the sweep or a failed send, so
                // the reply is only logged as an event.
                val p = pendentes.remove(seq16) ?: run {
                    amb.evento("icmp_resposta_tardia", JSONObject().put("seq16", seq16)
                        .put("obs", "resposta chegou depois do timeout; a tentativa já foi contada como timeout"))
                    continue
                }
                // Nanoseconds to milliseconds: 12_345_678 ns gives 12.345678 ms.
                val rtt = (chegada - p.inicioNs) / 1e6
                val fim = amb.wifi.lerAgora()
                // A reply can exceed timeoutMs yet still be pending because the sweep runs only
                // once per interval; it is then recorded as timeout.
                if (rtt > timeoutMs) {
                    amb.registrar(
                        Sonda("icmp", p.seq, p.planejado, p.inicioUtc, null, "timeout",
                            "resposta após o timeout (%.1f ms)".format(rtt), "wifi_vinculada",
                            p.bssidIni, fim.bssid, p.rssiIni, p.ssid, p.local, p.ipLocal,
                            null, p.ipRemoto, null, null)
                    )
                } else {
                    amb.registrar(
                        Sonda("icmp", p.seq, p.planejado, p.inicioUtc, rtt, "ok", null,
                            "wifi_vinculada", p.bssidIni, fim.bssid, p.rssiIni, p.ssid,
                            p.local, p.ipLocal, null, p.ipRemoto, null, null)
                    )
                }
            } catch (e: InterruptedException) {
                return
            } catch (e: Exception) {
                // Errors that arrive after parar, for example from the closed socket, are ignored.
                if (!rodando.get()) return
                val (cat, det) = classificarErro(e)
                amb.evento("icmp_erro_recepcao", JSONObject().put("categoria", cat).put("detalhe", det))
                if (cat == "rede_perdida") synchronized(lockFd) { fecharFd() }
                // The short pause keeps a repeating error from spinning the loop.
                try { Thread.sleep(50) } catch (ie: InterruptedException) { return }
            }
        }
    }

    /**
     * Runs only on the send thread and reads Wi-Fi state once per expired entry for its end
     * snapshot.
     */
    private fun varrerTimeouts() {
        val agora = monoNs()
        val it = pendentes.entries.iterator()
        while (it.hasNext()) {
            val p = it.next().value
            // Integer millisecond division: with timeoutMs=1500, 1_500_999_999 ns gives 1500,
            // which is not yet a timeout.
            if ((agora - p.inicioNs) / 1_000_000 > timeoutMs) {
                it.remove()
                val fim = amb.wifi.lerAgora()
                amb.registrar(
                    Sonda("icmp", p.seq, p.planejado, p.inicioUtc, null, "timeout",
                        "sem resposta em $timeoutMs ms", "wifi_vinculada",
                        p.bssidIni, fim.bssid, p.rssiIni, p.ssid, p.local, p.ipLocal,
                        null, p.ipRemoto, null, null)
                )
            }
        }
    }

    // ---------------- fallback executavel ----------------

    private fun enviarExecutavel(seq: Long, plan: Long) {
        val destino = amb.enderecoDestino()
        if (destino == null) {
            amb.registrar(naoExecutada(seq, plan, "destino não resolvido"))
            return
        }
        // The check happens before the process starts; a change while it runs is caught
        // afterwards.
        if (amb.wifi.redePadrao != "wifi") {
            // O ping nao tem opcao de interface: a tentativa vira nao_executada.
            amb.registrar(
                naoExecutada(seq, plan, "rede padrão é '${amb.wifi.redePadrao}': o executável ping não pode ser vinculado ao Wi-Fi")
            )
            return
        }
        // Without a free permit the attempt is recorded as not executed and nothing is queued.
        if (!execVagas.tryAcquire()) {
            amb.registrar(naoExecutada(seq, plan, "3 execuções de ping ainda em andamento"))
            return
        }
        // The permit is returned when there is no host text, so the slot is not lost.
        val host = destino.hostAddress ?: run { execVagas.release(); return }
        // Wi-Fi state, location and start time are captured before handing the work to the pool.
        val iniWifi = amb.wifi.lerAgora()
        val local = amb.localAtual()
        val inicioUtc = nowUtc()
        val exe = if (destino is Inet6Address) "/system/bin/ping6" else "/system/bin/ping"
        execPool.execute {
            try {
                val t0 = monoNs()
                // Ceiling to whole seconds for -W: 1500 ms gives 2, 300 ms gives 1, and 0 is
                // raised to 1.
                val segs = ((timeoutMs + 999) / 1000).coerceAtLeast(1)
                val proc = ProcessBuilder(exe, "-n", "-c", "1", "-W", "$segs", host)
                    .redirectErrorStream(true).start()
                // Waits two seconds beyond the timeout so ping's own -W limit normally ends the
                // process first.
                val terminou = proc.waitFor(timeoutMs + 2000L, TimeUnit.MILLISECONDS)
                val procMs = (monoNs() - t0) / 1e6
                // Output is read only from a finished process and cut to 2000 characters.
                val saida = if (terminou) proc.inputStream.bufferedReader().readText().take(2000) else ""
                if (!terminou) proc.destroyForcibly()

                // Mudanca de interface padrao durante o processo descarta o resultado.
                val redePadrao = amb.wifi.redePadrao
                val fimWifi = amb.wifi.lerAgora()
                // Matches outputs such as "time=12.3 ms" or "time<1ms" and takes the number.
                val rttInfo = Regex("time[=<]([0-9.]+) ?ms").find(saida)
                    ?.groupValues?.get(1)?.toDoubleOrNull()
                // Order sets priority: a changed default network discards the result, then an
                // unfinished process, then exit 0 with a parsed time, then exit 1, and anything
                // else is an error.
                val (cat, det) = when {
                    redePadrao != "wifi" -> "nao_executada" to
                        "rede padrão mudou para '$redePadrao' durante o ping; resultado descartado"
                    !terminou -> "timeout" to "processo ping não terminou em ${timeoutMs + 2000} ms"
                    proc.exitValue() == 0 && rttInfo != null -> "ok" to null
                    proc.exitValue() == 1 -> "timeout" to "sem resposta (ping exit 1)"
                    else -> "erro" to "ping exit ${proc.exitValue()}: ${saida.lines().lastOrNull { it.isNotBlank() }?.take(200)}"
                }
                // An RTT is kept only for ok results.
                val rtt = if (cat == "ok") rttInfo else null
                amb.registrar(
                    Sonda(
                        "icmp", seq, plan, inicioUtc, rtt, cat,
                        (det ?: "") + " [executável; processo levou %.0f ms]".format(procMs),
                        "wifi_padrao", iniWifi.bssid, fimWifi.bssid, iniWifi.rssi,
                        iniWifi.ssid, local, iniWifi.ipLocal, null, host, null, null
                    )
                )
            } catch (e: Exception) {
                // Reported as not executed; the finally block still returns the permit.
                amb.registrar(naoExecutada(seq, plan, "falha ao executar ping: ${e.message}"))
            } finally {
                // Released in finally so every acquired permit is returned, whatever the outcome.
                execVagas.release()
            }
        }
    }
}
