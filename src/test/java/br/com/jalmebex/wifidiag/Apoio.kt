package br.com.jalmebex.wifidiag

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Apoio dos testes: estado global zerado, espera por threads e busca de views pelo texto. */
object Apoio {
    val app get() = RuntimeEnvironment.getApplication()

    /** Db e Painel são globais do processo; cada teste começa com um banco e um painel novos. */
    fun zerar() {
        val campo = Db::class.java.getDeclaredField("inst").apply { isAccessible = true }
        (campo.get(null) as Db?)?.close()
        campo.set(null, null)
        Painel.zerar(); Painel.ativo = false; Painel.sessaoId = 0; Painel.porta = null
    }

    /** Roda a fila da thread principal até [cond] valer (o trabalho em segundo plano é real). */
    fun esperar(ms: Long = 8000, cond: () -> Boolean) {
        val fim = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < fim) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100))
            if (cond()) return
            Thread.sleep(50)
        }
        fail("condição não atingida em $ms ms")
    }

    fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    fun textos(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

    fun campo(raiz: View, dica: String): EditText =
        views(raiz).filterIsInstance<TextInputLayout>().first { it.hint == dica }.editText!!

    fun clicar(raiz: View, texto: String) {
        views(raiz).filterIsInstance<TextView>().first { it.text.toString() == texto }.performClick()
    }

    fun sonda(tipo: String, t: Long, resultado: String, bssid: String? = "aa:bb:cc:00:00:01", rssi: Int? = -60) =
        Sonda(tipo, t / 1000, t, t, if (resultado == "ok") 12.5 else null, resultado, null, "wifi_vinculada",
            bssid, bssid, rssi, "Escritorio", null, null, null, "10.0.0.1", null, null)

    fun medicao(t: Long, bssid: String? = "aa:bb:cc:00:00:01", rssi: Int? = -60) =
        Medicao(t, true, "Escritorio", bssid, null, rssi, 5180, 36, null, 400, null, null, "10.0.0.50",
            "wifi", true, null)

    /** Sessão encerrada de 1 min com ICMP 1/2 e TCP 1/3 sem sucesso, gravada pelo Db como o serviço grava. */
    fun sessaoGravada(status: String = "encerrada"): Long {
        val db = Db.get(app)
        val t0 = 1_780_000_000_000L
        val id = db.criarSessao("corredor", "Ana", "10.0.0.1", 8080, null, t0, Config(app).paraJson().toString(),
            """{"icmp":{"descricao":"socket ICMP"}}""", "America/Sao_Paulo")
        listOf(sonda("icmp", t0 + 1000, "ok"), sonda("icmp", t0 + 2000, "timeout"),
            sonda("tcp", t0 + 1000, "ok"), sonda("tcp", t0 + 3000, "recusada"), sonda("tcp", t0 + 5000, "ok"),
            sonda("tcp", t0 + 6000, "nao_executada")).forEach { db.enfileirarSonda(id, it) }
        (0 until 60).forEach { db.enfileirarMedicao(id, medicao(t0 + it * 1000L)) }
        db.enfileirarEvento(id, Evento(t0, "sessao_iniciada", "{}"))
        db.esvaziarFila()
        if (status != "ativa") db.encerrarSessao(id, t0 + 60_000, status, "parada pelo usuário")
        return id
    }
}
