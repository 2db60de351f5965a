package br.com.jalmebex.wifidiag

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Inicia o app aqui como o Android faria (README): Robolectric cria o App do manifesto, abre a
 * atividade do lançador e imprime os textos da tela principal. Não é teste: o nome fica fora do
 * padrão do Surefire, que só o roda com -Dtest=Iniciar.
 */
@RunWith(RobolectricTestRunner::class)
class Iniciar {
    @Test
    fun iniciar() {
        val ctx = RuntimeEnvironment.getApplication()
        val lancador: Intent = ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)!!
        val classe = Class.forName(lancador.component!!.className).asSubclass(android.app.Activity::class.java)
        val tela = Robolectric.buildActivity(classe, lancador).setup().get()
        println("== ${tela.title}")
        imprimir(tela.window.decorView)
    }

    private fun imprimir(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextInputLayout) v.hint?.let { println("[campo] $it") }
        if (v is TextView && !v.text.isNullOrBlank()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) imprimir(v.getChildAt(i))
    }
}
