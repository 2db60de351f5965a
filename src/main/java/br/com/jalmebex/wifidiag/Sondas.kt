package br.com.jalmebex.wifidiag

import android.os.SystemClock
import android.system.ErrnoException
import android.system.OsConstants
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/** Carimbo de parede (UTC, ms). */
internal fun nowUtc(): Long = System.currentTimeMillis()

/** Relógio monotônico (ns) para latência — não retrocede com ajustes do relógio do sistema. */
internal fun monoNs(): Long = SystemClock.elapsedRealtimeNanos()

/**
 * Traduz exceção em (categoria, detalhe). O detalhe traz a classe da exceção, o nome do errno
 * e a mensagem.
 */
fun classificarErro(e: Throwable): Pair<String, String> {
    var c: Throwable? = e
    var errno: Int? = null
    // Follows the cause chain to the first ErrnoException; errno stays null if there is none.
    while (c != null) {
        if (c is ErrnoException) { errno = c.errno; break }
        c = c.cause
    }
    val errnoNome = errno?.let { OsConstants.errnoName(it) }
    val det = listOfNotNull(e.javaClass.simpleName, errnoNome, e.message)
        .joinToString(": ").take(300)
    // Upper-cased so errno names are matched even when no ErrnoException is in the chain.
    val msg = (e.message ?: "").uppercase()
    // Order matters because the first match wins: a SocketTimeoutException is timeout whatever the
    // errno, and refusal is checked before loss of network.
    val cat = when {
        e is SocketTimeoutException -> "timeout"
        errno == OsConstants.ECONNREFUSED || "ECONNREFUSED" in msg -> "recusada"
        errno == OsConstants.EHOSTUNREACH || errno == OsConstants.ENETUNREACH ||
            "EHOSTUNREACH" in msg || "ENETUNREACH" in msg ||
            e is NoRouteToHostException -> "sem_rota"
        errno == OsConstants.ENONET || errno == OsConstants.ENETDOWN ||
            "ENONET" in msg || "ENETDOWN" in msg || "BINDING SOCKET TO NETWORK" in msg -> "rede_perdida"
        errno == OsConstants.ECONNRESET || "ECONNRESET" in msg -> "reset"
        errno == OsConstants.ETIMEDOUT || "ETIMEDOUT" in msg -> "timeout"
        e is UnknownHostException -> "dns_falhou"
        e is ConnectException -> "erro"
        else -> "erro"
    }
    return cat to det
}
