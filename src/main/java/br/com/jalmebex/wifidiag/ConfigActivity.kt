/*
 * Builds the settings screen with the `tela` builder and fills every field from `Config`. The
 * widgets are kept in local variables so the Save handler can read them. Saving has two steps.
 * First it checks each numeric field against its allowed range, then it checks the HTTP URL with
 * `Destino.validarUrl`. Only after both pass does it write every value back to `Config`, apply
 * retention in the background and close the screen. After the layout is set, the
 * battery-optimization line is filled in from `PowerManager`.
 */
package br.com.jalmebex.wifidiag

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.materialswitch.MaterialSwitch
import com.google.android.material.textfield.TextInputEditText

class ConfigActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = "Configurações"
        val ctx = this
        val config = Config(ctx)

        // These are `lateinit` locals because the views only exist once the `tela` lambda has run.
        // The Save click and the battery code read them later, and reading one before it is
        // assigned throws.
        lateinit var icmpI: EditText
        lateinit var icmpT: EditText
        lateinit var tcpI: EditText
        lateinit var tcpT: EditText
        lateinit var httpU: TextInputEditText
        lateinit var httpI: EditText
        lateinit var httpT: EditText
        lateinit var wifiI: EditText
        lateinit var jan: EditText
        lateinit var intOc: EditText
        lateinit var varr: MaterialSwitch
        lateinit var varrI: EditText
        lateinit var wake: MaterialSwitch
        lateinit var wlock: MaterialSwitch
        lateinit var retMb: EditText
        lateinit var ret: EditText
        lateinit var auto: MaterialSwitch
        lateinit var bateria: TextView

        setContentView(tela {
            // This notice appears only when `Painel.ativo` is true. It tells the user that edits
            // take effect in the next session.
            if (Painel.ativo) texto("A coleta está em andamento: mudanças valem para a próxima sessão.", 13f, Cores.ALERTA)

            titulo("ICMP")
            icmpI = campo("Intervalo (ms)", config.icmpIntervaloMs.toString(), numerico = true)
            icmpT = campo("Timeout (ms)", config.icmpTimeoutMs.toString(), numerico = true)

            titulo("TCP")
            tcpI = campo("Intervalo (ms)", config.tcpIntervaloMs.toString(), numerico = true)
            tcpT = campo("Timeout (ms)", config.tcpTimeoutMs.toString(), numerico = true,
                ajuda = "Se o timeout for maior que o intervalo, as tentativas que caírem durante " +
                    "um teste em andamento ficam como \"não executadas\".")

            titulo("HTTP (opcional)")
            // The URL is saved after `trim()`, and at save time that trimmed text is what
            // `Destino.validarUrl` checks.
            httpU = campo("URL de leitura (vazio = desligado)", config.httpUrl,
                ajuda = "Só um endpoint de leitura (GET). Não use a raiz da porta 5550. O corpo da " +
                    "resposta não é lido nem guardado.")
            httpI = campo("Intervalo (ms)", config.httpIntervaloMs.toString(), numerico = true)
            httpT = campo("Timeout (ms)", config.httpTimeoutMs.toString(), numerico = true)

            titulo("Wi-Fi")
            wifiI = campo("Leitura do Wi-Fi a cada (ms)", config.wifiIntervaloMs.toString(), numerico = true)
            jan = campo("Janela em torno de troca de BSSID (s)", config.janelaTransicaoS.toString(), numerico = true)
            intOc = campo("Intervalo mínimo entre marcações (s)",
                config.intervaloOcorrenciaS.toString(), numerico = true,
                ajuda = "Evita marcações seguidas e dá tempo de a rede mudar entre uma e outra. Padrão: 60 s.")
            varr = interruptor("Varredura de redes vizinhas", config.varreduraAtiva,
                "O Android limita a 4 varreduras a cada 2 min com o app aberto e bem menos em " +
                    "segundo plano. Resultados antigos são marcados com a idade.")
            varrI = campo("Varredura a cada (s)", config.varreduraIntervaloS.toString(), numerico = true)

            titulo("Energia")
            wake = interruptor("Manter CPU acordada (wake lock parcial)", config.wakeLock,
                "Necessário para testar a cada segundo com a tela bloqueada. Aumenta o consumo de " +
                    "bateria; liberado ao parar.")
            wlock = interruptor("Wi-Fi lock (alto desempenho)", config.wifiLock,
                "Desligado por padrão: muda a economia de energia do rádio e pode esconder o " +
                    "problema que os coletores têm. No Android 10+ só tem efeito com a tela ligada.")
            // The text starts empty and is set after `setContentView`, once `PowerManager` has
            // been queried.
            bateria = texto("", 13f)
            botao("Abrir ajuste de otimização de bateria", true) {
                // If starting the battery-optimization settings screen throws, the app falls back
                // to its own app-details screen instead.
                try {
                    startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
                } catch (e: Exception) {
                    startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:$packageName")))
                }
            }
            botao("Abrir permissões do app", true) {
                startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:$packageName")))
            }

            titulo("Relatório e armazenamento")
            auto = interruptor("Oferecer compartilhamento ao encerrar", config.compartilharAoEncerrar,
                "Ao parar, a notificação de relatório pronto já abre o menu de compartilhamento. " +
                    "Nada é enviado sem você escolher o destino.")
            ret = campo("Manter sessões por (dias)", config.retencaoDias.toString(), numerico = true)
            retMb = campo("Tamanho máximo do banco (MB)", config.retencaoMaxMb.toString(), numerico = true,
                ajuda = "Ao passar do limite, as sessões encerradas mais antigas são apagadas. A " +
                    "sessão ativa nunca é apagada.")
            botao("Salvar") {
                // The order of this list is a contract, because the assignments below read it by
                // index (0 = ICMP interval … 11 = minimum spacing between marks). Adding or moving
                // a field means changing both places. Every call runs before any check, so all
                // invalid fields get marked in one tap. For example, "100" in the ICMP interval
                // fails the 200..60000 range and shows "Intervalo: entre 200 e 60000".
                val vals = listOf(
                    validarCampo(icmpI, 200, 60000, "Intervalo"),
                    validarCampo(icmpT, 200, 30000, "Timeout"),
                    validarCampo(tcpI, 500, 60000, "Intervalo"),
                    validarCampo(tcpT, 200, 30000, "Timeout"),
                    validarCampo(httpI, 1000, 600000, "Intervalo"),
                    validarCampo(httpT, 500, 60000, "Timeout"),
                    validarCampo(wifiI, 500, 10000, "Intervalo"),
                    validarCampo(varrI, 30, 3600, "Intervalo"),
                    validarCampo(ret, 1, 3650, "Dias"),
                    validarCampo(retMb, 50, 20000, "MB"),
                    validarCampo(jan, 1, 120, "Janela"),
                    validarCampo(intOc, 10, 600, "Intervalo"),
                )
                // The handler returns before anything is written, so a failed save leaves `Config`
                // unchanged.
                if (vals.any { it == null }) return@botao
                // The URL is checked only after every number is valid, so a bad number hides a URL
                // error until it is fixed.
                val erroUrl = Destino.validarUrl(httpU.text.toString().trim())
                if (erroUrl != null) { httpU.error = erroUrl; return@botao }
                // The `!!` cannot fail here, because the check above returned on any null.
                config.icmpIntervaloMs = vals[0]!!; config.icmpTimeoutMs = vals[1]!!
                config.tcpIntervaloMs = vals[2]!!; config.tcpTimeoutMs = vals[3]!!
                config.httpIntervaloMs = vals[4]!!; config.httpTimeoutMs = vals[5]!!
                config.wifiIntervaloMs = vals[6]!!; config.varreduraIntervaloS = vals[7]!!
                config.retencaoDias = vals[8]!!; config.retencaoMaxMb = vals[9]!!
                config.janelaTransicaoS = vals[10]!!
                config.intervaloOcorrenciaS = vals[11]!!
                config.httpUrl = httpU.text.toString().trim()
                config.varreduraAtiva = varr.isChecked
                config.wakeLock = wake.isChecked
                config.wifiLock = wlock.isChecked
                config.compartilharAoEncerrar = auto.isChecked
                // The MB limit becomes bytes using `Long` arithmetic, because 20000 MB × 1024 ×
                // 1024 = 20,971,520,000, which overflows `Int`. For example, 500 MB becomes
                // 524,288,000 bytes. The call uses the values just assigned to `Config` and runs
                // through `emSegundoPlano`.
                emSegundoPlano { Db.get(ctx).aplicarRetencao(ctx, config.retencaoDias, config.retencaoMaxMb * 1024L * 1024L) }
                Toast.makeText(ctx, "Salvo", Toast.LENGTH_SHORT).show()
                // The screen closes right away and does not wait for the retention work started
                // above.
                finish()
            }
        })
        val pm = getSystemService(PowerManager::class.java)
        // The status is read once, here in `onCreate`. Both the message and its colour come from
        // the same `isIgnoringBatteryOptimizations` check.
        bateria.text = if (pm.isIgnoringBatteryOptimizations(packageName))
            "Otimização de bateria: app liberado (sem restrição)."
        else
            "Otimização de bateria: app OTIMIZADO — o sistema pode pausar a coleta " +
                "com a tela bloqueada."
        bateria.setTextColor(
            if (pm.isIgnoringBatteryOptimizations(packageName)) Cores.OK else Cores.ALERTA)

    }

    /** Lê, valida contra a faixa e marca o campo com erro. Devolve o valor ou null. */
    private fun validarCampo(campo: EditText, min: Int, max: Int, nome: String): Int? {
        // Empty text, non-digits and numbers outside the `Int` range all turn into null, and they
        // are rejected the same way as an out-of-range value.
        val v = campo.text.toString().toIntOrNull()
        // Both bounds are inclusive: with 200..60000, both "200" and "60000" pass and "60001"
        // fails.
        if (v == null || v < min || v > max) {
            campo.error = "$nome: entre $min e $max"
            return null
        }
        return v
    }
}
