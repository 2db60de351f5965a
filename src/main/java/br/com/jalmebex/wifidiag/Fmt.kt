/*
 * Formats timestamps, durations, latencies, percentages, counts and status or event codes into
 * report text. Every date function converts epoch milliseconds into the zone it is given, and zona
 * supplies that zone from a stored id. The number helpers render null as a dash and use a
 * Brazilian decimal comma. html escapes the ampersand before the other characters, so the entities
 * it adds are not escaped again, and it turns null into an empty string. qtd picks the singular
 * only for exactly 1, so zero uses the plural.
 */
package br.com.jalmebex.wifidiag

import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

/** Formatação das datas e medidas do relatório. */
object Fmt {
    /**
     * The XXX field prints the offset as "-03:00", and as "Z" when the offset is zero.
     */
    private val iso: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX")
    private val hora: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm:ss")
    private val dataHora: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")
    private val dataHoraCurta: DateTimeFormatter = DateTimeFormatter.ofPattern("dd/MM HH:mm")

    /**
     * A null id falls back to America/Sao_Paulo, and an id that ZoneId.of rejects falls back to
     * the device's default zone.
     */
    fun zona(id: String?): ZoneId = try {
        ZoneId.of(id ?: "America/Sao_Paulo")
    } catch (e: Exception) {
        ZoneId.systemDefault()
    }

    /** ISO-8601 no fuso de referência (ex.: 2026-07-14T10:00:01.000-03:00). */
    fun iso(ms: Long, z: ZoneId): String = iso.format(Instant.ofEpochMilli(ms).atZone(z))

    /** ISO-8601 em UTC ("Z"). */
    fun isoUtc(ms: Long): String = Instant.ofEpochMilli(ms).toString()

    fun hora(ms: Long, z: ZoneId): String = hora.format(Instant.ofEpochMilli(ms).atZone(z))
    fun dataHora(ms: Long, z: ZoneId): String = dataHora.format(Instant.ofEpochMilli(ms).atZone(z))
    fun dataHoraCurta(ms: Long, z: ZoneId): String =
        dataHoraCurta.format(Instant.ofEpochMilli(ms).atZone(z))

    /**
     * The UTC offset id is "Z", so it is rewritten to "+00:00" to keep the same shape as other
     * offsets such as "-03:00".
     */
    fun offset(ms: Long, z: ZoneId): String =
        Instant.ofEpochMilli(ms).atZone(z).offset.id.replace("Z", "+00:00")

    /** Duração legível de um intervalo em milissegundos ("2 h 15 min", "42 min 10 s"). */
    fun duracao(deltaMs: Long): String {
        val total = deltaMs / 1000
        // This is checked on milliseconds because total truncates to 0 here; zero or negative
        // deltas fall through and print as "0 s".
        if (deltaMs in 1..999) return "< 1 s"
        return when {
            total < 60 -> "$total s"
            // For example, 630000 ms gives a total of 630, printed as "10 min 30 s"; 8100000 ms
            // gives 8100, printed as "2 h 15 min" with the seconds dropped above one hour.
            total < 3600 -> "${total / 60} min ${(total % 60).toString().padStart(2, '0')} s"
            else -> "${total / 3600} h ${((total % 3600) / 60).toString().padStart(2, '0')} min"
        }
    }

    /** Latência em ms com uma casa decimal abaixo de 10 ms. */
    fun ms(v: Double?): String {
        if (v == null) return "—"
        // Below 10 ms it keeps one decimal with a comma, so 7.24 gives "7,2 ms"; from 10 up it
        // rounds to whole milliseconds, so 42.6 gives "43 ms".
        return if (v < 10) String.format(Locale("pt", "BR"), "%.1f ms", v)
        else String.format("%.0f ms", v)
    }

    /**
     * The doubled percent sign prints a literal "%", so 1.5 gives "1,5%".
     */
    fun pct(v: Double?): String =
        if (v == null) "—" else String.format(Locale("pt", "BR"), "%.1f%%", v)

    /**
     * casas sets the number of decimal places in the pattern, so num(3.14159, 2) gives "3,14".
     */
    fun num(v: Double?, casas: Int = 1): String =
        if (v == null) "—" else String.format(Locale("pt", "BR"), "%.${casas}f", v)

    /** Resultado técnico padronizado → texto do relatório ("sem rota", "DNS falhou"…). */
    fun resultado(r: String): String = when (r) {
        "sem_rota" -> "sem rota"
        "timeout" -> "timeout"
        "recusada" -> "recusada"
        "reset" -> "reset"
        "dns_falhou" -> "DNS falhou"
        "http_erro" -> "HTTP erro"
        "ok" -> "ok"
        "erro" -> "erro"
        "nao_suportado" -> "não suportado"
        "rede_perdida" -> "rede perdida"
        "nao_executada" -> "não executada"
        else -> r
    }

    /**
     * As in the result-code mapping above, any unlisted code is returned unchanged, so new event
     * types still appear in the report, only untranslated.
     */
    fun tipoEvento(t: String): String = when (t) {
        "sessao_iniciada" -> "Sessão iniciada"
        "sessao_encerrada" -> "Sessão encerrada"
        "encerramento_incompleto" -> "Encerramento incompleto"
        "ocorrencia" -> "Local/ocorrência marcado"
        "ocorrencia_ignorada" -> "Marcação ignorada (intervalo)"
        "local_alterado" -> "Local alterado"
        "lacuna_execucao" -> "Lacuna de execução"
        "relogio_ajustado" -> "Relógio ajustado"
        "carregador" -> "Carregador"
        "economia_energia" -> "Economia de energia"
        "doze" -> "Doze"
        "modo_aviao" -> "Modo avião"
        "tela" -> "Tela"
        "wifi_associado" -> "Wi-Fi associado"
        "wifi_desassociado" -> "Wi-Fi desassociado"
        "wifi_rede_perdida" -> "Rede Wi-Fi perdida"
        "wifi_rede_disponivel" -> "Rede Wi-Fi disponível"
        "wifi_radio" -> "Rádio Wi-Fi"
        "troca_bssid" -> "Troca de BSSID"
        "bssid_indisponivel" -> "BSSID indisponível"
        "rede_padrao_mudou" -> "Rede padrão mudou"
        "wifi_ip_mudou" -> "IP mudou"
        "wifi_capacidades" -> "Capacidades Wi-Fi"
        "dns_endereco_mudou" -> "DNS: endereço mudou"
        "icmp_resposta_tardia" -> "ICMP resposta tardia"
        "icmp_erro_recepcao" -> "ICMP erro recebido"
        else -> t
    }

    /** Singular/plural por inteiro. */
    fun qtd(n: Int, singular: String, plural: String) = "$n ${if (n == 1) singular else plural}"

    /** Escapa texto para uso em HTML. */
    fun html(s: String?): String = (s ?: "")
        .replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
}
