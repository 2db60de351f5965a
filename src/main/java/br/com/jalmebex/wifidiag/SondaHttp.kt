/*
 * Runs HTTP probes on a fixed schedule in one daemon thread and records one Sonda per attempt or
 * per group of skipped attempts. iniciar starts the loop and parar stops it. Each slot's planned
 * time comes from a monotonic base plus seq times the interval. A slot that fires more than one
 * interval late is recorded as not executed, and the slots it covers are skipped. Otherwise testar
 * does a GET over the Wi-Fi network and reads the BSSID before and after.
 */
package br.com.jalmebex.wifidiag

import android.net.Network
import android.os.SystemClock
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Sonda HTTP. Cada tentativa abre uma conexão pela rede Wi-Fi, envia GET
 * com Connection: close, lê o código de status e desconecta; o corpo não é
 * coletado. A duração medida vai até o código de status recebido.
 */
class SondaHttp(
    private val amb: AmbienteSonda,
    private val url: String,
    private val intervaloMs: Int,
    private val timeoutMs: Int,
) {
    private var thread: Thread? = null
    private val rodando = AtomicBoolean(false)

    fun iniciar() {
        // compareAndSet keeps repeated iniciar calls from starting a second loop; after parar,
        // iniciar can start a new one.
        if (!rodando.compareAndSet(false, true)) return
        thread = Thread({ laço() }, "wifidiag-http").apply { isDaemon = true; start() }
    }

    fun parar() { rodando.set(false); thread?.interrupt() }

    private fun laço() {
        // The schedule uses elapsed realtime, so wall-clock changes don't shift it; the UTC
        // planned time only mirrors the same offsets.
        val base = SystemClock.elapsedRealtime()
        val baseUtc = nowUtc()
        var seq = 0L
        while (rodando.get()) {
            val planejadoRealMs = base + seq * intervaloMs
            val esperaMs = planejadoRealMs - SystemClock.elapsedRealtime()
            // An interrupt from parar during the sleep ends the loop at once.
            if (esperaMs > 0) { try { Thread.sleep(esperaMs) } catch (_: InterruptedException) { break } }
            val atrasoMs = SystemClock.elapsedRealtime() - planejadoRealMs
            val planejadoUtcMs = baseUtc + seq * intervaloMs
            if (atrasoMs > intervaloMs) {
                // With a 1000 ms interval and a 2500 ms delay at seq 0, perdidas is 2: one record
                // with seq 0 covers slots 0 and 1, and slot 2 then runs 500 ms late.
                val perdidas = (atrasoMs / intervaloMs).toInt().coerceAtLeast(1)
                amb.registrar(Sonda("http", seq, planejadoUtcMs, nowUtc(), null,
                    "nao_executada", "atraso de ${atrasoMs} ms; $perdidas tentativas não executadas",
                    null, amb.wifi.ultimo?.bssid, null, null, null, amb.localAtual(),
                    null, null, null, null, null))
                seq += perdidas
                continue
            }
            // testar blocks, so a slow attempt delays the later slots.
            testar(seq, planejadoUtcMs); seq++
        }
    }

    private fun testar(seq: Long, planejadoUtcMs: Long) {
        val rede: Network? = amb.wifi.redeWifi
        val local = amb.localAtual()
        if (rede == null) {
            amb.registrar(Sonda("http", seq, planejadoUtcMs, nowUtc(), null,
                "nao_executada", "sem rede Wi-Fi disponível", null, null, null,
                null, null, local, null, null, null, null, null)); return
        }
        val wifiIni = amb.wifi.lerAgora()
        val inicioUtc = nowUtc(); val t0 = monoNs()
        var status: Int? = null; var detalhe: String? = null
        var conn: HttpURLConnection? = null
        try {
            conn = rede.openConnection(URL(url)) as HttpURLConnection
            conn.apply {
                connectTimeout = timeoutMs; readTimeout = timeoutMs
                instanceFollowRedirects = false; useCaches = false
                requestMethod = "GET"
                setRequestProperty("User-Agent", "wifidiag/${BuildConfig.VERSION_NAME}")
                setRequestProperty("Connection", "close")
            }
            // Reading responseCode makes the connection and sends the request, so connect and
            // timeout failures go to the catch.
            status = conn.responseCode
            detalhe = "HTTP $status (corpo não coletado)"
            val duracao = (monoNs() - t0) / 1e6
            val wifiFim = amb.wifi.lerAgora()
            // Redirects aren't followed, so 3xx counts as ok; for example, 302 is ok and 404 is
            // http_erro.
            amb.registrar(Sonda("http", seq, planejadoUtcMs, inicioUtc, duracao,
                if (status in 100..399) "ok" else "http_erro", detalhe,
                "wifi_vinculada", wifiIni.bssid, wifiFim.bssid, wifiIni.rssi,
                wifiIni.ssid, local, null, null, null, null, status))
        } catch (t: Exception) {
            // Sem status HTTP: o resultado vem da classificação da exceção.
            val (res, det) = classificarErro(t)
            val wifiFim = amb.wifi.lerAgora()
            amb.registrar(Sonda("http", seq, planejadoUtcMs, inicioUtc, null, res, det,
                "wifi_vinculada", wifiIni.bssid, wifiFim.bssid, wifiIni.rssi,
                wifiIni.ssid, local, null, null, null, null, null))
        } finally { try { conn?.disconnect() } catch (_: Exception) {} }
    }
}
