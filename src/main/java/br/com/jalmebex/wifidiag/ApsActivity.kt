/*
 * Lets the user give a name, plus an optional location and note, to each BSSID. onResume calls
 * render. Inside emSegundoPlano, render reads the saved entries, the unnamed BSSIDs from
 * collections and the current connection. It then posts to principal to rebuild col. Tapping the
 * add button or any card opens editar, whose Save button validates the input, writes through Db
 * and renders again.
 */
package br.com.jalmebex.wifidiag

import android.os.Bundle
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

/** Cadastro de nomes amigáveis por BSSID (APs de um mesmo equipamento = um nome). */
class ApsActivity : AppCompatActivity() {

    /**
     * Assigned inside onCreate's tela block and touched only inside principal.post, so render must
     * not run before onCreate.
     */
    private lateinit var col: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Cadastro de APs"
        setContentView(tela { col = this })
    }

    override fun onResume() {
        super.onResume()
        // Rendering on every resume refreshes the lists when the user returns to the screen.
        render()
    }

    private fun render() = emSegundoPlano {
        val db = Db.get(this)
        // Sorted by name, then by BSSID, so all BSSIDs of one equipment sit together in address
        // order.
        val cadastrados = db.aps().values.sortedWith(compareBy({ it.nome }, { it.bssid }))
        val naoNomeados = db.bssidsSemNome()
        // Any exception from reading the current state becomes null. The lists still show, but
        // without the "Conectado agora" line and with no suggested BSSID.
        val estadoAgora = try {
            WifiMonitor(this) { _, _ -> }.lerAgora()
        } catch (e: Exception) {
            null
        }
        principal.post {
            // Clearing first keeps repeated renders from stacking duplicate views.
            col.removeAllViews()
            col.texto("Um AP físico costuma anunciar vários BSSIDs (um por rádio 2,4/5 GHz e por SSID). " +
                    "Dê o mesmo nome a todos os BSSIDs do mesmo equipamento.", 13f, Cores.NEUTRO)

            col.botao("Adicionar BSSID") { editar(null, estadoAgora?.bssid) }

            if (estadoAgora?.bssid != null) {
                val atual = estadoAgora.bssid
                // Exact string match against saved BSSIDs, giving " (nome)" when found and " — sem
                // nome" otherwise.
                val nome = cadastrados.firstOrNull { it.bssid == atual }?.let { " (${it.nome})" } ?: " — sem nome"
                col.texto("Conectado agora: $atual$nome", 13f)
            }

            col.titulo("Cadastrados (${cadastrados.size})")
            cadastrados.forEach { ap ->
                col.cartao {
                    texto(ap.nome, 15f)
                    // Location and note are appended with " · " only when non-null, e.g.
                    // "aa:bb:cc:dd:ee:ff · Sala" when obs is null.
                    texto("${ap.bssid}${ap.local?.let { " · $it" }.orEmpty()}${ap.obs?.let { " · $it" }.orEmpty()}",
                        13f, Cores.NEUTRO)
                }.setOnClickListener { editar(ap, ap.bssid) }
            }

            if (naoNomeados.isNotEmpty()) {
                col.titulo("Vistos nas coletas e sem nome (${naoNomeados.size})")
                // Each entry destructures into a BSSID and an SSID that may be null. Tapping one
                // opens a new-entry dialog prefilled with that BSSID.
                naoNomeados.forEach { (bssid, ssid) ->
                    col.cartao {
                        texto(bssid, 14f)
                        texto(ssid ?: "", 12f, Cores.NEUTRO)
                    }.setOnClickListener { editar(null, bssid) }
                }
            }
        }
    }

    private fun editar(existente: ApNome?, bssidSugerido: String?) {
        val box = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(8), dp(20), 0)
        }
        // Prefill order: the existing entry's BSSID, then the suggestion, then empty.
        val etBssid = box.campo("BSSID (aa:bb:cc:dd:ee:ff)", existente?.bssid ?: (bssidSugerido ?: ""))
        val etNome = box.campo("Nome do AP", existente?.nome ?: "")
        val etLocal = box.campo("Onde fica o AP (opcional)", existente?.local ?: "")
        val etObs = box.campo("Observação (opcional)", existente?.obs ?: "")

        // getButton returns the button only after show(), so the chain must end in show() before
        // the Save listener is replaced below.
        val dialog = AlertDialog.Builder(this)
            .setTitle(if (existente == null) "Novo BSSID" else "Editar BSSID")
            .setView(box)
            .setPositiveButton("Salvar", null)
            .setNegativeButton("Cancelar", null)
            .apply {
                // Delete is offered only when editing. It removes the record by its stored BSSID
                // and renders again.
                if (existente != null) setNeutralButton("Excluir") { _, _ ->
                    emSegundoPlano {
                        Db.get(this@ApsActivity).excluirAp(existente.bssid)
                        principal.post { render() }
                    }
                }
            }
            .show()

        // Validar sem fechar o diálogo em erro.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // "AA-BB-CC-DD-EE-FF " is trimmed, lowercased and hyphens become colons, giving
            // "aa:bb:cc:dd:ee:ff" before the check.
            val bssid = etBssid.text.toString().trim().lowercase().replace('-', ':')
            // Requires exactly six colon-separated groups of two lowercase hex digits.
            if (!bssid.matches(Regex("^[0-9a-f]{2}(:[0-9a-f]{2}){5}$"))) {
                etBssid.error = "Formato: aa:bb:cc:dd:ee:ff"
                return@setOnClickListener
            }
            if (etNome.text.isNullOrBlank()) {
                etNome.error = "Informe um nome"
                return@setOnClickListener
            }
            val novo = ApNome(
                bssid = bssid,
                nome = etNome.text.toString().trim(),
                local = etLocal.text.toString().trim().ifBlank { null },
                obs = etObs.text.toString().trim().ifBlank { null }
            )
            emSegundoPlano {
                // When an edit changes the address, the record under the old BSSID is deleted
                // before saving under the new one, so both do not remain.
                if (existente != null && existente.bssid != bssid) {
                    Db.get(this@ApsActivity).excluirAp(existente.bssid)
                }
                Db.get(this@ApsActivity).salvarAp(novo)
                principal.post {
                    // The dialog closes only after the save has finished.
                    dialog.dismiss()
                    render()
                }
            }
        }
    }
}
