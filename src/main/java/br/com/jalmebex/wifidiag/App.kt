/*
 * Registers two notification channels at application start: a low-importance one for the ongoing
 * collection notice and a default-importance one for finished reports.
 */
package br.com.jalmebex.wifidiag

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        // Canal da notificação do serviço de coleta (baixa importância).
        val mgr = getSystemService(NotificationManager::class.java)
        val canal = NotificationChannel(
            "coleta", "Coleta em andamento", NotificationManager.IMPORTANCE_LOW
        ).apply { description = "Notificação fixa enquanto a sessão de diagnóstico está ativa" }
        // This runs on every start, and an existing channel keeps its importance. Changing
        // IMPORTANCE_LOW here therefore won't affect installs that already have the channel.
        mgr.createNotificationChannel(canal)

        // Canal dos avisos de relatório pronto (importância normal).
        val canalRel = NotificationChannel(
            "relatorio", "Relatórios", NotificationManager.IMPORTANCE_DEFAULT
        ).apply { description = "Aviso quando o relatório de uma sessão fica pronto" }
        mgr.createNotificationChannel(canalRel)
    }
}
