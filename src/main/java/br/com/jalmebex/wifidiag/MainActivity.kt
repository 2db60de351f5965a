/*
 * Runs the main screen that starts and stops a Wi-Fi diagnostic collection in DiagService and
 * shows its live state. Starting goes through continuarInicio, a chain of steps numbered 0 to 3:
 * field validation, notification permission, location permissions, the location switch and battery
 * optimisation. Each step either finishes and calls the next one, or shows a dialog or permission
 * request whose button or callback re-enters the chain at the following step. While the screen is
 * visible, render repaints from the shared Painel state on each listener call. The mark button
 * reserves a timestamp in Painel and sends it to the service with a MARCAR intent.
 */
package br.com.jalmebex.wifidiag

import android.Manifest
import android.content.Intent
import android.content.res.ColorStateList
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.Menu
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.time.ZoneId

/**
 * Tela principal: inicia e para a coleta e mostra o estado do serviço de primeiro plano
 * via [Painel] — fechar a tela NÃO para a coleta.
 *
 * A marcação de ocorrência registra hora e AP do momento do toque.
 */
class MainActivity : AppCompatActivity() {

  /**
   * Created in onCreate and read to pre-fill the four fields; salvarCampos writes the trimmed
   * values back.
   */
  private lateinit var cfg: Config

  /**
   * render disables these four fields while a collection is active, so their text can only change
   * while collection is stopped.
   */
  private lateinit var etDestino: TextInputEditText
  private lateinit var etPorta: TextInputEditText
  private lateinit var etNome: TextInputEditText
  private lateinit var etOperador: TextInputEditText

  private lateinit var bIniciar: MaterialButton
  private lateinit var bMarcar: MaterialButton
  /**
   * Holds the theme's original tint, captured on the first render, so the button can go back to it
   * after the red Parar tint.
   */
  private var corIniciar: ColorStateList? = null

  /**
   * Each status row is repainted through definir(color, text) on every render, in both the stopped
   * and the active branch.
   */
  private lateinit var eWifi: LinhaEstado
  private lateinit var eDestino: LinhaEstado
  private lateinit var eTcp: LinhaEstado
  private lateinit var eColeta: LinhaEstado
  private lateinit var eRede: LinhaEstado
  private lateinit var tContadores: TextView
  private lateinit var tAvisos: TextView

  /** Listener do Painel: repinta a tela. */
  private val atualizar: () -> Unit = { render() }

  /**
   * Built lazily with a callback that does nothing; it is only used for the single lerAgora read
   * in render while collection is stopped.
   */
  private val leitor by lazy { WifiMonitor(this) { _, _ -> } }
  /**
   * Maps a BSSID to its registered AP name. Only names that were found stay cached, because
   * getOrPut runs the lookup again when the stored value is null. Nothing in this class clears the
   * map.
   */
  private val cacheAps = HashMap<String, String?>()

  /**
   * The lateinit views are all assigned inside the tela builder below, and render reads every one
   * of them. render runs only from onResume and later, after this method has finished.
   */
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    cfg = Config(this)
    title = "Diagnóstico Wi-Fi"
    setContentView(tela {
      cartao {
        eWifi = LinhaEstado(context, "Wi-Fi").also { addView(it) }
        eDestino = LinhaEstado(context, "Destino (ICMP)").also { addView(it) }
        eTcp = LinhaEstado(context, "TCP").also { addView(it) }
        eColeta = LinhaEstado(context, "Coleta").also { addView(it) }
        eRede = LinhaEstado(context, "Rede padrão do aparelho").also { addView(it) }
        tContadores = texto("", 13f, Cores.NEUTRO)
        tAvisos = texto("", 13f, Cores.ALERTA)
      }

      // The same button starts and stops collection, choosing by Painel.ativo when tapped; render
      // changes its label and tint to match.
      bIniciar = botao("Iniciar coleta") {
        if (Painel.ativo) confirmarParar() else continuarInicio(0)
      }
      bMarcar = botao("Marcar Local ou Ocorrência", contorno = true) {
        marcarOcorrencia()
      }
      texto("O horário e o AP ficam registrados no momento do toque; " +
        "local e observação são opcionais.", 12f, Cores.NEUTRO)

      titulo("Destino")
      etDestino = campo("IP ou hostname de destino (obrigatório)", cfg.destino,
        ajuda = "Servidor, gateway ou qualquer equipamento a testar")
      etPorta = campo("Porta TCP (opcional)", cfg.porta, numerico = true,
        ajuda = "Vazio = só Wi-Fi e ICMP (ping)")
      etNome = campo("Nome da sessão (opcional)", cfg.nomeSessao)
      etOperador = campo("Aparelho / operador (opcional)", cfg.operador)

      titulo("Mais")
      botao("Histórico de sessões", contorno = true) {
        startActivity(Intent(this@MainActivity, HistoricoActivity::class.java))
      }
      botao("Cadastro de APs (BSSID → nome)", contorno = true) {
        startActivity(Intent(this@MainActivity, ApsActivity::class.java))
      }
      botao("Configurações", contorno = true) {
        startActivity(Intent(this@MainActivity, ConfigActivity::class.java))
      }
    })
  }

  /**
   * Registering the listener before the first render means any Painel change after this point also
   * triggers a repaint.
   */
  override fun onResume() {
    super.onResume()
    // Recupera sessões interrompidas fora da thread principal.
    Thread { DiagService.recuperarSessoesInterrompidas(this) }.start()
    Painel.observar(atualizar)
    render()
  }

  override fun onPause() {
    super.onPause()
    // Pairs with Painel.observar in onResume so the listener is only registered while the screen
    // is in the foreground.
    Painel.esquecer(atualizar)
    // While collecting, the fields are disabled and were already saved at step 0, so they are only
    // saved here when collection is stopped.
    if (!Painel.ativo) salvarCampos()
  }

  override fun onCreateOptionsMenu(menu: Menu): Boolean {
    // Item id 1 is the one onOptionsItemSelected matches to show the SOBRE dialog.
    menu.add(0, 1, 0, "Sobre / limitações")
    return true
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    if (item.itemId == 1) {
      AlertDialog.Builder(this)
        .setTitle("wifidiag ${BuildConfig.VERSION_NAME}")
        .setMessage(SOBRE)
        .setPositiveButton("OK", null)
        .show()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  private fun salvarCampos() {
    cfg.destino = etDestino.text.toString().trim()
    cfg.porta = etPorta.text.toString().trim()
    cfg.nomeSessao = etNome.text.toString().trim()
    cfg.operador = etOperador.text.toString().trim()
  }

  /**
   * Inicia a coleta passo a passo: notificação → localização fina → localização ligada →
   * otimização de bateria.
   */
  private fun continuarInicio(etapa: Int) {
    // A step that shows a dialog or a request returns at once. Its button or launcher callback
    // then calls continuarInicio with the next number, so the chain moves forward one step at a
    // time.
    when (etapa) {
      0 -> {
        // Each validator returns an error message or null. A message is shown on its field, and
        // the return stops the whole start sequence.
        Destino.validar(etDestino.text.toString().trim())?.let { etDestino.error = it; return }
        Destino.validarPorta(etPorta.text.toString().trim())?.let { etPorta.error = it; return }
        // The values are saved before any dialog opens, so Config already holds the validated
        // values when iniciarServico runs.
        salvarCampos()
        // POST_NOTIFICATIONS only exists from API 33. On older versions this step goes straight on
        // to step 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
          !Permissoes.tem(this, Manifest.permission.POST_NOTIFICATIONS)) {
          AlertDialog.Builder(this)
            .setTitle("Notificação da coleta")
            .setMessage("Durante a coleta o app mostra uma notificação fixa, com os botões " +
              "Parar e Marcar (local ou ocorrência). É ela que permite continuar medindo com " +
              "a tela bloqueada.")
            .setPositiveButton("Continuar") { _, _ ->
              pedirNotificacao.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
            .setCancelable(false)
            .show()
          return
        }
        continuarInicio(1)
      }
      1 -> {
        // Both buttons of this non-cancelable dialog lead to step 2. Permitir gets there through
        // the pedirPermissoes callback, whatever the user grants.
        if (!Permissoes.localizacaoFina(this)) {
          AlertDialog.Builder(this)
            .setTitle("Permissão de localização")
            .setMessage("O Android só informa o nome da rede (SSID), o AP conectado (BSSID) e a " +
              "varredura de redes para apps com permissão de localização precisa.\n\n" +
              "O app NÃO usa GPS, NÃO grava coordenadas e NÃO pede localização em segundo plano: " +
              "a coleta com tela bloqueada funciona pelo serviço em primeiro plano iniciado por " +
              "você.\n\nSem essa permissão a coleta continua, mas sem BSSID — e sem BSSID não " +
              "dá para correlacionar falhas com os APs.")
            .setPositiveButton("Permitir") { _, _ ->
              pedirPermissoes.launch(
                buildList {
                  add(Manifest.permission.ACCESS_FINE_LOCATION)
                  add(Manifest.permission.ACCESS_COARSE_LOCATION)
                  // NEARBY_WIFI_DEVICES is only requested on API 33 and above, where the
                  // permission exists.
                  if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                    add(Manifest.permission.NEARBY_WIFI_DEVICES)
                }.toTypedArray()
              )
            }
            .setNegativeButton("Seguir sem") { _, _ -> continuarInicio(2) }
            .setCancelable(false)
            .show()
          return
        }
        // Fine location is already granted at this point. Only when scanning is turned on in
        // Config is the missing nearby-devices permission requested by itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && cfg.varreduraAtiva &&
          !Permissoes.tem(this, Manifest.permission.NEARBY_WIFI_DEVICES)) {
          pedirPermissoes.launch(arrayOf(Manifest.permission.NEARBY_WIFI_DEVICES))
          return
        }
        continuarInicio(2)
      }
      2 -> {
        // Only an explicit false from localizacaoLigada shows this dialog. Without fine location
        // the check is skipped, since the BSSID is hidden anyway.
        if (Permissoes.localizacaoFina(this) && Permissoes.localizacaoLigada(this) == false) {
          // Abrir configurações only opens system settings and does not continue the chain, so the
          // user must tap start again. The dialog can also be dismissed, which stops the chain.
          AlertDialog.Builder(this)
            .setTitle("Localização do aparelho desligada")
            .setMessage("Com a localização desligada nas configurações rápidas, o Android esconde " +
              "o BSSID mesmo com a permissão concedida.")
            .setPositiveButton("Abrir configurações") { _, _ ->
              startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
            }
            .setNegativeButton("Iniciar assim") { _, _ -> continuarInicio(3) }
            .show()
          return
        }
        continuarInicio(3)
      }
      3 -> {
        val pm = getSystemService(PowerManager::class.java)
        // A one-time flag kept in the "ui" preferences. It is written before the dialog is shown,
        // so the question is never repeated, even if the dialog is dismissed.
        val perguntou = getSharedPreferences("ui", MODE_PRIVATE).getBoolean("perguntouBateria", false)
        if (!pm.isIgnoringBatteryOptimizations(packageName) && !perguntou) {
          getSharedPreferences("ui", MODE_PRIVATE).edit().putBoolean("perguntouBateria", true).apply()
          AlertDialog.Builder(this)
            .setTitle("Otimização de bateria")
            .setMessage("Para medir com a tela bloqueada por muito tempo, é recomendável marcar " +
              "este app como \"Sem restrições\" / \"Não otimizar\" na bateria. Mesmo assim " +
              "alguns fabricantes pausam apps; as pausas aparecem no relatório como lacunas.\n\n" +
              "Isso só é perguntado uma vez; depois fica em Configurações.")
            .setPositiveButton("Abrir ajuste") { _, _ -> abrirAjusteBateria() }
            .setNegativeButton("Agora não") { _, _ -> iniciarServico() }
            .show()
          return
        }
        iniciarServico()
      }
    }
  }

  /**
   * If the device has no activity for the general battery optimisation screen, startActivity
   * throws and the app's details screen is opened instead.
   */
  private fun abrirAjusteBateria() {
    try {
      startActivity(Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS))
    } catch (e: Exception) {
      startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
    }
  }

  private fun iniciarServico() {
    // ContextCompat uses startForegroundService where the platform needs it, so the service may
    // keep running after this screen is closed.
    ContextCompat.startForegroundService(
      this, Intent(this, DiagService::class.java).setAction(DiagService.INICIAR)
    )
    Toast.makeText(this, "Coleta iniciada", Toast.LENGTH_SHORT).show()
    // Repinta depois que o serviço teve tempo de iniciar.
    window.decorView.postDelayed({ render() }, 800)
  }

  // --- Parar ---

  private fun confirmarParar() {
    // Stopping only sends the PARAR action. The screen changes state when Painel reports that it
    // is no longer active.
    AlertDialog.Builder(this)
      .setTitle("Parar a coleta?")
      .setMessage("A sessão será encerrada e o relatório (ZIP) gerado. Os dados ficam " +
        "guardados no histórico.")
      .setPositiveButton("Parar") { _, _ ->
        startService(Intent(this, DiagService::class.java).setAction(DiagService.PARAR))
      }
      .setNegativeButton("Continuar coletando", null)
      .show()
  }

  // --- Marcação de evento com captura de contexto ---

  /**
   * Capta hora e Wi-Fi NO INSTANTE do toque e só depois abre o diálogo de local e
   * observação. Reserva a ocorrência já, para o intervalo valer enquanto o diálogo está aberto.
   */
  private fun marcarOcorrencia() {
    // Marking is only allowed during a collection, because the MARCAR intent is handled by the
    // running service.
    if (!Painel.ativo) {
      Toast.makeText(this, "Inicie a coleta para marcar local ou ocorrência.", Toast.LENGTH_SHORT).show()
      return
    }
    // This one timestamp is used for the interval check, the reservation, the dialog label and the
    // instante extra, so all of them agree.
    val agora = System.currentTimeMillis()
    // Intervalo mínimo entre marcações.
    val falta = faltaParaOcorrencia(agora)
    if (falta > 0) {
      // (falta + 999) / 1000 rounds up to whole seconds. For example, 1500 ms shows 2 s and 1000
      // ms shows 1 s, so it never displays 0 s while still blocked.
      Toast.makeText(this, "Aguarde ${(falta + 999) / 1000} s: uma marcação por minuto, para dar " +
        "tempo de a rede mudar.", Toast.LENGTH_SHORT).show()
      return
    }
    // Reserving now starts the interval from this tap while the dialog is open. Cancel and the
    // cancel listener set it back to 0, and Marcar leaves it in place.
    Painel.reservaOcorrenciaUtc = agora

    // The Wi-Fi snapshot is taken at the tap and sent as is, even if the connection changes while
    // the user is typing.
    val w = Painel.wifi
    val locais = cfg.locaisRecentes

    val vista = LinearLayout(this).apply {
      orientation = LinearLayout.VERTICAL
      setPadding(dp(20), dp(4), dp(20), 0)
    }
    val hora = Fmt.hora(agora, ZoneId.systemDefault())
    vista.texto("Registrada às $hora" + w?.bssid?.let { " · ${apNome(it)}" }.orEmpty(), 12f, Cores.NEUTRO)

    // The exposed-dropdown style makes the text box show the recent-place suggestions as a
    // drop-down list.
    val caixaLocal = TextInputLayout(vista.context,
      null, com.google.android.material.R.attr.textInputOutlinedExposedDropdownMenuStyle
    ).apply {
      hint = "Onde você está? (opcional)"
      layoutParams = LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
      ).apply { topMargin = dp(8) }
    }
    val eLocal = MaterialAutoCompleteTextView(caixaLocal.context).apply {
      // Suggestions come from cfg.locaisRecentes as read when the dialog opens. A place typed now
      // is only remembered through lembrarLocal below.
      setSimpleItems(locais.toTypedArray())
      threshold = 1  // sugere a partir do 1º caractere
      setSingleLine(true)
      // Texto livre com sugestões dos locais recentes.
      inputType = android.text.InputType.TYPE_CLASS_TEXT or android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES
    }
    caixaLocal.addView(eLocal)
    vista.addView(caixaLocal)
    val eNota = vista.campo("Observação (opcional)", "", ajuda = "Ex.: aplicativo sem resposta, conexão caiu")

    AlertDialog.Builder(this)
      .setTitle("Marcar Local ou Ocorrência")
      .setView(vista)
      .setPositiveButton("Marcar") { _, _ ->
        val local = eLocal.text.toString().trim().ifBlank { null }
        // Blank input becomes null, so empty places are never stored and the service gets no local
        // extra value.
        if (local != null) cfg.lembrarLocal(local)
        val nota = eNota.text.toString().trim().ifBlank { null }
        enviarOcorrencia(agora, w, local, nota)
      }
      .setNegativeButton("Cancelar") { _, _ -> Painel.reservaOcorrenciaUtc = 0 }
      .setOnCancelListener { Painel.reservaOcorrenciaUtc = 0 }
      .show()
  }

  /** Ms até poder marcar de novo (intervalo configurado). */
  private fun faltaParaOcorrencia(agora: Long): Long {
    // The later of the last confirmed mark and the pending reservation is used. With an interval
    // of 60 s, ultima = 10_000 and agora = 40_000, it returns 30_000 ms; zero or a negative result
    // means marking is allowed.
    val ultima = maxOf(Painel.ultimaOcorrenciaUtc, Painel.reservaOcorrenciaUtc)
    // With no mark and no reservation yet, there is nothing to wait for.
    if (ultima == 0L) return 0
    return ultima + cfg.intervaloOcorrenciaS * 1000L - agora
  }

  private fun enviarOcorrencia(instante: Long, w: EstadoWifi?, local: String?, nota: String?) {
    startService(Intent(this, DiagService::class.java)
      .setAction(DiagService.MARCAR)
      .putExtra("origem", "tela")
      .putExtra("instante", instante)
      .putExtra("bssid", w?.bssid)
      .putExtra("ssid", w?.ssid)
      .putExtra("rssi", w?.rssi ?: Int.MIN_VALUE)
      .putExtra("nota", nota)
      .putExtra("local", local))
    // The toast confirms the request was sent, not that the service recorded it.
    Toast.makeText(this, "Marcado" + (local?.let { " · $it" } ?: ""), Toast.LENGTH_SHORT).show()
  }

  // --- Renderização ---

  private fun render() {
    val ativo = Painel.ativo

    bIniciar.text = if (ativo) "Parar coleta" else "Iniciar coleta"
    // Captured only once, before the first red tint is applied, so the saved value is always the
    // theme's own tint.
    if (corIniciar == null) corIniciar = bIniciar.backgroundTintList
    bIniciar.backgroundTintList =
      if (ativo) ColorStateList.valueOf(Cores.FALHA) else corIniciar

    // The countdown text is only refreshed when render runs, which happens on Painel updates or on
    // resume.
    val falta = if (ativo) faltaParaOcorrencia(System.currentTimeMillis()) else 0L
    bMarcar.isEnabled = ativo && falta <= 0
    bMarcar.text = if (falta > 0)
      "Marcar Local ou Ocorrência (disponível em ${(falta + 999) / 1000} s)"
    else "Marcar Local ou Ocorrência"

    // Campos só são editáveis com a coleta parada — a sessão usa o destino do início.
    for (campo in listOf(etDestino, etPorta, etNome, etOperador)) campo.isEnabled = !ativo

    // When stopped, Painel is not read. The rows show a direct Wi-Fi read and placeholder texts,
    // and the method returns early.
    if (!ativo) {
      // Estado do repouso: uma leitura de Wi-Fi, para a tela não ficar muda antes
      // de iniciar a coleta.
      var w: EstadoWifi? = null
      // A failed read leaves w null, which shows "desconhecido" in the alert colour instead of
      // breaking the repaint.
      try { w = leitor.lerAgora() } catch (e: Exception) { /* degradação controlada */ }
      eWifi.definir(
        when {
          w == null -> Cores.ALERTA
          !w.associado -> Cores.ALERTA
          else -> Cores.NEUTRO
        },
        when {
          w == null -> "desconhecido"
          !w.associado -> "não associado"
          else -> (w.ssid ?: "SSID oculto pelo Android") + " · " +
              (w.bssid?.let(::apNome) ?: "BSSID indisponível (${w.bssidMotivo})") +
              " · ${w.rssi ?: "—"} dBm"
        }
      )
      eDestino.definir(Cores.NEUTRO, "não testado (coleta parada)")
      // While stopped, whether TCP is configured comes from the port field. During collection it
      // comes from Painel.porta.
      val porta = etPorta.text?.takeIf { it.isNotBlank() }
      eTcp.definir(Cores.NEUTRO, if (porta == null) "não configurado" else "não testado")
      eColeta.definir(Cores.NEUTRO, "parada")
      eRede.definir(Cores.NEUTRO, "—")
      tContadores.text = ""
      tAvisos.text = if (!Permissoes.localizacaoFina(this))
        "Sem permissão de localização: o BSSID não será registrado." else ""
      return
    }

    // --- Coleta em andamento: tudo vem do Painel. ---
    val w = Painel.wifi
    // Colour order: no reading yet is neutral, not associated is failure, associated without a
    // BSSID is alert, and anything else is OK.
    eWifi.definir(
      when {
        w == null -> Cores.NEUTRO
        !w.associado -> Cores.FALHA
        w.bssid == null -> Cores.ALERTA
        else -> Cores.OK
      },
      when {
        w == null -> "aguardando leitura…"
        !w.associado -> "NÃO associado"
        else -> {
          val bssid = w.bssid?.let { apNome(it) } ?: "BSSID indisponível (${w.bssidMotivo})"
          "Associado · ${w.ssid ?: "SSID oculto"}\n$bssid · " +
              "${w.rssi ?: "—"} dBm · ${Canal.faixa(w.freqMhz).orEmpty()} " +
              "${Canal.de(w.freqMhz)?.let { "ch $it" } ?: ""}" +
              (w.linkMbps?.let { " · enlace $it Mbps" } ?: "")
        }
      }
    )

    /** Última tentativa foi rejeitada, é mais nova que a última medida e é recente. */
    fun parado(sondagem: Painel.Sondagem) =
      sondagem.ultimaNaoExecutadaUtc > sondagem.ultimoUtc &&
        System.currentTimeMillis() - sondagem.ultimaNaoExecutadaUtc < 10_000L

    val icmp = Painel.icmp
    val tcp = Painel.tcp
    // parado is true only when a rejected attempt is newer than the last measurement and less than
    // 10 s old. For example, a rejection at t = 5 s with the last result at t = 3 s shows the
    // alert until t = 15 s.
    if (parado(icmp)) {
      // A última tentativa não rodou: cor e texto não podem sugerir uma medição recente
      // (o último resultado continua nos contadores da sessão).
      eDestino.definir(Cores.ALERTA,
        "não testado agora: ${icmp.ultimaNaoExecutadaMotivo}")
    } else {
      eDestino.definir(
        when {
          // ICMP thresholds: 0 consecutive failures is OK, 1 or 2 is alert, and 3 or more is
          // failure. "nao_suportado" stays neutral, because it is not a failure.
          icmp.ultimoResultado == null -> Cores.NEUTRO
          icmp.ultimoResultado == "nao_suportado" -> Cores.NEUTRO
          icmp.falhasSeguidas == 0 -> Cores.OK
          icmp.falhasSeguidas < 3 -> Cores.ALERTA
          else -> Cores.FALHA
        },
        when {
          icmp.ultimoResultado == null -> "aguardando…"
          icmp.ultimoResultado == "nao_suportado" -> "ICMP não suportado neste aparelho"
          icmp.falhasSeguidas == 0 -> "alcançável · ${Fmt.ms(icmp.ultimaDuracaoMs)}"
          else -> "sem resposta · ${icmp.falhasSeguidas} seguidas (${Fmt.resultado(icmp.ultimoResultado!!)})"
        }
      )
    }

    // With no port in the session, TCP is shown as not configured and no TCP state is read.
    if (Painel.porta == null) {
      eTcp.definir(Cores.NEUTRO, "não configurado (sem porta)")
    } else when {
      // A última tentativa não rodou e é recente.
      parado(tcp) -> {
        eTcp.definir(Cores.ALERTA,
          "porta ${Painel.porta}: não testado agora — ${tcp.ultimaNaoExecutadaMotivo}")
      }
      else -> {
        val cor = when {
          tcp.ultimoResultado == null -> Cores.NEUTRO
          tcp.falhasSeguidas == 0 -> Cores.OK
          // TCP is stricter than ICMP: a single failure is an alert, and two in a row is already a
          // failure.
          tcp.falhasSeguidas < 2 -> Cores.ALERTA
          else -> Cores.FALHA
        }
        val texto = when {
          tcp.ultimoResultado == null -> "porta ${Painel.porta}: aguardando…"
          tcp.falhasSeguidas == 0 ->
            "porta ${Painel.porta} disponível · handshake ${Fmt.ms(tcp.ultimaDuracaoMs)}"
          else -> "porta ${Painel.porta} FALHANDO · ${Fmt.resultado(tcp.ultimoResultado!!)} ×${tcp.falhasSeguidas}"
        }
        eTcp.definir(cor, texto)
      }
    }

    val lacunas = Painel.lacunas
    // Only counts when associated with no BSSID. Being disassociated is already shown in the Wi-Fi
    // row.
    val semBssid = w?.associado == true && w.bssid == null
    // Each problem found makes the Coleta row turn to alert and read INCOMPLETA, with the reasons
    // joined by semicolons.
    val problemas = buildList {
      if (lacunas > 0) add("$lacunas lacuna(s) de execução")
      if (semBssid) add("BSSID indisponível")
      if (icmp.ultimoResultado == "nao_suportado") add("sem ICMP")
    }
    eColeta.definir(
      if (problemas.isEmpty()) Cores.OK else Cores.ALERTA,
      if (problemas.isEmpty()) "em andamento · completa até agora"
      else "INCOMPLETA: ${problemas.joinToString("; ")}"
    )

    // Rede padrão do aparelho durante a coleta.
    eRede.definir(
      when (Painel.redePadrao) {
        "wifi" -> Cores.OK
        else -> Cores.ALERTA
      },
      when (val e = Painel.redePadrao) {
        "wifi" -> "Wi-Fi" + if (Painel.wifiValidada == false)
          " (Android: sem internet validada — normal em rede interna)" else ""
        "celular" -> "dados móveis — as sondas continuam presas ao Wi-Fi" +
            if (Painel.icmpModo.contains("executável")) ", exceto o ICMP (desative os dados móveis)" else ""
        else -> e
      }
    )

    val agora = System.currentTimeMillis()
    // The value is clamped at zero, so a clock earlier than inicioUtc never shows a negative
    // duration.
    val decorrido = (agora - Painel.inicioUtc).coerceAtLeast(0)
    // "Não executadas" adds the rejected ICMP and TCP attempts together into one figure.
    tContadores.text = "Sessão ${Painel.sessaoId} · ${Fmt.duracao(decorrido)}\n" +
        "ICMP ${icmp.falhas}/${icmp.executadas} sem resposta · " +
        "TCP ${tcp.falhas}/${tcp.executadas} falhas · não executadas ${icmp.naoExecutadas + tcp.naoExecutadas}\n" +
        "Trocas de BSSID ${Painel.transicoes} · marcações ${Painel.ocorrencias}"
    // An empty warning list leaves the text empty.
    tAvisos.text = Painel.avisos.joinToString("\n")
  }

  companion object {
    /**
     * Shown by the menu item with id 1, under a title that includes the build's version name.
     */
    const val SOBRE =
      "Coleta evidências de comunicação Wi-Fi: associação e BSSID, RSSI, ICMP ao destino e " +
      "conexão TCP na porta configurada, com horário e local marcado.\n\n" +
      "O que o app NÃO mede: ruído, retransmissões 802.11, ocupação do canal, MAC físico do " +
      "telefone, pacotes de outros apps. Os arquivos não são PCAP.\n\n" +
      "Falhas aparecem com o horário e o BSSID do momento, mas isso não prova que o AP é a " +
      "causa. Leia as hipóteses do relatório como pistas."
  }

  /** Nome amigável do AP (com BSSID), consultado com cache. */
  private fun apNome(b: String): String {
    // Looks up the registered name through Db on first use. This synchronous call also happens
    // during render.
    val nome = cacheAps.getOrPut(b) { Db.get(this).aps().get(b)?.nome }
    // Without a registered name, only the raw BSSID is returned.
    return if (nome != null) "$nome ($b)" else b
  }

  // --- Launchers de permissão e etapas ---

  private val pedirNotificacao = registerForActivityResult(
    ActivityResultContracts.RequestPermission()
  ) { continuarInicio(1) }

  /**
   * Both launchers are registered as property initialisers, before the activity is started. Both
   * ignore the grant result: notification continues at step 1 and these permissions at step 2,
   * where they are checked again.
   */
  private val pedirPermissoes = registerForActivityResult(
    ActivityResultContracts.RequestMultiplePermissions()
  ) { continuarInicio(2) }
}
