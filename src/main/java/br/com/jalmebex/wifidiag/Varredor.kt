/*
 * Requests Wi-Fi scans on a dedicated background thread and stores each access point reading that
 * is newer than the last one stored for it. iniciar registers a broadcast receiver on the same
 * Handler and starts a self-rescheduling task, so scan requests, broadcasts and reads all run on
 * one thread. That makes the ultimoVisto map thread-confined. parar clears the queue, unregisters
 * the receiver and quits the thread, after which this instance cannot scan again. Outcomes are
 * reported through onEvento as JSON, and readings go to Db under sessaoId.
 */
package br.com.jalmebex.wifidiag

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.SystemClock
import org.json.JSONObject
import java.util.HashMap
import kotlin.math.max

/**
 * Pede varreduras ao Android numa cadência sugerida e lê os resultados que o
 * próprio sistema fornecer; o sistema pode recusar ou limitar os pedidos.
 */
class Varredor(
    private val ctx: Context,
    private val db: Db,
    private val sessaoId: Long,
    private val intervaloS: Int,
    private val monitor: WifiMonitor,
    private val onEvento: (String, JSONObject) -> Unit,
) {
    private val wm = ctx.applicationContext.getSystemService(WifiManager::class.java)
    private val thread = HandlerThread("wifidiag-varredura").apply { start() }
    private val h = Handler(thread.looper)
    /**
     * Written by the thread that calls iniciar or parar and read on the scan thread.
     */
    @Volatile private var ativo = false

    // Evita gravar resultados antigos. Chave: BSSID; valor: timestamp do scan.
    private val ultimoVisto = HashMap<String, Long>()

    private val receptor = object : BroadcastReceiver() {
        override fun onReceive(c: Context, i: Intent) {
            val novo = i.getBooleanExtra(WifiManager.EXTRA_RESULTS_UPDATED, false)
            // onReceive already runs on h because h is passed at registration; post queues the
            // read as its own message.
            h.post { ler(novo) }
        }
    }

    private val tarefa = object : Runnable {
        override fun run() {
            if (!ativo) return
            // A false result means Android refused or throttled the request; an exception is
            // treated the same way.
            val aceito = try { wm.startScan() } catch (_: Exception) { false }
            onEvento("varredura_solicitada", JSONObject()
                .put("aceita", aceito)
                .put("obs", if (aceito) "pedido aceito" else "recusado/limitado pelo Android; resultados podem ser antigos"))
            // Reposts itself; for example, intervaloS = 30 schedules the next request 30000 ms
            // later.
            h.postDelayed(this, intervaloS * 1000L)
        }
    }

    fun iniciar() {
        ativo = true
        val filtro = IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            ctx.registerReceiver(receptor, filtro, null, h, Context.RECEIVER_EXPORTED)
        } else {
            ctx.registerReceiver(receptor, filtro, null, h)
        }
        // The first scan is requested immediately, not after one interval.
        h.post(tarefa)
    }

    fun parar() {
        ativo = false
        // Drops the pending scan task and any queued reads.
        h.removeCallbacksAndMessages(null)
        // Unregistering a receiver that was never registered throws; that is ignored, so parar can
        // be called without iniciar.
        try { ctx.unregisterReceiver(receptor) } catch (_: Exception) {}
        // Once the looper quits, posts to h no longer run, so scanning again needs a new Varredor.
        thread.quitSafely()
    }

    private fun ler(novo: Boolean) {
        // A SecurityException is reported as an event; any other failure silently abandons this
        // read.
        val resultados = try { wm.scanResults } catch (e: SecurityException) {
            onEvento("varredura_sem_permissao", JSONObject().put("erro", e.message))
            return
        } catch (_: Exception) { return }
        val agoraUtc = System.currentTimeMillis()
        // ScanResult.timestamp is microseconds since boot, so the current time is taken in the
        // same unit.
        val agoraRealtimeUs = SystemClock.elapsedRealtimeNanos() / 1000L
        val ligadoA = monitor.ultimo?.bssid
        var gravados = 0
        var repetidos = 0
        for (r in resultados) {
            val bssid = r.BSSID?.lowercase() ?: continue
            if (bssid == "02:00:00:00:00:00") continue
            // For example, now = 5,000,000 µs and timestamp = 3,000,000 µs gives 2000 ms; a
            // timestamp in the future is clamped to 0.
            val idadeMs = max((agoraRealtimeUs - r.timestamp) / 1000L, 0L)
            val capturadoMs = agoraUtc - idadeMs
            val anterior = ultimoVisto[bssid] ?: 0L
            // A stored timestamp equal to or newer than this one means the same reading is coming
            // back in a later list. With no entry the baseline is 0, so any positive timestamp
            // passes.
            if (anterior >= r.timestamp) { repetidos++; continue }
            ultimoVisto[bssid] = r.timestamp
            // capturadoUtcMs receives the read time and resultadoUtcMs the age-adjusted estimate;
            // a blank SSID is stored as null.
            db.enfileirarVarredura(sessaoId, Varredura(
                capturadoUtcMs = agoraUtc,
                resultadoUtcMs = capturadoMs, idadeMs = idadeMs,
                bssid = bssid, ssid = r.SSID?.ifBlank { null },
                rssi = r.level, freqMhz = r.frequency, canal = Canal.de(r.frequency),
                associado = bssid == ligadoA))
            gravados++
        }
        // Sent after every successful read, even when nothing was stored.
        onEvento("varredura_resultado", JSONObject()
            .put("resultados_novos_segundo_android", novo)
            .put("bssids_na_lista", resultados.size)
            .put("gravados", gravados)
            .put("repetidos_nao_gravados", repetidos))
    }
}
