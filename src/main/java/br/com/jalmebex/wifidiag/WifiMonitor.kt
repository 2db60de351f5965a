package br.com.jalmebex.wifidiag

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.ScanResult
import android.net.wifi.SupplicantState
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import java.net.Inet4Address
import org.json.JSONArray
import org.json.JSONObject

/**
 * Rede local / Wi-Fi em tempo real com os campos que o Android expõe.
 *
 * Registra callbacks no sistema para eventos de rede (mudança de IP, de rede padrão, perdas e
 * retornos de cobertura) e faz amostragem do Wi-Fi ([amostrar]) para detectar troca de BSSID e
 * ler RSSI/frequência/velocidade de link.
 *
 * Limitações do próprio Android (registradas como campos `*_motivo`, não como lacuna silenciosa):
 *  - sem permissão de localização o BSSID vem nulo;
 *  - com localização do aparelho desligada o Android também zera o BSSID;
 *  - a monitoração detecta o BSSID NOVO e o intervalo entre leituras, não a duração do roaming em si.
 */
class WifiMonitor(
    private val ctx: Context,
    private val onEvento: (tipo: String, dados: JSONObject) -> Unit,
) {
    private val cm = ctx.getSystemService(ConnectivityManager::class.java)
    private val wm = ctx.applicationContext.getSystemService(WifiManager::class.java) // app-context: evita vazar Activity
    private var thread: HandlerThread? = null

    /** Rede Wi-Fi ativa e seu enlace (null se o callback da plataforma ainda não entregou). */
    @Volatile var redeWifi: Network? = null
        private set
    @Volatile private var linkWifi: LinkProperties? = null

    /**
     * NetworkCapabilities MAIS RECENTE de cada rede Wi-Fi conhecida. Guardar a anterior é o que
     * permite registrar a VIRADA de cada flag — validação, portal cativo — em vez de um evento por
     * callback.
     */
    private val redesWifi = LinkedHashMap<Network, NetworkCapabilities?>()

    @Volatile var ultimo: EstadoWifi? = null
        private set

    /**
     * `true` = o teste do Android aprovou este Wi-Fi. `false` = NÃO aprovou. `null` = sem Wi-Fi
     * conhecido ou resposta ainda desconhecida.
     */
    @Volatile var wifiValidada: Boolean? = null
        private set
    private var ultimoBssid: String? = null
    private var ultimoIp: String? = null
    private var ultimoBssidRssi: Int? = null
    private var ultimoAssociado: Boolean? = null
    private var ultimoBssidUtc: Long = 0
    // Último motivo de BSSID nulo: `bssid_indisponivel` só é emitido na borda, quando o motivo muda.
    private var ultimoMotivo: String? = null

    /** Registra callbacks e thread de eventos. */
    fun iniciar() {
        // Wi-Fi mesmo sem internet declarada: retira a exigência de NET_CAPABILITY_INTERNET.
        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        // Both callbacks run on this thread, so onEvento is called from it as well as from
        // whatever thread calls amostrar.
        val t = HandlerThread("wifidiag-rede").also { it.start() }
        thread = t
        val h = Handler(t.looper)
        cm.registerNetworkCallback(req, wifiCallback, h)
        // Rede PADRÃO (independe do Wi-Fi): cada troca de classe vira [rede_padrao_mudou].
        cm.registerDefaultNetworkCallback(padraoCallback, h)
    }

    fun parar() {
        // Unregistering a callback that was never registered throws, so parar is tolerated before
        // iniciar.
        try { cm.unregisterNetworkCallback(wifiCallback) } catch (_: Exception) {}
        try { cm.unregisterNetworkCallback(padraoCallback) } catch (_: Exception) {}
        thread?.quitSafely()
    }

    /**
     * Rede padrão MUDOU de classe: wifi, celular, vpn, ethernet, outra.
     *
     * `onCapabilitiesChanged` também dispara sem troca de rede, por isso compara a classe.
     */
    private val padraoCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) {
            val para = when {
                // A VPN also carries the transport of the network beneath it, so it is tested first.
                caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "celular"
                caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
                else -> "outra"
            }
            // redePadrao starts as "desconhecida", so the first callback always emits. Later
            // callbacks emit only when the class changes.
            if (para != redePadrao) {
                onEvento("rede_padrao_mudou", JSONObject()
                    .put("de", redePadrao).put("para", para).put("rede", n.toString()))
                redePadrao = para
            }
        }
        override fun onLost(n: Network) {
            // Emitted on every loss, without comparing against the current value.
            onEvento("rede_padrao_mudou", JSONObject().put("de", redePadrao).put("para", "nenhuma"))
            redePadrao = "nenhuma"
        }
    }

    @Volatile var redePadrao: String = "desconhecida"
        private set

    // Callback distinto por SDK, criado uma vez: a chave do unregister e o callback registrado são
    // sempre o MESMO objeto.
    private val wifiCallback: ConnectivityManager.NetworkCallback =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            /**
             * From API 31 the callback must ask for location info, or the system redacts
             * location-sensitive fields in the capabilities it delivers.
             */
            object : ConnectivityManager.NetworkCallback(ConnectivityManager.NetworkCallback.FLAG_INCLUDE_LOCATION_INFO) {
                override fun onAvailable(n: Network) = disponivel(n)
                override fun onLost(n: Network) = perdida(n)
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) = capacidades(n, caps)
                override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) = enlace(n, lp)
            }
        else
            object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(n: Network) = disponivel(n)
                override fun onLost(n: Network) = perdida(n)
                override fun onCapabilitiesChanged(n: Network, caps: NetworkCapabilities) = capacidades(n, caps)
                override fun onLinkPropertiesChanged(n: Network, lp: LinkProperties) = enlace(n, lp)
            }

    private fun disponivel(n: Network) {
        // Null marks a network known but without capabilities yet.
        synchronized(redesWifi) { redesWifi.put(n, null) }
        redeWifi = n
        onEvento("wifi_rede_disponivel", JSONObject().put("rede", n.toString()))
    }

    private fun perdida(n: Network) {
        val resta: Network?
        val capsResta: NetworkCapabilities?
        // Atualizar a Network ativa junto: sem isso uma rede perdida PERSISTE como "rede ativa".
        synchronized(redesWifi) { redesWifi.remove(n); resta = redesWifi.keys.lastOrNull(); capsResta = resta?.let { redesWifi[it] } }
        // Only replaced when the lost network was the active one, together with its link and
        // validation; losing a secondary network leaves redeWifi untouched.
        if (redeWifi == n) {
            redeWifi = resta
            linkWifi = resta?.let { cm.getLinkProperties(it) }
            wifiValidada = capsResta?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        }
        if (resta == null) { linkWifi = null; wifiValidada = null }
        onEvento("wifi_rede_perdida", JSONObject()
            .put("rede", n.toString())
            // Flag explícita: o consumidor não é obrigado a subtrair listas para saber se ficou sem Wi-Fi.
            .put("ainda_ha_wifi", resta != null))
    }

    private fun capacidades(n: Network, caps: NetworkCapabilities) {
        // put returns the previous value. That is null both for a new key and after disponivel
        // stored null, so the first capabilities of a network always count as a change.
        val anterior = synchronized(redesWifi) { redesWifi.put(n, caps) }
        val validada = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val portal = caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        // `validada_android` NÃO prova que o servidor local responde: é o teste de internet do
        // próprio Android.
        // Só emite na virada de flag na MESMA rede, não a cada callback.
        val anteriorValidada = anterior?.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        val anteriorPortal = anterior?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        // Updated before the dedupe return, so wifiValidada follows every callback, not only the
        // emitted ones.
        if (n == redeWifi) wifiValidada = validada
        if (anterior != null && anteriorValidada == validada && anteriorPortal == portal) return
        onEvento("wifi_capacidades", JSONObject()
            .put("rede", n.toString())
            .put("validada_android", validada)
            .put("portal_cativo", portal)
            .put("internet_declarada", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET))
            .put("sem_medicao", caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED))
            .put("obs", "validada_android = teste de internet do Android; não indica se o servidor local responde"))
    }

    private fun enlace(n: Network, lp: LinkProperties) {
        // Só importam DESTA rede; ignora Wi-Fi secundário etc.
        if (n != redeWifi) return
        linkWifi = lp
        // Prefers IPv4 and falls back to the first address of any family. With no addresses the
        // result is null.
        val ip = lp.linkAddresses.firstOrNull { it.address is Inet4Address }?.address?.hostAddress
            ?: lp.linkAddresses.firstOrNull()?.address?.hostAddress
        // The first callback compares against null, so it reports de = null.
        if (ip != ultimoIp) {
            onEvento("wifi_ip_mudou", JSONObject().put("de", ultimoIp).put("para", ip))
            ultimoIp = ip
        }
        // Unlike the IP event, this one is emitted on every link callback for the active network.
        onEvento("wifi_enlace", descreverEnlace(lp))
    }

    /** Descrição estática do enlace atual (interface, IPs, DNS, gateway, rotas, domínio, MTU). */
    fun descreverEnlace(lp: LinkProperties? = linkWifi): JSONObject {
        val j = JSONObject()
        if (lp == null) return j.put("disponivel", false)
        j.put("interface", lp.interfaceName)
        j.put("enderecos", JSONArray(lp.linkAddresses.map { it.toString() }))
        j.put("dns", JSONArray(lp.dnsServers.map { it.hostAddress }))
        j.put("rotas", JSONArray(lp.routes.map { it.toString() }))
        // Gateway comes from the first default route that has a gateway; without one it is JSON
        // null.
        val gw = lp.routes.firstOrNull { it.isDefaultRoute && it.gateway != null }?.gateway?.hostAddress
        j.put("gateway", gw ?: JSONObject.NULL)
        j.put("dominio", lp.domains ?: JSONObject.NULL)
        // Before API 29 the "mtu" key is absent, not null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) j.put("mtu", lp.mtu)
        return j
    }

    private fun motivoBssidNulo(): String = when {
        !Permissoes.localizacaoFina(ctx) -> "sem_permissao_localizacao"
        Permissoes.localizacaoLigada(ctx) == false -> "localizacao_do_aparelho_desligada"
        else -> "redigido_pelo_android" // permissão + local ligados, mas a plataforma zerou
    }

    /** BSSIDs "não reais" retornados pelo Android quando o acesso está mascarado. */
    private fun bssidValido(b: String?): String? {
        if (b == null) return null
        val l = b.lowercase()
        // All-zero, broadcast and the redacted 02:00:00:00:00:00 mean no real BSSID. The lowercase
        // result keeps comparisons in amostrar case-insensitive.
        if (l == "00:00:00:00:00:00" || l == "ff:ff:ff:ff:ff:ff" || l == "02:00:00:00:00:00") return null
        // Only six colon-separated hex pairs pass; forms such as dashes become null.
        return if (Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$").matches(l)) l else null
    }

    private fun padrao(w: WifiInfo): String? {
        // wifiStandard exists from API 30. Older devices and unknown codes give null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return null
        return when (w.wifiStandard) {
            ScanResult.WIFI_STANDARD_LEGACY -> "802.11a/b/g (legado)"
            ScanResult.WIFI_STANDARD_11N -> "802.11n (Wi-Fi 4)"
            ScanResult.WIFI_STANDARD_11AC -> "802.11ac (Wi-Fi 5)"
            ScanResult.WIFI_STANDARD_11AX -> "802.11ax (Wi-Fi 6/6E)"
            ScanResult.WIFI_STANDARD_11AD -> "802.11ad"
            ScanResult.WIFI_STANDARD_11BE -> "802.11be (Wi-Fi 7)"
            else -> null
        }
    }

    /** Lê o estado Wi-Fi AGORA (uma amostra). */
    fun lerAgora(): EstadoWifi {
        val agora = System.currentTimeMillis()
        @Suppress("DEPRECATION")
        val w: WifiInfo? = try { wm.connectionInfo } catch (_: Exception) { null }
        // A failed read counts as Wi-Fi off, which selects "wifi_desligado" below.
        val habilitado = try { wm.isWifiEnabled } catch (_: Exception) { false }
        // `associado` exige Wi-Fi ligado e supplicant COMPLETED.
        val associado = habilitado && w != null && w.supplicantState == SupplicantState.COMPLETED
        if (w != null && associado) {
            val bssid = bssidValido(w.bssid)
            // "<unknown ssid>" and blank become null. Quotes are stripped only when present at
            // both ends, e.g. "\"Casa\"" gives Casa.
            val ssid = w.ssid?.takeIf { it != "<unknown ssid>" && it.isNotBlank() }?.removeSurrounding("\"")
            return EstadoWifi(
                agora, true, ssid, bssid,
                if (bssid == null) motivoBssidNulo() else null,
                w.rssi.takeIf { it > -127 && it < 0 }, w.frequency.takeIf { it > 0 },
                padrao(w), w.linkSpeed.takeIf { it > 0 },
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.rxLinkSpeedMbps.takeIf { it > 0 } else null,
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) w.txLinkSpeedMbps.takeIf { it > 0 } else null,
                linkWifi?.linkAddresses?.firstOrNull { it.address is Inet4Address }?.address?.hostAddress,
            )
        }
        // "nao_associado" also covers a null connectionInfo and a supplicant not yet COMPLETED.
        return EstadoWifi(
            agora, false, null, null, if (!habilitado) "wifi_desligado" else "nao_associado",
            null, null, null, null, null, null, null,
        )
    }

    /**
     * Uma amostra Wi-Fi: emite eventos de mudança de associação, troca de BSSID e BSSID indisponível.
     */
    fun amostrar(): EstadoWifi {
        val e = lerAgora()
        ultimo = e

        // Associação mudou.
        ultimoAssociado?.let { antes ->
            if (antes != e.associado) {
                val ev = if (e.associado) "wifi_associado" else "wifi_desassociado"
                onEvento(ev, JSONObject().put("ssid", e.ssid).put("bssid", e.bssid).put("motivo", e.bssidMotivo))
            }
        }
        ultimoAssociado = e.associado

        // Troca de BSSID (roaming entre APs do mesmo SSID).
        if (e.bssid != null && ultimoBssid != null && e.bssid != ultimoBssid) {
            onEvento("troca_bssid", JSONObject()
                .put("de", ultimoBssid).put("para", e.bssid)
                .put("rssi_antes", ultimoBssidRssi).put("rssi_depois", e.rssi)
                .put("freq_depois", e.freqMhz)
                .put("ms_desde_ultima_leitura_do_bssid_anterior", e.utcMs - ultimoBssidUtc)
                // NÃO é a duração do roaming 802.11: só a distância entre duas LEITURAS do app.
                .put("obs", "intervalo entre leituras do app; não é a duração do roaming 802.11"))
        }
        // Só na BORDA do motivo do BSSID (null→texto entra, texto→outro motivo muda), não enquanto
        // ele persistir.
        if (e.bssid == null && e.associado && ultimoMotivo != e.bssidMotivo) {
            onEvento("bssid_indisponivel", JSONObject().put("motivo", e.bssidMotivo))
        }
        // A valid BSSID clears the reason, so the next loss emits again. Unassociated samples
        // store "nao_associado" or "wifi_desligado", so re-associating without a BSSID also emits.
        ultimoMotivo = if (e.bssid == null) e.bssidMotivo else null
        // The RSSI and time for the next troca_bssid come only from samples with a valid BSSID.
        if (e.bssid != null) { ultimoBssid = e.bssid; ultimoBssidRssi = e.rssi; ultimoBssidUtc = e.utcMs }
        return e
    }

    /**
     * MAC do próprio aparelho, se o sistema o informar. Para apps comuns o WifiManager devolve o
     * valor redigido `02:00:00:00:00:00`, e então só a limitação é declarada.
     */
    fun macDoAparelho(): Pair<String?, String> {
        // Tenta o que o Wi-Fi mostra para apps; se vier real, usa.
        val wifiMac = try {
            @Suppress("DEPRECATION") wm.connectionInfo?.macAddress
        } catch (_: Exception) {
            null
        }
        if (wifiMac != null && wifiMac != "02:00:00:00:00:00") {
            return wifiMac to "informado pelo sistema (pode ser o MAC aleatório por rede)"
        }
        // Resultado NEGATIVO também é informado, com o motivo.
        return null to "Android não expõe o MAC para apps (valor redigido 02:00:00:00:00:00)"
    }
}
