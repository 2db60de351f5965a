/*
 * Pairs a BSSID with a display name, an optional location and a note.
 */
package br.com.jalmebex.wifidiag

data class ApNome(val bssid: String, val nome: String, val local: String?, val obs: String?)
