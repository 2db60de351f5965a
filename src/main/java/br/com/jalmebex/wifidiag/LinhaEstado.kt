/*
 * A status row that shows a small colored dot beside a caption and a value, with definir updating
 * the dot color and the value text together.
 */
package br.com.jalmebex.wifidiag

import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

// === Linha de estado (“bolinha”) ============================================
class LinhaEstado(ctx: Context, rotulo: String) : LinearLayout(ctx) {
    private val bola = View(ctx)
    private val valor = TextView(ctx)
    init {
        orientation = HORIZONTAL; gravity = Gravity.CENTER_VERTICAL
        setPadding(0, ctx.dp(3), 0, ctx.dp(3))
        // Each row gets its own GradientDrawable, so recoloring one dot in definir leaves other
        // rows unchanged.
        bola.background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(Cores.NEUTRO) }
        addView(bola, LayoutParams(ctx.dp(12), ctx.dp(12)).apply { marginEnd = ctx.dp(8) })
        val col = LinearLayout(ctx).apply { orientation = VERTICAL }
        col.addView(TextView(ctx).apply { text = rotulo; textSize = 12f; setTextColor(Cores.NEUTRO) })
        valor.textSize = 15f
        col.addView(valor)
        // Zero width with weight 1 gives the text column all the width left after the 12dp dot and
        // its 8dp margin.
        addView(col, LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
    }
    fun definir(cor: Int, t: String) { (bola.background as GradientDrawable).setColor(cor); valor.text = t }
}
