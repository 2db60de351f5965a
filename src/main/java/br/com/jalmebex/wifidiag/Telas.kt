/*
 * Holds a main-thread Handler and a helper that runs a block on a new thread.
 */
package br.com.jalmebex.wifidiag

import android.os.Handler
import android.os.Looper

internal val principal = Handler(Looper.getMainLooper())

internal fun emSegundoPlano(bloco: () -> Unit) { Thread { bloco() }.start() }
