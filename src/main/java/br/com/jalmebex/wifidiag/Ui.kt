/*
 * Builds Android screens in code from Material components. tela creates a padded vertical column
 * inside a ScrollView and runs the caller's builder with that column as receiver. Each
 * LinearLayout extension creates one view, appends it to its receiver with addView, and returns it
 * so the caller can keep a handle to read text or checked state later. Views appear in the order
 * the builder calls these helpers. linha and cartao nest a fresh LinearLayout and run an inner
 * builder, so the same helpers compose at any depth. dp converts density-independent units to
 * pixels, truncating toward zero.
 */
package br.com.jalmebex.wifidiag

import android.content.Context
import android.graphics.Typeface
import android.text.InputType
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

// Montagem da UI em código com componentes Material:
// rótulo flutuante, bordas arredondadas, cartões e botões hierarquizados.
fun Context.dp(v: Int): Int = TypedValue.applyDimension(
    TypedValue.COMPLEX_UNIT_DIP, v.toFloat(), resources.displayMetrics
).toInt()

/** Tela rolável com conteúdo em coluna. */
fun Context.tela(conteudo: LinearLayout.() -> Unit): ScrollView {
    val col = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        // Inside apply the receiver is the LinearLayout, which is not a Context, so dp must be
        // called on this@tela; the bottom padding of 32dp is larger than the others.
        setPadding(this@tela.dp(16), this@tela.dp(12), this@tela.dp(16), this@tela.dp(32))
    }
    col.conteudo()
    return ScrollView(this).apply {
        // Stretches the column to at least the viewport height when the content is shorter than
        // the screen.
        isFillViewport = true
        addView(col)
    }
}

/** Título de seção: menor e em negrito. */
fun LinearLayout.titulo(t: String): TextView = TextView(context).apply {
    text = t
    setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
    // Passing the current typeface keeps its family and only adds bold.
    setTypeface(typeface, Typeface.BOLD)
    setPadding(0, context.dp(16), 0, context.dp(6))
}.also { addView(it) }

fun LinearLayout.texto(t: CharSequence = "", tamanho: Float = 14f, cor: Int? = null): TextView =
    TextView(context).apply {
        text = t
        setTextSize(TypedValue.COMPLEX_UNIT_SP, tamanho)
        cor?.let { setTextColor(it) }
        setPadding(0, context.dp(2), 0, context.dp(2))
        setTextIsSelectable(false)
    }.also { addView(it) }

/** Campo Material com rótulo flutuante e contorno arredondado. */
fun LinearLayout.campo(dica: String, valor: String, numerico: Boolean = false, ajuda: String? = null): TextInputEditText {
    // The outlined style is passed as the default style attribute, so this constructor yields the
    // bordered variant rather than the filled one.
    val layout = TextInputLayout(context, null, com.google.android.material.R.attr.textInputOutlinedStyle).apply {
        hint = dica
        if (ajuda != null) helperText = ajuda
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = context.dp(6) }
    }
    val edit = TextInputEditText(layout.context).apply {
        setText(valor)
        isSingleLine = true
        // Numeric fields accept only the number class; text fields turn off keyboard suggestions.
        inputType = if (numerico) InputType.TYPE_CLASS_NUMBER
        else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
    }
    layout.addView(edit)
    addView(layout)
    // The edit text is returned, not its TextInputLayout, so callers read the value straight from
    // its text.
    return edit
}

/** Botão Material; contorno para ação secundária. */
fun LinearLayout.botao(t: String, contorno: Boolean = false, onClick: (View) -> Unit): MaterialButton {
    val b = if (contorno)
        MaterialButton(context, null, com.google.android.material.R.attr.materialButtonOutlinedStyle)
    else MaterialButton(context)
    b.text = t
    // Keeps the label with the casing the caller wrote.
    b.isAllCaps = false
    b.setOnClickListener(onClick)
    b.layoutParams = LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
    ).apply { topMargin = context.dp(4) }
    addView(b)
    return b
}

/** Interruptor Material; o rótulo ao lado é o texto do próprio switch. */
fun LinearLayout.interruptor(t: String, valor: Boolean, ajuda: String? = null): MaterialSwitch {
    val s = MaterialSwitch(context).apply {
        text = t
        isChecked = valor
    }
    addView(s)
    // The help text is a separate 12sp TextView added below the switch, not part of the switch
    // itself.
    if (ajuda != null) texto(ajuda, 12f, Cores.NEUTRO)
    return s
}

/** Linha de ações: cada filho divide o espaço igualmente. */
fun LinearLayout.linha(conteudo: LinearLayout.() -> Unit): LinearLayout {
    val row = LinearLayout(context).apply { orientation = LinearLayout.HORIZONTAL }
    row.conteudo()
    // Runs after the builder, so it replaces whatever params the helpers set, such as botao's full
    // width and top margin. Every child gets width 0 and weight 1; with three buttons each takes a
    // third of the row, and every child after the first gets a 6dp start margin.
    for (i in 0 until row.childCount) {
        row.getChildAt(i).layoutParams = LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f
        ).apply { if (i > 0) marginStart = context.dp(6) }
    }
    addView(row)
    return row
}

/** Cartão Material para agrupar informações relacionadas. */
fun LinearLayout.cartao(conteudo: LinearLayout.() -> Unit): MaterialCardView {
    val card = MaterialCardView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ).apply { topMargin = context.dp(8) }
        // Flat card: 10dp corners, no shadow, and a 1dp outline instead of elevation.
        radius = context.dp(10).toFloat()
        cardElevation = 0f
        strokeWidth = context.dp(1)
    }
    val col = LinearLayout(context).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(context.dp(12), context.dp(10), context.dp(12), context.dp(10))
    }
    col.conteudo()
    card.addView(col)
    addView(card)
    return card
}
