/*
 * Keeps the app's settings in a private SharedPreferences file named "config" and exposes each one
 * as a typed property, with getters that read it and setters that write it at once. Probe
 * intervals and timeouts, scan, lock and retention options, session text fields and a
 * recent-places list all live there. paraJson exports the numeric and boolean settings under
 * snake_case keys, and padraoJson builds the same key set from the hard-coded defaults.
 */
package br.com.jalmebex.wifidiag

import android.content.Context
import org.json.JSONException
import org.json.JSONObject

class Config(ctx: Context) {
    /**
     * Using the application context means a Config built from an Activity does not keep that
     * Activity alive. Every property reads and writes this one preferences object.
     */
    private val prefs = ctx.applicationContext
        .getSharedPreferences("config", Context.MODE_PRIVATE)

    // destino
    var destino: String
        get() = prefs.getString("destino", "")!!
        set(v) = prefs.edit().putString("destino", v).apply()
    /**
     * Setters call apply(), which updates memory at once and writes to disk in the background, so
     * a read right after a set sees the new value.
     */
    var porta: String
        get() = prefs.getString("porta", "")!!
        set(v) = prefs.edit().putString("porta", v).apply()
    var nomeSessao: String
        get() = prefs.getString("nomeSessao", "")!!
        set(v) = prefs.edit().putString("nomeSessao", v).apply()
    var operador: String
        get() = prefs.getString("operador", "")!!
        set(v) = prefs.edit().putString("operador", v).apply()
    var httpUrl: String
        get() = prefs.getString("httpUrl", "")!!
        set(v) = prefs.edit().putString("httpUrl", v).apply()

    // intervalos
    var icmpIntervaloMs: Int
        get() = prefs.getInt("icmpIntervaloMs", 1000)
        set(v) = prefs.edit().putInt("icmpIntervaloMs", v).apply()
    var icmpTimeoutMs: Int
        get() = prefs.getInt("icmpTimeoutMs", 2000)
        set(v) = prefs.edit().putInt("icmpTimeoutMs", v).apply()
    var tcpIntervaloMs: Int
        get() = prefs.getInt("tcpIntervaloMs", 2000)
        set(v) = prefs.edit().putInt("tcpIntervaloMs", v).apply()
    var tcpTimeoutMs: Int
        get() = prefs.getInt("tcpTimeoutMs", 3000)
        set(v) = prefs.edit().putInt("tcpTimeoutMs", v).apply()
    var httpIntervaloMs: Int
        get() = prefs.getInt("httpIntervaloMs", 10000)
        set(v) = prefs.edit().putInt("httpIntervaloMs", v).apply()
    var httpTimeoutMs: Int
        get() = prefs.getInt("httpTimeoutMs", 5000)
        set(v) = prefs.edit().putInt("httpTimeoutMs", v).apply()
    var wifiIntervaloMs: Int
        get() = prefs.getInt("wifiIntervaloMs", 1000)
        set(v) = prefs.edit().putInt("wifiIntervaloMs", v).apply()

    var varreduraAtiva: Boolean
        get() = prefs.getBoolean("varreduraAtiva", false)
        set(v) = prefs.edit().putBoolean("varreduraAtiva", v).apply()
    /**
     * Unlike the millisecond intervals above, this value is in seconds.
     */
    var varreduraIntervaloS: Int
        get() = prefs.getInt("varreduraIntervaloS", 60)
        set(v) = prefs.edit().putInt("varreduraIntervaloS", v).apply()

    // locks/retenção
    var wakeLock: Boolean
        get() = prefs.getBoolean("wakeLock", true)
        set(v) = prefs.edit().putBoolean("wakeLock", v).apply()
    var wifiLock: Boolean
        get() = prefs.getBoolean("wifiLock", false)
        set(v) = prefs.edit().putBoolean("wifiLock", v).apply()
    var retencaoDias: Int
        get() = prefs.getInt("retencaoDias", 30)
        set(v) = prefs.edit().putInt("retencaoDias", v).apply()
    /**
     * The retention limits are in days and megabytes.
     */
    var retencaoMaxMb: Int
        get() = prefs.getInt("retencaoMaxMb", 400)
        set(v) = prefs.edit().putInt("retencaoMaxMb", v).apply()
    var janelaTransicaoS: Int
        get() = prefs.getInt("janelaTransicaoS", 10)
        set(v) = prefs.edit().putInt("janelaTransicaoS", v).apply()

    var compartilharAoEncerrar: Boolean
        get() = prefs.getBoolean("compartilharAoEncerrar", false)
        set(v) = prefs.edit().putBoolean("compartilharAoEncerrar", v).apply()

    var intervaloOcorrenciaS: Int
        get() = prefs.getInt("intervaloOcorrenciaS", 60)
        set(v) = prefs.edit().putInt("intervaloOcorrenciaS", v).apply()

    /**
     * The list is stored as one newline-joined string. Blank entries are dropped on read, so an
     * unset key gives an empty list and "a\n\nb" reads as [a, b].
     */
    var locaisRecentes: List<String>
        get() = prefs.getString("locaisRecentes", "")!!
            .split('\n').filter { it.isNotBlank() }
        set(v) = prefs.edit().putString("locaisRecentes", v.joinToString("\n")).apply()

    /** Insere o local no topo da lista de locais recentes (mantém no máx. 15). */
    fun lembrarLocal(l: String) {
        // The match ignores case. With [Sala, Cozinha] stored, lembrarLocal("sala") gives [sala,
        // Cozinha]: the new spelling moves to the top, and anything past 15 entries falls off the
        // end.
        locaisRecentes = (listOf(l) + locaisRecentes.filter { !it.equals(l, ignoreCase = true) }).take(15)
    }

    // export
    @Throws(JSONException::class)
    fun paraJson(): JSONObject = JSONObject().apply {
        // Only the numeric and boolean settings are exported. The text fields,
        // compartilharAoEncerrar and the recent-places list are not included.
        put("icmp_intervalo_ms", icmpIntervaloMs)
        put("icmp_timeout_ms", icmpTimeoutMs)
        put("tcp_intervalo_ms", tcpIntervaloMs)
        put("tcp_timeout_ms", tcpTimeoutMs)
        put("http_intervalo_ms", httpIntervaloMs)
        put("http_timeout_ms", httpTimeoutMs)
        put("wifi_intervalo_ms", wifiIntervaloMs)
        put("varredura_ativa", varreduraAtiva)
        put("varredura_intervalo_s", varreduraIntervaloS)
        put("wake_lock", wakeLock)
        put("wifi_lock", wifiLock)
        put("janela_transicao_s", janelaTransicaoS)
        put("intervalo_ocorrencia_s", intervaloOcorrenciaS)
        put("retencao_dias", retencaoDias)
        put("retencao_max_mb", retencaoMaxMb)
    }

    /**
     * padraoJson repeats the getter defaults as literals, so changing a default in a getter needs
     * the same change here.
     */
    companion object {
        @Throws(JSONException::class)
        fun padraoJson(): String = JSONObject().apply {
            put("icmp_intervalo_ms", 1000); put("icmp_timeout_ms", 2000)
            put("tcp_intervalo_ms", 2000); put("tcp_timeout_ms", 3000)
            put("http_intervalo_ms", 10000); put("http_timeout_ms", 5000)
            put("wifi_intervalo_ms", 1000); put("varredura_ativa", false)
            put("varredura_intervalo_s", 60); put("wake_lock", true)
            put("wifi_lock", false); put("janela_transicao_s", 10)
            put("intervalo_ocorrencia_s", 60); put("retencao_dias", 30)
            put("retencao_max_mb", 400)
        }.toString()
    }
}
