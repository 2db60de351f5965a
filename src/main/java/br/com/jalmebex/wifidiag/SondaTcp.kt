/*
 * Runs a periodic TCP connect probe over the selected Wi-Fi network and records each attempt
 * through amb.registrar. iniciar starts a scheduler thread running laço, which places attempt seq
 * at a fixed offset from the start, sleeps until then and hands the attempt to a one-thread
 * executor running testar. The emAndamento flag is set by the scheduler and cleared by the worker,
 * and keeps attempts from overlapping; overlapping or badly delayed slots are recorded as not
 * executed. testar times the handshake and records ok or the category from classificarErro.
 */
package br.com.jalmebex.wifidiag

import android.os.SystemClock
import java.net.InetSocketAddress
import java.net.Socket
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sonda TCP: abre socket vinculado à rede Wi-Fi selecionada e mede o tempo do handshake.
 */
internal class SondaTcp(
    private val amb: AmbienteSonda,
    private val porta: Int,
    private val intervaloMs: Int,
    private val timeoutMs: Int,
) {
    private val rodando = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "wifidiag-tcp").apply { isDaemon = true }
    }
    private var thread: Thread? = null
    /**
     * Written by the scheduler and cleared by the worker thread; volatile so the scheduler sees
     * the clear on its next slot.
     */
    @Volatile private var emAndamento = false

    fun iniciar() {
        if (!rodando.compareAndSet(false, true)) return
        val agenda = Thread(::laço, "wifidiag-tcp-agenda")
        agenda.isDaemon = true
        agenda.start()
        thread = agenda
    }

    fun parar() {
        rodando.set(false)
        thread?.interrupt()
        executor.shutdownNow()
    }

    private fun laço() {
        // Slots are computed from this fixed start rather than from the previous wake-up, so a
        // late iteration does not push later slots back.
        val inicioMono = SystemClock.elapsedRealtime()
        val inicioUtc = nowUtc()
        var seq = 0L
        while (rodando.get()) {
            val planejadoMono = inicioMono + seq * intervaloMs
            val esperaMs = planejadoMono - SystemClock.elapsedRealtime()
            if (esperaMs > 0) {
                // An interrupt from parar ends the loop here without recording anything.
                try { Thread.sleep(esperaMs) } catch (e: InterruptedException) { return }
            }
            val atraso = SystemClock.elapsedRealtime() - planejadoMono

            // Example with intervalo 1000 ms: slot 5 is planned at 5000 and woken at 7500, giving
            // atraso 2500 > 2000 and perdidas 2; one record is made for seq 5, then seq becomes 7,
            // planned at 7000, and it runs with atraso 500.
            if (atraso > intervaloMs * 2) {
                val perdidas = (atraso / intervaloMs).toInt()
                amb.registrar(naoExecutada(seq, inicioUtc + seq * intervaloMs,
                    "atraso de agendamento de $atraso ms; $perdidas tentativas não executadas"))
                seq += perdidas
                continue
            }

            // When the timeout exceeds the interval, a still-running attempt makes this slot a
            // not-executed record instead of queueing it.
            if (emAndamento) {
                amb.registrar(
                    naoExecutada(
                        seq,
                        inicioUtc + seq * intervaloMs,
                        "tentativa anterior ainda em andamento (timeout $timeoutMs ms > intervalo $intervaloMs ms)",
                    ),
                )
            } else {
                // Set before submitting so the next slot sees it even if the worker has not
                // started yet.
                emAndamento = true
                // Copia os valores da tentativa atual antes de entregá-la à outra thread.
                val seqAtual = seq
                val planejado = inicioUtc + seq * intervaloMs
                try {
                    executor.execute {
                        try {
                            testar(seqAtual, planejado)
                        } finally {
                            emAndamento = false
                        }
                    }
                } catch (e: Exception) {
                    // If execute throws, the task's finally never runs, so the flag is cleared
                    // here.
                    emAndamento = false
                }
            }
            seq += 1
        }
    }

    private fun naoExecutada(seq: Long, planejado: Long, motivo: String): Sonda = Sonda(
        TipoSonda.TCP, seq, planejado, nowUtc(), null, "nao_executada", motivo, null,
        amb.wifi.ultimo?.bssid, null, null, null,
        amb.localAtual(), null, null, null,
        porta, null,
    )

    private fun testar(seq: Long, planejado: Long) {
        val rede = amb.wifi.redeWifi
        val destino = amb.enderecoDestino()
        if (rede == null) {
            amb.registrar(naoExecutada(seq, planejado, "sem rede Wi-Fi disponível"))
            return
        }
        if (destino == null) {
            amb.registrar(naoExecutada(seq, planejado, "destino não resolvido"))
            return
        }
        // Wi-Fi is read before and after the connect so the record can show a BSSID change during
        // the handshake.
        val antes = amb.wifi.lerAgora()
        val local = amb.localAtual()
        val socket = Socket()
        val tUtc = nowUtc()
        var tMono = 0L
        try {
            // Binding happens before connect so the handshake goes out over this Wi-Fi network.
            rede.bindSocket(socket)
            socket.tcpNoDelay = true
            // tMono stays 0 if binding fails, which the catch block uses to leave the RTT null.
            tMono = monoNs()
            socket.connect(InetSocketAddress(destino, porta), timeoutMs)
            val rttMs = (monoNs() - tMono) / 1e6
            // Origem e destino são lidos antes de fechar o socket.
            val ipOrigem = socket.localAddress?.hostAddress
            val portaOrigem = socket.localPort
            val ipDestino = socket.inetAddress?.hostAddress
            socket.close()
            val depois = amb.wifi.lerAgora()
            amb.registrar(Sonda(TipoSonda.TCP, seq, planejado, tUtc, rttMs, "ok",
                "handshake concluído; conexão fechada pelo teste (FIN do celular)", "wifi_vinculada",
                antes.bssid, depois.bssid, antes.rssi, antes.ssid, local, ipOrigem, portaOrigem, ipDestino,
                porta, null))
        } catch (e: Exception) {
            val rttMs = if (tMono > 0) (monoNs() - tMono) / 1e6 else null
            // Quando o socket não informa a origem, tenta extraí-la da mensagem da exceção
            // ("from /IP (port PORTA)").
            val origemNaMensagem = Regex("from /([0-9a-fA-F.:]+) \\(port (\\d+)\\)").find(e.message ?: "")
            // Endereço curinga (0.0.0.0) indica socket não vinculado e é descartado.
            val ipOrigem = socket.localAddress?.hostAddress
                ?.takeIf { socket.localAddress?.isAnyLocalAddress == false }
                ?: origemNaMensagem?.groupValues?.get(1)
            // localPort is -1 for an unbound socket, so only positive values are kept before
            // falling back to the message.
            val portaOrigem = socket.localPort.takeIf { it > 0 }
                ?: origemNaMensagem?.groupValues?.get(2)?.toIntOrNull()
            try { socket.close() } catch (_: Exception) {}
            var (cat, det) = classificarErro(e)
            // Exceto em recusa, falha com a rede Wi-Fi trocada ou perdida conta como rede_perdida.
            if (cat != "recusada" && amb.wifi.redeWifi != rede) {
                cat = "rede_perdida"
                det = "rede Wi-Fi mudou/sumiu durante o teste; $det"
            }
            val depois = amb.wifi.lerAgora()
            amb.registrar(Sonda(TipoSonda.TCP, seq, planejado, tUtc, rttMs, cat, det, "wifi_vinculada",
                antes.bssid, depois.bssid, antes.rssi, antes.ssid, local, ipOrigem ?: antes.ipLocal,
                portaOrigem, destino.hostAddress, porta, null))
        }
    }
}
