package br.com.jalmebex.wifidiag

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.location.LocationManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.SupplicantState
import android.net.wifi.WifiManager
import android.os.Looper
import android.os.PowerManager
import androidx.appcompat.app.AlertDialog
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import br.com.jalmebex.wifidiag.Apoio.app
import br.com.jalmebex.wifidiag.Apoio.clicar
import br.com.jalmebex.wifidiag.Apoio.esperar
import br.com.jalmebex.wifidiag.Apoio.textos
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowWifiInfo

/** A coleta como a tela e a notificação a conduzem, com o DiagService rodando de verdade. */
@RunWith(RobolectricTestRunner::class)
class ColetaTest {
    private val servidor = ServerSocket(0)
    private lateinit var tela: MainActivity
    private lateinit var servico: ServiceController<DiagService>
    private val db get() = Db.get(app)

    @Before fun antes() {
        Apoio.zerar()
        servidor.soTimeout = 0
        Thread { while (!servidor.isClosed) try { servidor.accept().close() } catch (_: Exception) {} }.start()
        Config(app).apply {
            destino = "127.0.0.1"; porta = servidor.localPort.toString()
            tcpIntervaloMs = 300; wifiIntervaloMs = 200; icmpIntervaloMs = 1000; nomeSessao = "corredor"
        }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.NEARBY_WIFI_DEVICES)
        shadowOf(app.getSystemService(PowerManager::class.java)).setIgnoringBatteryOptimizations(app.packageName, true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setSSID("Escritorio"); setBSSID("aa:bb:cc:00:00:01"); setRssi(-55); setFrequency(5180)
            setSupplicantState(SupplicantState.COMPLETED)
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    @After fun depois() {
        if (Painel.ativo) parar()
        servidor.close()
    }

    /** Toca "Iniciar coleta" e entrega ao serviço o intent que a tela mandou; liga a rede Wi-Fi. */
    private fun iniciar() {
        tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        clicar(tela.window.decorView, "Iniciar coleta")
        val pedido = shadowOf(app).nextStartedService
        assertEquals("br.com.jalmebex.wifidiag.INICIAR", pedido.action)
        servico = Robolectric.buildService(DiagService::class.java, pedido).create().startCommand(0, 1)
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val rede = ShadowNetwork.newInstance(7)
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(rede); it.onCapabilitiesChanged(rede, caps) }
    }

    /** Ação da notificação fixa ("Parar" ou "Marcar"), entregue ao serviço como o Android faria. */
    private fun acao(titulo: String): Intent {
        val n = shadowOf(servico.get()).lastForegroundNotification
        return shadowOf(n.actions.first { it.title == titulo }.actionIntent).savedIntent
    }

    private fun parar() {
        servico.withIntent(acao("Parar")).startCommand(0, 9)
        esperar { Exportador.zipExistente(app, Painel.sessaoId) != null }
    }

    private fun eventos(tipo: String): List<JSONObject> {
        db.esvaziarFila()
        return db.eventos(Painel.sessaoId).filter { it.tipo == tipo }.map { JSONObject(it.dadosJson) }
    }

    @Test fun coletaGravaAmostrasESondasEMostraNoPainel() {
        iniciar()
        val id = Painel.sessaoId
        assertEquals("ativa", db.sessao(id)!!.status)
        val n = shadowOf(servico.get()).lastForegroundNotification
        assertEquals("coleta", n.channelId)
        assertEquals(listOf("Parar", "Marcar"), n.actions.map { it.title.toString() })
        esperar { Painel.tcp.ultimoResultado == "ok" }
        db.esvaziarFila()
        assertTrue(db.sondas(id).any { it.tipo == "tcp" && it.resultado == "ok" && it.portaRemota == servidor.localPort })
        val m = db.medicoes(id).last()
        assertEquals("aa:bb:cc:00:00:01" to 36, m.bssid to m.canal)
        assertTrue(eventos("sessao_iniciada").isNotEmpty())
        esperar { textos(tela.window.decorView).any { it.startsWith("porta ${servidor.localPort} disponível") } }
        assertTrue(textos(tela.window.decorView).contains("Parar coleta"))
        // Uma VPN sobre o Wi-Fi vira a rede padrão: as capacidades dela trazem também o transporte Wi-Fi.
        val vpn = ShadowNetworkCapabilities.newInstance()
        shadowOf(vpn).apply { addTransportType(NetworkCapabilities.TRANSPORT_VPN); addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(app.getSystemService(ConnectivityManager::class.java)).networkCallbacks
            .forEach { it.onCapabilitiesChanged(ShadowNetwork.newInstance(8), vpn) }
        esperar { eventos("rede_padrao_mudou").last().let { it.getString("de") to it.getString("para") } == ("wifi" to "vpn") }
    }

    @Test fun marcacaoDaTelaGravaOcorrenciaENotificacaoCedoDemaisEIgnorada() {
        iniciar()
        esperar { Apoio.views(tela.window.decorView).any { it is android.widget.Button && it.text == "Marcar Local ou Ocorrência" && it.isEnabled } }
        clicar(tela.window.decorView, "Marcar Local ou Ocorrência")
        val dialogo = ShadowDialog.getLatestDialog() as AlertDialog
        val vistas = Apoio.views(dialogo.window!!.decorView)
        vistas.filterIsInstance<MaterialAutoCompleteTextView>().single().setText("Sala 3")
        Apoio.campo(dialogo.window!!.decorView, "Observação (opcional)").setText("sistema travou")
        dialogo.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        servico.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        servico.withIntent(acao("Marcar")).startCommand(0, 3)

        val oc = eventos("ocorrencia").single()
        assertEquals(listOf("tela", "Sala 3", "sistema travou"), listOf(oc.getString("origem"), oc.getString("local"), oc.getString("nota")))
        assertEquals("notificacao", eventos("ocorrencia_ignorada").single().getString("origem"))
        assertEquals("Sala 3", eventos("local_alterado").single().getString("para"))
        assertEquals(1, Painel.ocorrencias)
        assertEquals(listOf("Sala 3"), Config(app).locaisRecentes)
    }

    @Test fun pararEncerraGeraZipENotificaORelatorio() {
        iniciar()
        val id = Painel.sessaoId
        parar()
        assertEquals("encerrada", db.sessao(id)!!.status)
        assertTrue(shadowOf(servico.get()).isForegroundStopped)
        assertEquals(Exportador.pasta(app), Exportador.zipExistente(app, id)!!.parentFile)
        val nm = app.getSystemService(NotificationManager::class.java)
        esperar { shadowOf(nm).getNotification(1000 + id.toInt()) != null }
        assertEquals("relatorio", shadowOf(nm).getNotification(1000 + id.toInt()).channelId)
        assertTrue(db.eventos(id).any { it.tipo == "sessao_encerrada" })
    }

    @Test fun sessaoAtivaSemServicoViraInterrompida() {
        iniciar()
        val rodando = Painel.sessaoId
        val orfa = db.criarSessao(null, null, "10.0.0.9", null, null, 1_000L, "{}", "{}", "UTC")
        db.heartbeat(orfa, 61_000L)
        Robolectric.buildActivity(HistoricoActivity::class.java).setup()
        esperar { db.sessao(orfa)!!.status == "interrompida" }
        assertEquals(61_000L, db.sessao(orfa)!!.fimUtcMs)
        db.esvaziarFila()
        val ev = db.eventos(orfa).single { it.tipo == "encerramento_incompleto" }
        assertEquals(61_000L, JSONObject(ev.dadosJson).getLong("ultimo_sinal_de_vida_utc_ms"))
        assertEquals("ativa", db.sessao(rodando)!!.status)
    }
}
