package br.com.jalmebex.wifidiag

import java.net.InetAddress
import org.json.JSONObject

/** Contexto exposto à sonda: endereço de destino, estado do Wi‑Fi, local atual
 *  e hook de evento. */
interface AmbienteSonda {
    /** Endereço de destino das medições (ou null se indisponível). */
    fun enderecoDestino(): InetAddress?
    /** Monitor de Wi‑Fi. */
    val wifi: WifiMonitor
    /** Registra a sonda no orquestrador. */
    fun registrar(sonda: Sonda)
    /** Marcador de evento na timeline da sessão. */
    fun evento(tipo: String, dados: JSONObject)
    /** Rótulo do local atual, se houver. */
    fun localAtual(): String?
}
