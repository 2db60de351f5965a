package br.com.jalmebex.wifidiag

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build

/** Verificação das permissões em runtime que o app usa. */
object Permissoes {
    fun tem(ctx: Context, p: String) =
        ctx.checkSelfPermission(p) == PackageManager.PERMISSION_GRANTED

    /** Localização precisa. */
    fun localizacaoFina(ctx: Context) =
        tem(ctx, Manifest.permission.ACCESS_FINE_LOCATION)

    /** Modo de localização do sistema ligado. null = não deu para saber. */
    fun localizacaoLigada(ctx: Context): Boolean? {
        val lm = ctx.getSystemService(LocationManager::class.java) ?: return null
        // Before API 28, location counts as on when either the GPS provider or the network
        // provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) lm.isLocationEnabled
        else lm.isProviderEnabled(LocationManager.GPS_PROVIDER) ||
             lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
    }
}
