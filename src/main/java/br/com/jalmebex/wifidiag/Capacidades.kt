/*
 * Builds JSON snapshots of the device, the permissions and the power settings, plus a list of
 * measurement limits that depends on the ICMP mode. Each function stands alone and returns a new
 * object. Fields that do not apply on older API levels are recorded as JSONObject.NULL, or as true
 * for notifications, rather than left out.
 */
package br.com.jalmebex.wifidiag

import android.Manifest
import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.PowerManager
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Retrato do aparelho e do sistema + declaração explícita do que NÃO é medido. */
object Capacidades {

    fun aparelho(ctx: Context): JSONObject = JSONObject()
        .put("fabricante", Build.MANUFACTURER)
        .put("modelo", Build.MODEL)
        .put("produto", Build.PRODUCT)
        .put("android", Build.VERSION.RELEASE)
        .put("api", Build.VERSION.SDK_INT)
        .put("app_versao", BuildConfig.VERSION_NAME)
        .put("app_codigo", BuildConfig.VERSION_CODE)
        .put("fuso", TimeZone.getDefault().id)
        .put("fuso_offset_min", TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000)

    fun permissoes(ctx: Context): JSONObject = JSONObject()
        .put("localizacao_fina", Permissoes.localizacaoFina(ctx))
        .put("localizacao_ligada", Permissoes.localizacaoLigada(ctx) ?: JSONObject.NULL)
        .put(
            "notificacoes",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Permissoes.tem(ctx, Manifest.permission.POST_NOTIFICATIONS) else true
        )
        .put(
            "wifi_proximo",
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
                Permissoes.tem(ctx, Manifest.permission.NEARBY_WIFI_DEVICES) else JSONObject.NULL
        )

    /** Energia declarada como DADO. */
    fun energia(ctx: Context): JSONObject {
        val pm = ctx.getSystemService(PowerManager::class.java)
        val am = ctx.getSystemService(ActivityManager::class.java)
        return JSONObject()
            .put("ignora_otimizacao_bateria", pm.isIgnoringBatteryOptimizations(ctx.packageName))
            .put(
                "app_restrito_em_segundo_plano",
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) am.isBackgroundRestricted else JSONObject.NULL
            )
            .put("economia_energia", pm.isPowerSaveMode)
    }

    fun limitacoes(modoIcmp: SondaIcmp.Modo): JSONArray = JSONArray().apply {
        put("RSSI, BSSID, frequência e taxas de enlace vêm do Android; taxas de enlace RX/TX não são throughput real.")
        put("Não há acesso a ruído, retransmissões 802.11, utilização do canal nem ao MAC físico do telefone por APIs públicas.")
        put("Perda observada nas sondas ICMP não é a perda total de pacotes da rede.")
        put("Handshake TCP bem-sucedido não prova que a aplicação do servidor funciona.")
        put("Tempo entre callbacks do Android não é a duração do roaming em nível 802.11.")
        put("Varreduras são limitadas pelo Android (ex.: 4 por 2 min em primeiro plano) e os resultados podem ser antigos: veja a idade.")
        put("A coleta não sobrevive a force-stop nem a reinicialização; lacunas são registradas.")
        // Mode-specific notes are appended after the fixed ones, and only one of these two can
        // match a single mode.
        if (modoIcmp == SondaIcmp.Modo.EXECUTAVEL)
            put("ICMP pelo executável ping, sem vínculo à interface Wi-Fi: sondas só valem com a rede padrão = Wi-Fi.")
        if (modoIcmp == SondaIcmp.Modo.NAO_SUPORTADO)
            put("ICMP não suportado neste aparelho: sem dados de ping (não é 100% de perda).")
    }
}
