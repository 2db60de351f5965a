/*
 * Posts a notification on the "relatorio" channel saying a session's report zip is ready; tapping
 * it opens SessaoActivity with the session id and a share flag.
 */
package br.com.jalmebex.wifidiag

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent

import androidx.core.app.NotificationCompat

import java.io.File

/** Notificações do app (canal "relatorio"). */
object Notificacoes {
    fun relatorioPronto(ctx: Context, id: Long, zip: File, compartilhar: Boolean) {
        val abrir = Intent(ctx, SessaoActivity::class.java)
            .putExtra("id", id)
            .putExtra("compartilhar", compartilhar)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // The request code is the session id truncated to Int, so each session keeps its own
        // PendingIntent and FLAG_UPDATE_CURRENT only refreshes extras for the same id.
        val pi = PendingIntent.getActivity(
            ctx, id.toInt(), abrir,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        // The size uses integer division, so a 1500-byte zip shows as 1 KB.
        val n = NotificationCompat.Builder(ctx, "relatorio")
            .setSmallIcon(R.drawable.ic_stat)
            .setContentTitle("Relatório da sessão $id pronto")
            .setContentText(
                if (compartilhar) "Toque para compartilhar (${zip.length() / 1024} KB)"
                else "Toque para ver e exportar (${zip.length() / 1024} KB)",
            )
            .setContentIntent(pi)
            .setAutoCancel(true)
            .build()
        try {
            // Id 1000 + session id makes a repeat for the same session replace its earlier
            // notification.
            ctx.getSystemService(NotificationManager::class.java).notify(1000 + id.toInt(), n)
        } catch (e: SecurityException) {
            // sem permissão de notificação: só se perde o aviso.
        }
    }
}
