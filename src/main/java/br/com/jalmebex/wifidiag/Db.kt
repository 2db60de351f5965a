/*
 * Stores Wi-Fi diagnostic sessions and the data collected in them in SQLite. Probes, measurements,
 * events and scans are queued and then written in batches by one background daemon thread, so
 * collection never waits on disk. Session rows and AP names are written synchronously on the
 * caller's thread. Reads return whole per-session lists ordered by time, and null-aware cursor
 * helpers map each column. The instance must come from get, which also starts the writer thread;
 * retention removes closed sessions first by age and then by total file size.
 */
package br.com.jalmebex.wifidiag

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.util.Log
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Banco SQLite com escrita assíncrona agrupada (não barra a coleta). */
class Db private constructor(ctx: Context) : SQLiteOpenHelper(ctx, "wifidiag.db", null, 1) {
  companion object {
    /**
     * Volatile so the unlocked first check in get sees a fully built instance published by another
     * thread.
     */
    @Volatile private var inst: Db? = null
    /**
     * Double-checked locking creates only one instance and starts the writer only once. It keeps
     * the application context, so the singleton never holds an Activity.
     */
    fun get(ctx: Context): Db =
      inst ?: synchronized(this) { inst ?: Db(ctx.applicationContext).also { inst = it; it.iniciarEscritor() } }
  }

  /**
   * Unbounded queue of (table name, row values) pairs, so add never blocks the caller. The writer
   * thread is the only consumer; esvaziarFila also drains it.
   */
  private val fila = LinkedBlockingQueue<Pair<String, ContentValues>>()

  /**
   * Write-ahead logging lets the readers below run while the writer thread holds a write
   * transaction.
   */
  override fun onConfigure(db: SQLiteDatabase) { db.enableWriteAheadLogging() }

  override fun onCreate(db: SQLiteDatabase) {
    db.execSQL("""CREATE TABLE sessoes(
                id INTEGER PRIMARY KEY AUTOINCREMENT,
                nome TEXT, operador TEXT, destino TEXT NOT NULL, porta INTEGER, http_url TEXT,
                inicio_utc_ms INTEGER NOT NULL, fim_utc_ms INTEGER, status TEXT NOT NULL,
                fim_motivo TEXT, ultimo_heartbeat_ms INTEGER, config_json TEXT NOT NULL,
                capacidades_json TEXT NOT NULL, fuso TEXT NOT NULL)""")
    db.execSQL("""CREATE TABLE sondas(
                id INTEGER PRIMARY KEY AUTOINCREMENT, sessao_id INTEGER NOT NULL,
                tipo TEXT NOT NULL, seq INTEGER NOT NULL, planejado_utc_ms INTEGER NOT NULL,
                inicio_utc_ms INTEGER NOT NULL, duracao_ms REAL, resultado TEXT NOT NULL, detalhe TEXT,
                rede TEXT, bssid_ini TEXT, bssid_fim TEXT, rssi_ini INTEGER, ssid TEXT, local TEXT,
                ip_local TEXT, porta_local INTEGER, ip_remoto TEXT, porta_remota INTEGER, http_status INTEGER)""")
    // Each child table gets an index on (sessao_id, time column) that matches the per-session
    // queries ordered by time.
    db.execSQL("CREATE INDEX sondas_sessao ON sondas(sessao_id, inicio_utc_ms)")
    db.execSQL("""CREATE TABLE medicoes(
                id INTEGER PRIMARY KEY AUTOINCREMENT, sessao_id INTEGER NOT NULL, utc_ms INTEGER NOT NULL,
                associado INTEGER NOT NULL, ssid TEXT, bssid TEXT, bssid_motivo TEXT, rssi INTEGER,
                freq INTEGER, canal INTEGER, padrao TEXT, link_mbps INTEGER, rx_mbps INTEGER, tx_mbps INTEGER,
                ip_local TEXT, rede_padrao TEXT, validada INTEGER, local TEXT)""")
    db.execSQL("CREATE INDEX medicoes_sessao ON medicoes(sessao_id, utc_ms)")
    db.execSQL("""CREATE TABLE eventos(
                id INTEGER PRIMARY KEY AUTOINCREMENT, sessao_id INTEGER NOT NULL, utc_ms INTEGER NOT NULL,
                tipo TEXT NOT NULL, dados TEXT NOT NULL)""")
    db.execSQL("CREATE INDEX eventos_sessao ON eventos(sessao_id, utc_ms)")
    db.execSQL("""CREATE TABLE varreduras(
                id INTEGER PRIMARY KEY AUTOINCREMENT, sessao_id INTEGER NOT NULL,
                capturado_utc_ms INTEGER NOT NULL, resultado_utc_ms INTEGER NOT NULL, idade_ms INTEGER NOT NULL,
                bssid TEXT NOT NULL, ssid TEXT, rssi INTEGER NOT NULL, freq INTEGER NOT NULL, canal INTEGER,
                associado INTEGER NOT NULL)""")
    db.execSQL("CREATE INDEX varreduras_sessao ON varreduras(sessao_id, capturado_utc_ms)")
    // AP names are keyed only by bssid, with no session id, so one name applies across all
    // sessions and is unaffected by excluirSessao.
    db.execSQL("CREATE TABLE aps(bssid TEXT PRIMARY KEY, nome TEXT NOT NULL, local TEXT, obs TEXT)")
  }
  override fun onUpgrade(db: SQLiteDatabase, o: Int, n: Int) {}

  private fun iniciarEscritor() {
    // Daemon thread, so it never keeps the process alive; rows still queued when the process dies
    // are lost.
    Thread({
      val lote = ArrayList<Pair<String, ContentValues>>(512)
      while (true) {
        try {
          // Waits up to 1 s for the first row; on timeout it loops again without touching the
          // database.
          val p = fila.poll(1, TimeUnit.SECONDS) ?: continue
          // After the first row arrives it sleeps 700 ms so more rows can pile up, then takes
          // everything queued. A burst of 50 rows becomes one transaction instead of 50.
          lote.add(p); Thread.sleep(700); fila.drainTo(lote)
          // An interrupt ends the loop. Any other exception is logged and the batch is cleared in
          // finally, so those rows are not retried.
          gravarLote(lote)
        } catch (e: InterruptedException) { break } catch (e: Exception) { Log.e("wifidiag","falha gravando lote",e) }
        finally { lote.clear() }
      }
    }, "wifidiag-escritor").apply { isDaemon = true }.start()
  }

  private fun gravarLote(lote: List<Pair<String, ContentValues>>) {
    // All rows of a batch go into one transaction, which is much cheaper than one commit per
    // insert.
    val db = writableDatabase; db.beginTransaction()
    // SQLiteDatabase.insert returns -1 on a failed row instead of throwing, so the other rows of
    // the batch still commit.
    try { for ((t, v) in lote) db.insert(t, null, v); db.setTransactionSuccessful() } finally { db.endTransaction() }
  }
  /** Tira pendentes da fila, grava-os e aguarda o escritor concluir. */
  fun esvaziarFila() { val l=ArrayList<Pair<String,ContentValues>>(); fila.drainTo(l); if(l.isNotEmpty()) gravarLote(l); Thread.sleep(800) }
  // Enfileiramento (não bloqueante)
  fun enfileirarSonda(sessaoId: Long, s: Sonda) { fila.add("sondas" to ContentValues().apply {
    // Keys must match the sondas column names exactly; an unknown column makes that row's insert
    // fail.
    put("sessao_id", sessaoId); put("tipo", s.tipo); put("seq", s.seq); put("planejado_utc_ms", s.planejadoUtcMs)
    put("inicio_utc_ms", s.inicioUtcMs); put("duracao_ms", s.duracaoMs); put("resultado", s.resultado)
    put("detalhe", s.detalhe); put("rede", s.rede); put("bssid_ini", s.bssidIni); put("bssid_fim", s.bssidFim)
    put("rssi_ini", s.rssiIni); put("ssid", s.ssid); put("local", s.local); put("ip_local", s.ipLocal)
    put("porta_local", s.portaLocal); put("ip_remoto", s.ipRemoto); put("porta_remota", s.portaRemota); put("http_status", s.httpStatus) }) }
  fun enfileirarMedicao(sessaoId: Long, m: Medicao) { fila.add("medicoes" to ContentValues().apply {
    // Booleans are stored as 1/0 and read back by comparing with 1.
    put("sessao_id", sessaoId); put("utc_ms", m.utcMs); put("associado", if (m.associado) 1 else 0)
    put("ssid", m.ssid); put("bssid", m.bssid); put("bssid_motivo", m.bssidMotivo); put("rssi", m.rssi)
    put("freq", m.freqMhz); put("canal", m.canal); put("padrao", m.padrao); put("link_mbps", m.linkMbps)
    put("rx_mbps", m.rxMbps); put("tx_mbps", m.txMbps); put("ip_local", m.ipLocal); put("rede_padrao", m.redePadrao)
    // validada has three states: null stays SQL NULL, true is 1 and false is 0. medicoes turns
    // them back with ?.let.
    put("validada", m.validada?.let { if (it) 1 else 0 }); put("local", m.local) }) }
  fun enfileirarEvento(sessaoId: Long, e: Evento) { fila.add("eventos" to ContentValues().apply {
    put("sessao_id", sessaoId); put("utc_ms", e.utcMs); put("tipo", e.tipo); put("dados", e.dadosJson) }) }
  fun enfileirarVarredura(sessaoId: Long, v: Varredura) { fila.add("varreduras" to ContentValues().apply {
    put("sessao_id", sessaoId); put("capturado_utc_ms", v.capturadoUtcMs); put("resultado_utc_ms", v.resultadoUtcMs)
    put("idade_ms", v.idadeMs); put("bssid", v.bssid); put("ssid", v.ssid); put("rssi", v.rssi)
    put("freq", v.freqMhz); put("canal", v.canal); put("associado", if (v.associado) 1 else 0) }) }

  // --- Sessões (escrita síncrona) ---
  fun criarSessao(nome: String?, operador: String?, destino: String, porta: Int?, httpUrl: String?,
                  inicio: Long, config: String, capacidades: String, fuso: String): Long =
    writableDatabase.insert("sessoes", null, ContentValues().apply {
      put("nome",nome); put("operador",operador); put("destino",destino); put("porta",porta); put("http_url",httpUrl)
      // A new session starts as "ativa", with its heartbeat equal to its start time.
      put("inicio_utc_ms",inicio); put("status","ativa"); put("ultimo_heartbeat_ms",inicio)
      put("config_json",config); put("capacidades_json",capacidades); put("fuso",fuso) })
  fun atualizarCapacidades(id: Long, capacidades: String) { writableDatabase.update("sessoes",
    ContentValues().apply { put("capacidades_json", capacidades) }, "id=?", arrayOf(id.toString())) }
  /**
   * The status condition stops a late heartbeat from touching a session that encerrarSessao has
   * already closed.
   */
  fun heartbeat(id: Long, agora: Long) { writableDatabase.update("sessoes",
    ContentValues().apply { put("ultimo_heartbeat_ms", agora) }, "id=? AND status='ativa'", arrayOf(id.toString())) }
  /**
   * Any status other than "ativa" counts as closed for sessoesAtivas, heartbeat and retention.
   */
  fun encerrarSessao(id: Long, fim: Long, status: String, motivo: String) { writableDatabase.update("sessoes",
    ContentValues().apply { put("fim_utc_ms", fim); put("status", status); put("fim_motivo", motivo) }, "id=?", arrayOf(id.toString())) }

  /**
   * The helpers return null for SQL NULL, so nullable fields keep their null.
   * getColumnIndexOrThrow throws if the column is absent from the query.
   */
  private fun Cursor.str(c: String) = getColumnIndexOrThrow(c).let { if (isNull(it)) null else getString(it) }
  private fun Cursor.lng(c: String) = getColumnIndexOrThrow(c).let { if (isNull(it)) null else getLong(it) }
  private fun Cursor.int(c: String) = getColumnIndexOrThrow(c).let { if (isNull(it)) null else getInt(it) }
  private fun Cursor.dbl(c: String) = getColumnIndexOrThrow(c).let { if (isNull(it)) null else getDouble(it) }

  /**
   * Arguments are positional and must follow the Sessao constructor order. The !! calls are on
   * columns declared NOT NULL or on the primary key.
   */
  private fun cSessao(c: Cursor) = Sessao(c.lng("id")!!, c.str("nome"), c.str("operador"), c.str("destino")!!,
    c.int("porta"), c.str("http_url"), c.lng("inicio_utc_ms")!!, c.lng("fim_utc_ms"), c.str("status")!!,
    c.str("fim_motivo"), c.lng("ultimo_heartbeat_ms"), c.str("config_json")!!, c.str("capacidades_json")!!, c.str("fuso")!!)

  /**
   * generateSequence stops at the first null, which happens when moveToNext reaches the end. use
   * closes the cursor after toList.
   */
  fun sessoes(): List<Sessao> = readableDatabase.rawQuery("SELECT * FROM sessoes ORDER BY id DESC",null).use { c ->
    generateSequence { if (c.moveToNext()) cSessao(c) else null }.toList() }
  fun sessao(id: Long): Sessao? = readableDatabase.rawQuery("SELECT * FROM sessoes WHERE id=?",arrayOf(id.toString())).use { c ->
    if (c.moveToFirst()) cSessao(c) else null }
  /**
   * Loads every session and then filters in memory.
   */
  fun sessoesAtivas(): List<Sessao> = sessoes().filter { it.status == "ativa" }

  /**
   * Counts probes per (tipo, resultado) pair of one session. A pair never seen is absent from the
   * map rather than zero.
   */
  fun contagens(id: Long): Map<String, Int> {
    val r = HashMap<String, Int>()
    // Keys join the two text columns with a colon: tipo X with resultado Y is counted under "X:Y".
    readableDatabase.rawQuery("SELECT tipo, resultado, COUNT(*) FROM sondas WHERE sessao_id=? GROUP BY tipo, resultado", arrayOf(id.toString())).use { c ->
      while (c.moveToNext()) r["${c.getString(0)}:${c.getString(1)}"] = c.getInt(2) }
    return r
  }
  /**
   * Ties on start time are ordered by id, which follows insertion order.
   */
  fun sondas(id: Long): List<Sonda> = readableDatabase.rawQuery("SELECT * FROM sondas WHERE sessao_id=? ORDER BY inicio_utc_ms, id",arrayOf(id.toString())).use { c ->
    generateSequence { if (c.moveToNext()) Sonda(c.str("tipo")!!,c.lng("seq")!!,c.lng("planejado_utc_ms")!!,c.lng("inicio_utc_ms")!!,
      c.dbl("duracao_ms"),c.str("resultado")!!,c.str("detalhe"),c.str("rede"),c.str("bssid_ini"),c.str("bssid_fim"),
      c.int("rssi_ini"),c.str("ssid"),c.str("local"),c.str("ip_local"),c.int("porta_local"),c.str("ip_remoto"),c.int("porta_remota"),c.int("http_status")) else null }.toList() }

  fun medicoes(id: Long): List<Medicao> = readableDatabase.rawQuery("SELECT * FROM medicoes WHERE sessao_id=? ORDER BY utc_ms, id",arrayOf(id.toString())).use { c ->
    generateSequence { if (c.moveToNext()) Medicao(c.lng("utc_ms")!!,c.int("associado")==1,c.str("ssid"),c.str("bssid"),c.str("bssid_motivo"),
      c.int("rssi"),c.int("freq"),c.int("canal"),c.str("padrao"),c.int("link_mbps"),c.int("rx_mbps"),c.int("tx_mbps"),c.str("ip_local"),c.str("rede_padrao"),c.int("validada")?.let{it==1},c.str("local")) else null }.toList() }

  fun eventos(id: Long): List<Evento> = readableDatabase.rawQuery("SELECT * FROM eventos WHERE sessao_id=? ORDER BY utc_ms, id",arrayOf(id.toString())).use { c ->
    generateSequence { if (c.moveToNext()) Evento(c.lng("utc_ms")!!,c.str("tipo")!!,c.str("dados")!!) else null }.toList() }

  fun varreduras(id: Long): List<Varredura> =
    readableDatabase.rawQuery("SELECT * FROM varreduras WHERE sessao_id=? ORDER BY capturado_utc_ms, id", arrayOf(id.toString())).use { c ->
      generateSequence { if (c.moveToNext()) Varredura(c.lng("capturado_utc_ms")!!, c.lng("resultado_utc_ms")!!,
        c.lng("idade_ms")!!, c.str("bssid")!!, c.str("ssid"), c.int("rssi")!!, c.int("freq")!!,
        c.int("canal"), c.int("associado") == 1) else null }.toList() }

  /**
   * Child rows and the session row are deleted in one transaction, so a failure leaves the session
   * intact.
   */
  fun excluirSessao(id: Long) { val db = writableDatabase; db.beginTransaction(); try {
    for (t in listOf("sondas","medicoes","eventos","varreduras")) db.delete(t, "sessao_id=?", arrayOf(id.toString()))
    db.delete("sessoes", "id=?", arrayOf(id.toString())); db.setTransactionSuccessful() } finally { db.endTransaction() } }

  // --- Nomes de AP ---
  fun aps(): Map<String, ApNome> = readableDatabase.rawQuery("SELECT * FROM aps ORDER BY nome, bssid", null).use { c ->
    val m = LinkedHashMap<String, ApNome>(); while (c.moveToNext()) { val a = ApNome(c.str("bssid")!!,c.str("nome")!!,c.str("local"),c.str("obs")); m[a.bssid]=a }; m }
  fun salvarAp(a: ApNome) { writableDatabase.insertWithOnConflict("aps", null, ContentValues().apply {
    // The bssid is lowercased before storing, and CONFLICT_REPLACE overwrites an existing row for
    // the same bssid.
    put("bssid", a.bssid.lowercase()); put("nome", a.nome); put("local", a.local); put("obs", a.obs) }, SQLiteDatabase.CONFLICT_REPLACE) }
  fun excluirAp(bssid: String) { writableDatabase.delete("aps", "bssid=?", arrayOf(bssid)) }

  /** APs vistos (medições/varreduras) que ainda não têm nome. */
  fun bssidsSemNome(): List<Pair<String, String?>> =
    readableDatabase.rawQuery("""SELECT bssid, MAX(ssid) FROM (
                 SELECT bssid, ssid FROM medicoes WHERE bssid IS NOT NULL
                 UNION ALL SELECT bssid, ssid FROM varreduras)
               WHERE bssid NOT IN (SELECT bssid FROM aps) GROUP BY bssid ORDER BY bssid LIMIT 300""", null).use { c ->
      generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toList() }

  // --- Retenção ---
  /** Tamanho total do banco + WAL + SHM. */
  fun tamanhoBytes(ctx: Context): Long {
    // The path is resolved through the context, so this works without the database being open.
    val base = ctx.getDatabasePath("wifidiag.db")
    // Adds the main file and its -wal and -shm companions; a missing file counts as 0 bytes.
    return listOf(base, File(base.path+"-wal"), File(base.path+"-shm")).sumOf { if (it.exists()) it.length() else 0L }
  }
  /** Apaga sessões encerradas anteriores ao corte ou que estouram a cota de espaço. */
  fun aplicarRetencao(ctx: Context, dias: Int, maxBytes: Long): Int {
    // Days converted to milliseconds in Long: 30 days gives 2_592_000_000 ms before now.
    val corte = System.currentTimeMillis() - dias * 86_400_000L
    var n = 0
    // fila da mais antiga para a mais recente (inativas)
    val velhas = sessoes().filter { it.status != "ativa" }.sortedBy { it.inicioUtcMs }.toMutableList()
    // A closed session is judged by its end time, or by its start time when no end was recorded.
    for (s in velhas) { if ((s.fimUtcMs ?: s.inicioUtcMs) < corte) { excluirSessao(s.id); n++ } }
    // The second pass runs only when the files still exceed the quota after the age pass.
    if (tamanhoBytes(ctx) > maxBytes) {
      // Re-read after the first pass, so sessions already deleted are not deleted again.
      val fila = sessoes().filter { it.status != "ativa" }.sortedBy { it.inicioUtcMs }.toMutableList()
      // Deletes closed sessions oldest first until the files fit or none are left. Active sessions
      // are never deleted, so the total can stay above maxBytes.
      while (tamanhoBytes(ctx) > maxBytes && fila.isNotEmpty()) {
        excluirSessao(fila.removeAt(0).id); n++
        writableDatabase.execSQL("PRAGMA wal_checkpoint(TRUNCATE)")   // libera espaço durante o laço
      }
    }
    // VACUUM rebuilds the file so freed pages shrink it. Its errors are ignored, and the method
    // returns how many sessions were deleted in both passes.
    if (n > 0) try { writableDatabase.execSQL("VACUUM") } catch (_: Exception) {}   // VACUUM após exclusão
    return n
  }
}
