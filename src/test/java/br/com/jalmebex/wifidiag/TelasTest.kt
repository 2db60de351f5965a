/*
 * Opens each screen through Robolectric with its real lifecycle and drives it as a user would.
 * Apoio helpers find views by visible text or field hint, click them, and wait until work done off
 * the main thread appears on screen. State is set before the activity is built, through Config,
 * Db, Painel and Apoio.sessaoGravada. Results are read back both from the views and from storage,
 * so a screen that looks right but saves nothing still fails. The tests cover the main screen,
 * history, session detail with share and delete, the AP registry dialog, settings and the about
 * dialog.
 */
package br.com.jalmebex.wifidiag

import android.app.NotificationManager
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.appcompat.app.AlertDialog
import br.com.jalmebex.wifidiag.Apoio.app
import br.com.jalmebex.wifidiag.Apoio.campo
import br.com.jalmebex.wifidiag.Apoio.clicar
import br.com.jalmebex.wifidiag.Apoio.esperar
import br.com.jalmebex.wifidiag.Apoio.textos
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** As telas, abertas como o Android as abre. */
@RunWith(RobolectricTestRunner::class)
class TelasTest {
    /**
     * A getter, so each access goes through Db.get(app) again.
     */
    private val db get() = Db.get(app)

    @Before fun antes() = Apoio.zerar()

    /**
     * Casts the most recent dialog, so the test fails if that dialog is not an AlertDialog.
     */
    private fun dialogo() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Runs whatever is posted to the main looper, used after the delete confirmation.
     */
    private fun ociosa() = shadowOf(Looper.getMainLooper()).idle()

    @Test fun telaPrincipalMostraRepousoECamposSalvos() {
        // Saved before the activity is built, so the form must load these values from Config.
        Config(app).apply { destino = "10.0.0.1"; porta = "8080" }
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val raiz = tela.window.decorView
        assertTrue(textos(raiz).containsAll(listOf("não testado (coleta parada)", "não testado", "parada", "Iniciar coleta")))
        assertEquals("10.0.0.1", campo(raiz, "IP ou hostname de destino (obrigatório)").text.toString())
        assertEquals("8080", campo(raiz, "Porta TCP (opcional)").text.toString())
        val nm = app.getSystemService(NotificationManager::class.java)
        // Both notification channels exist as soon as the main screen opens, and collection runs
        // at low importance.
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("coleta").importance)
        assertNotNull(nm.getNotificationChannel("relatorio"))
    }

    @Test fun destinoEPortaInvalidosNaoIniciamAColeta() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val raiz = tela.window.decorView
        // First case: the empty form. Then an octet above 255. Then a valid host with port 70000,
        // which is out of range.
        clicar(raiz, "Iniciar coleta")
        assertEquals("Informe o IP ou hostname de destino.", campo(raiz, "IP ou hostname de destino (obrigatório)").error)
        campo(raiz, "IP ou hostname de destino (obrigatório)").setText("300.1.1.1")
        clicar(raiz, "Iniciar coleta")
        assertEquals("Destino inválido. Use um IPv4 (ex.: 192.168.0.10) ou um nome de host.",
            campo(raiz, "IP ou hostname de destino (obrigatório)").error)
        campo(raiz, "IP ou hostname de destino (obrigatório)").setText("servidor.local")
        campo(raiz, "Porta TCP (opcional)").setText("70000")
        clicar(raiz, "Iniciar coleta")
        assertEquals("Porta deve estar entre 1 e 65535.", campo(raiz, "Porta TCP (opcional)").error)
        // No service was started and the target was never saved, which shows validation runs
        // before anything is persisted.
        assertNull(shadowOf(app).nextStartedService)
        assertEquals("", Config(app).destino)
    }

    @Test fun historicoListaSessoesEAbreUma() {
        val id = Apoio.sessaoGravada()
        val ativa = Apoio.sessaoGravada("ativa")
        // Marking the second session as active in Painel makes the list label it EM ANDAMENTO.
        Painel.ativo = true; Painel.sessaoId = ativa
        val tela = Robolectric.buildActivity(HistoricoActivity::class.java).setup().get()
        val raiz = tela.window.decorView
        // The list fills in the background, so the test waits for the "2 sessões" header before
        // reading it.
        esperar { textos(raiz).any { it.startsWith("2 sessões") } }
        val t = textos(raiz)
        assertTrue(t.contains("1 min 00 s · 10.0.0.1:8080 · encerrada"))
        assertTrue(t.any { it.endsWith("10.0.0.1:8080 · EM ANDAMENTO") })
        assertTrue(t.contains("ICMP 1/2 sem resposta · TCP 1/3 falhas"))
        // The last card is the ended session. Clicking it opens SessaoActivity with its id in the
        // "id" extra.
        Apoio.views(raiz).filterIsInstance<com.google.android.material.card.MaterialCardView>().last().performClick()
        val aberta = shadowOf(tela).nextStartedActivity
        assertEquals(SessaoActivity::class.java.name to id, aberta.component!!.className to aberta.getLongExtra("id", 0))
    }

    @Test fun sessaoMostraAnaliseCompartilhaEExclui() {
        val id = Apoio.sessaoGravada()
        val tela = Robolectric.buildActivity(SessaoActivity::class.java, Intent().putExtra("id", id)).setup().get()
        val raiz = tela.window.decorView
        esperar { textos(raiz).contains("Números") }
        // One failure in three TCP probes is shown as 33,3%.
        assertTrue(textos(raiz).any { it.startsWith("TCP: 1/3 sem sucesso (33,3%)") })
        assertTrue(textos(raiz).contains("Conexões recusadas pelo destino (RST)"))

        clicar(raiz, "Compartilhar relatório (ZIP)")
        // The ZIP is built in the background, so the test waits for the chooser to be started.
        esperar { shadowOf(tela).peekNextStartedActivity() != null }
        val escolha = shadowOf(tela).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, escolha.action)
        // The chooser wraps the share intent, whose stream is a content URI from the app's own
        // file provider.
        val envio = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = envio.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content" to "br.com.jalmebex.wifidiag.arquivos", uri.scheme to uri.authority)
        assertTrue(uri.lastPathSegment!!.startsWith("wifidiag_sessao${id}_"))

        clicar(raiz, "Excluir sessão")
        // Confirming deletion, then draining the looper, lets the work finish. After that the row
        // and the cached ZIP are both gone.
        dialogo().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ociosa()
        esperar { tela.isFinishing }
        assertNull(db.sessao(id))
        assertNull(Exportador.zipExistente(app, id))
    }

    @Test fun sessaoAtivaNaoPodeSerExcluida() {
        // A session recorded as active cannot be deleted: only a toast appears and the row stays.
        val id = Apoio.sessaoGravada("ativa")
        val tela = Robolectric.buildActivity(SessaoActivity::class.java, Intent().putExtra("id", id)).setup().get()
        esperar { textos(tela.window.decorView).contains("Excluir sessão") }
        clicar(tela.window.decorView, "Excluir sessão")
        assertEquals("Pare a coleta antes de excluir.", ShadowToast.getTextOfLatestToast())
        assertNotNull(db.sessao(id))
    }

    @Test fun cadastroDeApValidaBssidENome() {
        val tela = Robolectric.buildActivity(ApsActivity::class.java).setup().get()
        esperar { textos(tela.window.decorView).contains("Adicionar BSSID") }
        clicar(tela.window.decorView, "Adicionar BSSID")
        val d = dialogo()
        val caixa = d.window!!.decorView
        // A three-part BSSID fails the format check.
        campo(caixa, "BSSID (aa:bb:cc:dd:ee:ff)").setText("aa:bb:cc")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Formato: aa:bb:cc:dd:ee:ff", campo(caixa, "BSSID (aa:bb:cc:dd:ee:ff)").error)
        // Uppercase with dashes is accepted, and the error moves on to the empty name while the
        // dialog stays open.
        campo(caixa, "BSSID (aa:bb:cc:dd:ee:ff)").setText("AA-BB-CC-DD-EE-0F")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("Informe um nome", campo(caixa, "Nome do AP").error)
        assertTrue(d.isShowing)
        // The name is trimmed, and the BSSID is stored in lowercase with colons.
        campo(caixa, "Nome do AP").setText(" Sala de reunião ")
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        esperar { textos(tela.window.decorView).contains("Sala de reunião") }
        assertEquals("Sala de reunião", db.aps()["aa:bb:cc:dd:ee:0f"]!!.nome)
        assertFalse(d.isShowing)
    }

    @Test fun configuracoesValidamFaixasESalvam() {
        val tela = Robolectric.buildActivity(ConfigActivity::class.java).setup().get()
        val raiz = tela.window.decorView
        // The ICMP interval is taken as the first field with this hint.
        val icmp = Apoio.views(raiz).filterIsInstance<com.google.android.material.textfield.TextInputLayout>()
            .first { it.hint == "Intervalo (ms)" }.editText!!
        icmp.setText("100")
        campo(raiz, "URL de leitura (vazio = desligado)").setText("http://10.0.0.1/saude")
        clicar(raiz, "Salvar")
        // An interval of 100 is below 200, so nothing is saved: the URL typed alongside it is
        // discarded too and the screen stays open.
        assertEquals("Intervalo: entre 200 e 60000", icmp.error)
        assertFalse(tela.isFinishing)
        assertEquals(1000 to "", Config(app).icmpIntervaloMs to Config(app).httpUrl)

        icmp.setText("1500")
        clicar(raiz, "Salvar")
        // Once every field is valid the screen closes, and both values are saved together.
        assertTrue(tela.isFinishing)
        assertEquals(1500 to "http://10.0.0.1/saude", Config(app).icmpIntervaloMs to Config(app).httpUrl)
    }

    @Test fun menuAbreSobre() {
        val tela = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Menu item 1 opens the about dialog, which shows the version line and MainActivity.SOBRE.
        assertTrue(shadowOf(tela).clickMenuItem(1))
        val d = dialogo()
        assertTrue(d.isShowing)
        assertTrue(textos(d.window!!.decorView).containsAll(listOf("wifidiag 20260924112629", MainActivity.SOBRE)))
    }
}
