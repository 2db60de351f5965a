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
}
