package br.com.jalmebex.wifidiag

import android.net.Network
import java.net.Inet4Address
import java.net.InetAddress
import java.net.URL
import java.net.UnknownHostException

/** Validação e resolução de destino (IP ou hostname), com o motivo de falha claro. */
object Destino {

    private val ipv4 = Regex("""^((25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)\.){3}(25[0-5]|2[0-4]\d|1\d\d|[1-9]?\d)$""")
    /**
     * Lookahead caps the whole name at 253 characters; each label is 1 to 63 alphanumerics or
     * hyphens, never starting or ending with a hyphen.
     */
    private val host = Regex("""^(?=.{1,253}$)([a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)(\.[a-zA-Z0-9]([a-zA-Z0-9-]{0,61}[a-zA-Z0-9])?)*$""")

    /**
     * Any string with a colon made only of hex digits, colons and dots counts as an IPv6 literal.
     */
    fun ehIpLiteral(s: String): Boolean =
        ipv4.matches(s) || (s.contains(':') && s.matches(Regex("""^[0-9a-fA-F:.]+$""")))

    /** Valida um destino (gateway/ponto alvo): aceita IPv4 ou hostname; rejeita lixo. */
    fun validar(s: String): String? = when {
        s.isBlank() -> "Informe o IP ou hostname de destino."
        ehIpLiteral(s) -> null
        // Hostname só de dígitos e pontos seria um IPv4 inválido.
        host.matches(s) && s.any { !it.isDigit() && it != '.' } -> null
        else -> "Destino inválido. Use um IPv4 (ex.: 192.168.0.10) ou um nome de host."
    }

    /** Porta TCP: vazio ok; senão 1..65535. */
    fun validarPorta(s: String): String? = when {
        s.isBlank() -> null
        s.toIntOrNull()?.let { it in 1..65535 } == true -> null
        // Numbers too large for Int also fail toIntOrNull and get the not-a-number message.
        s.toIntOrNull() != null -> "Porta deve estar entre 1 e 65535."
        else -> "Porta deve ser um número."
    }

    /** URL HTTP(S): vazio ok; senão precisa ser http(s) válido. */
    fun validarUrl(s: String): String? {
        if (s.isBlank()) return null
        return try {
            val u = URL(s)
            when {
                u.protocol != "http" && u.protocol != "https" -> "A URL deve começar com http:// ou https://"
                // Rejects URLs carrying user:password@ credentials.
                u.userInfo != null -> "Não coloque usuário/senha na URL."
                else -> null
            }
        } catch (e: Exception) {
            "URL inválida."
        }
    }

    /**
     * Resolve o destino para um endereço. IP literal resolve sem DNS. Nome de host é
     * resolvido pela rede Wi-Fi informada, preferindo IPv4; em falha devolve o motivo.
     */
    @Throws(UnknownHostException::class)
    fun resolver(destino: String, rede: Network?): Pair<InetAddress?, String?> {
        if (ehIpLiteral(destino)) {
            // A literal is parsed without DNS, so it resolves even with no Wi-Fi network.
            return InetAddress.getByName(destino) to null
        }
        if (rede == null) return null to "sem rede Wi-Fi para resolver o nome"
        return try {
            val todos = rede.getAllByName(destino)
            val v4 = todos.firstOrNull { it is Inet4Address }
            (v4 ?: todos.first()) to null
        } catch (e: Exception) {
            null to classificarErro(e).second
        }
    }
}
