/*
 * Builds a session's report zip on disk and hands it to other apps through a share intent.
 * gerarZip loads the data through carregar and clears earlier exports of that session. It then
 * writes the report to a temporary file, renames it, and deletes files of sessions no longer in
 * the database. zipExistente finds those same files by their session prefix. legenda turns
 * per-result counters into a short summary, which compartilhar sends as subject and body while
 * granting read access to the zip's content URI.
 */
package br.com.jalmebex.wifidiag

import android.app.Activity
import android.content.ClipData
import android.content.Context
import android.content.Intent
import androidx.core.content.FileProvider
import java.io.File

/**
 * Gera e compartilha o `.zip` do relatório de uma sessão, guardado em disco na pasta
 * `relatorios` com o prefixo `wifidiag_sessao<id>_`.
 */
object Exportador {

    /**
     * Creates the folder if it is missing on every call, so callers can write into it without
     * checking first.
     */
    fun pasta(ctx: Context): File = File(ctx.filesDir, "relatorios").also { it.mkdirs() }

    /** Carrega os dados de uma sessão para o relatório. */
    fun carregar(ctx: Context, id: Long): DadosSessao {
        val db = Db.get(ctx)
        // A missing session aborts with IllegalStateException instead of producing an empty
        // report.
        val sessao = db.sessao(id) ?: error("sessão $id não existe")
        return DadosSessao(
            sessao = sessao,
            sondas = db.sondas(id),
            medicoes = db.medicoes(id),
            eventos = db.eventos(id),
            varreduras = db.varreduras(id),
            aps = db.aps(),
            appVersao = BuildConfig.VERSION_NAME,
        )
    }

    /**
     * Gera o `.zip` da sessão em disco, substituindo exportação anterior da mesma sessão.
     * Devolve o arquivo pronto.
     */
    fun gerarZip(ctx: Context, id: Long): File {
        val dados = carregar(ctx, id)
        val dir = pasta(ctx)
        // The trailing underscore keeps the filter exact: for id 1 it matches
        // "wifidiag_sessao1_..." but not "wifidiag_sessao12_...".
        dir.listFiles()?.filter { it.name.startsWith("wifidiag_sessao${id}_") }?.forEach { it.delete() }
        val zipOut = File(dir, "${Relatorio.nomeBase(dados)}.zip")
        val temporario = File(dir, zipOut.name + ".tmp")
        // The report is written under a .tmp name first, so zipExistente, which only accepts names
        // ending in .zip, never picks up a half-written report.
        temporario.outputStream().buffered().use { out -> Relatorio.gerar(dados, out) }
        temporario.renameTo(zipOut)
        // Runs after the new file is in place, so it also sweeps files of deleted sessions left
        // behind by earlier exports.
        limparAntigos(ctx)
        return zipOut
    }

    /** Devolve o `.zip` já gerado da sessão, se existir. */
    fun zipExistente(ctx: Context, id: Long): File? =
        pasta(ctx).listFiles()
            ?.firstOrNull { it.name.startsWith("wifidiag_sessao${id}_") && it.name.endsWith(".zip") }

    /** Remove arquivos de sessões que não existem mais. */
    private fun limparAntigos(ctx: Context) {
        val vivas = Db.get(ctx).sessoes().map { it.id }.toSet()
        pasta(ctx).listFiles()?.forEach { f ->
            val m = Regex("""wifidiag_sessao(\d+)_""").find(f.name)
            val sessaoDoZip = m?.groupValues?.get(1)?.toLongOrNull()
            if (sessaoDoZip != null && sessaoDoZip !in vivas) f.delete()
        }
    }

    /** Legenda curta usada como texto do compartilhamento. */
    fun legenda(ctx: Context, id: Long): String {
        val db = Db.get(ctx)
        val s = db.sessao(id) ?: return "Diagnóstico Wi-Fi"
        val zona = Fmt.zona(s.fusoId)
        val contagens = db.contagens(id)
        // Counter keys have the form "prefix:result"; for "icmp:timeout" the text passed to f is
        // "timeout", and the values of matching keys are summed.
        fun soma(prefixo: String, f: (String) -> Boolean) = contagens
            .filterKeys { it.startsWith("$prefixo:") && f(it.substringAfter(':')) }.values.sum()

        val icTent = soma("icmp", Resultado::executada)
        val icFal = soma("icmp", Resultado::falha)
        val tcTent = soma("tcp") { Resultado.executada(it) }
        val tcFal = soma("tcp", Resultado::falha)
        // An unfinished session has no end time, so the caption's range and duration run up to the
        // current moment.
        val agora = s.fimUtcMs ?: System.currentTimeMillis()

        val sb = StringBuilder()
        sb.appendLine("Diagnóstico Wi-Fi — ${s.nome ?: "sessão ${s.id}"}")
        sb.appendLine(
            "${Fmt.dataHoraCurta(s.inicioUtcMs, zona)} → ${Fmt.dataHoraCurta(agora, zona)} " +
                "(${Fmt.duracao(agora - s.inicioUtcMs)})"
        )
        sb.appendLine("Destino ${s.destino}${s.porta?.let { ":$it" } ?: ""}")
        // Uses append, not appendLine, so the TCP figures stay on the same line; for example, 3
        // unanswered out of 200 gives "1,5% sem resposta (3/200)".
        sb.append(
            "ICMP: " + if (icTent > 0) {
                "${Fmt.pct(100.0 * icFal / icTent)} sem resposta " +
                    "($icFal/$icTent)"
            } else "sem tentativas executadas"
        )
        if (s.porta != null) {
            sb.append(
                " · TCP: " + if (tcTent > 0) {
                    "${Fmt.pct(100.0 * tcFal / tcTent)} com falha " +
                        "($tcFal/$tcTent)"
                } else "sem tentativas executadas"
            )
        }
        // Each optional line adds its line break before its text, so the caption never ends with a
        // newline.
        if (s.status == "interrompida") sb.appendLine()
            .append("ATENÇÃO: sessão interrompida (encerramento incompleto)")
        s.operador?.let { sb.appendLine().append("Aparelho/operador: $it") }
        return sb.toString()
    }

    /** Dispara o compartilhamento do [zip] via FileProvider. */
    fun compartilhar(act: Activity, id: Long, zip: File) {
        // The authority must match the FileProvider declared for the app, otherwise getUriForFile
        // throws IllegalArgumentException.
        val uri = FileProvider.getUriForFile(act, "${act.packageName}.arquivos", zip)
        val assunto = legenda(act, id)
        val send = Intent(Intent.ACTION_SEND).apply {
            type = "application/zip"
            putExtra(Intent.EXTRA_STREAM, uri)
            // The subject takes only the caption's first line, while the full caption goes as the
            // message body.
            putExtra(Intent.EXTRA_SUBJECT, assunto.lineSequence().first())
            putExtra(Intent.EXTRA_TEXT, assunto)
            // Setting clipData lets the read grant below cover the URI when the intent passes
            // through the chooser.
            clipData = ClipData.newRawUri(zip.name, uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        act.startActivity(Intent.createChooser(send, "Compartilhar relatório"))
    }
}
