package com.torverix.popplayer

import java.net.URI
import java.util.LinkedHashMap
import java.util.Locale

/**
 * Parser M3U:
 *  - Atributos `key="value"` con espacios y comas dentro de comillas.
 *  - Mantiene el orden de aparición.
 *  - Agrupa por categoría (`group-title`) conservando el orden.
 *  - Un logo vacío se trata como null.
 *  - Si no hay `group-title`, se usa el grupo de la última línea de grupo; si tampoco, "Sin categoría".
 */
object M3uParser {

    data class ExtInf(val title: String, val attrs: Map<String, String>)

    private const val DEFAULT_GROUP = "Sin categoría"
    private const val UNNAMED = "Canal sin nombre"

    /**
     * @param sourceUri URI absoluta del playlist, usada para resolver rutas
     * relativas en líneas de stream (p.ej. "hls/channel.m3u8"). Null o sin
     * esquema http/https → rutas relativas se dejan tal cual.
     */
    fun parse(text: String, sourceUri: String? = null): Parsed {
        val groups = LinkedHashMap<String, MutableList<Channel>>()
        var pendingName: String? = null
        var pendingLogo: String? = null
        var pendingGroup: String = DEFAULT_GROUP
        var extGrp: String? = null
        var header: Map<String, String> = emptyMap()
        var pendingAttrs: Map<String, String> = emptyMap()

        fun flush(url: String) {
            val title = pendingName ?: return
            val resolvedUrl = resolveEntryUri(url, sourceUri)
            // id y streamUrl son la URL ya resuelta.
            val channel = Channel(
                streamUrl = resolvedUrl,
                name = title,
                logo = pendingLogo,
                id = resolvedUrl,
                categoryId = pendingGroup,
                epgId = pendingAttrs["tvg-id"]?.trim()?.takeIf { it.isNotEmpty() },
                archiveDays = catchupAttr(pendingAttrs, header, "catchup-days")?.toIntOrNull()
                    ?: catchupAttr(pendingAttrs, header, "timeshift")?.toIntOrNull() ?: 0,
                catchup = catchupAttr(pendingAttrs, header, "catchup"),
                catchupSource = catchupAttr(pendingAttrs, header, "catchup-source"),
            )
            groups.getOrPut(pendingGroup) { mutableListOf() }.add(channel)
        }

        fun reset() {
            pendingName = null
            pendingLogo = null
            pendingAttrs = emptyMap()
            pendingGroup = extGrp ?: DEFAULT_GROUP
        }

        for (rawLine in text.lineSequence()) {
            val line = rawLine.trim().trimStart(*charArrayOf())
            if (line.isEmpty()) continue
            when {
                line.startsWith("#EXTM3U", ignoreCase = true) -> header = parseAttributes(line)
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    val info = parseExtinf(line)
                    pendingAttrs = info.attrs
                    pendingName = info.title.ifEmpty { UNNAMED }
                    pendingLogo = info.attrs["tvg-logo"]?.trim()?.takeIf { it.isNotEmpty() }
                    pendingGroup = info.attrs["group-title"]?.trim()?.takeIf { it.isNotEmpty() }
                        ?: extGrp ?: DEFAULT_GROUP
                }
                line.startsWith("#EXTGRP", ignoreCase = true) -> {
                    extGrp = line.substringAfter(':', "").trim().takeIf { it.isNotEmpty() }
                    if (pendingName != null) {
                        pendingGroup = extGrp ?: DEFAULT_GROUP
                    }
                }
                line.startsWith("#") -> {
                    // Otros metadatos (#EXTVLCOPT, #KODIPROP, ...) se ignoran.
                }
                else -> {
                    flush(line)
                    reset()
                }
            }
        }

        val categories = groups.keys.map { Category(it, it) }
        val all = groups.values.flatten()
        return Parsed(categories, groups, all, epgUrls(header))
    }

    /** The guide URLs of the `#EXTM3U` header: `url-tvg` and `x-tvg-url`, each possibly a comma list. */
    private fun epgUrls(header: Map<String, String>): List<String> =
        listOfNotNull(header["url-tvg"], header["x-tvg-url"]).flatMap { it.split(',') }
            .map { it.trim() }.filter { it.isNotEmpty() }.distinct()

    /** A catch-up attribute of the entry, or else of the `#EXTM3U` header (defaults for every entry). */
    private fun catchupAttr(attrs: Map<String, String>, header: Map<String, String>, key: String): String? =
        (attrs[key] ?: header[key])?.trim()?.takeIf { it.isNotEmpty() }

    /** Parsea una línea `#EXTINF:...` en (título, atributos). */
    internal fun parseExtinf(line: String): ExtInf {
        val colon = line.indexOf(':')
        val body = if (colon >= 0) line.substring(colon + 1) else line.substringAfter("#EXTINF", "")

        // Encuentra el separador 'coma de salida' (no la que está dentro de comillas).
        val commaIdx = findTitleSeparator(body)
        val attrsPart = if (commaIdx >= 0) body.substring(0, commaIdx) else body
        val titlePart = if (commaIdx >= 0) body.substring(commaIdx + 1).trim() else ""

        // La duración (primer token) se ignora al leer los atributos
        val attrs = parseAttributes(attrsPart)
        val title = titlePart.ifEmpty {
            attrs["tvg-name"]?.trim().orEmpty()
        }
        return ExtInf(title, attrs)
    }

    private fun findTitleSeparator(body: String): Int {
        var inQuotes: Char? = null
        var escaped = false
        for (i in body.indices) {
            val c = body[i]
            if (escaped) { escaped = false; continue }
            if (inQuotes != null) {
                if (c == '\\') escaped = true
                else if (c == inQuotes) inQuotes = null
                continue
            }
            when (c) {
                '"', '\'' -> inQuotes = c
                ',' -> return i
            }
        }
        return -1
    }

    private fun parseAttributes(header: String): Map<String, String> {
        val attrs = LinkedHashMap<String, String>()
        var i = 0
        val n = header.length
        // Salta todo hasta el primer espacio (la duración)
        while (i < n && !header[i].isWhitespace()) i++

        while (i < n) {
            // Salta espacios y comas
            while (i < n && (header[i].isWhitespace() || header[i] == ',')) i++
            if (i >= n) break

            // Lee la clave
            val keyStart = i
            while (i < n && isAttrKeyChar(header[i])) i++
            if (i == keyStart) { i++; continue } // carácter inesperado, avanza

            val key = header.substring(keyStart, i).lowercase(Locale.ROOT)

            // Salta espacios antes de '='
            while (i < n && header[i].isWhitespace()) i++
            if (i >= n || header[i] != '=') continue
            i++ // consume '='

            // Salta espacios después de '='
            while (i < n && header[i].isWhitespace()) i++

            // Lee el valor
            val value: String
            if (i < n && (header[i] == '"' || header[i] == '\'')) {
                val quote = header[i]
                i++
                val sb = StringBuilder()
                while (i < n) {
                    val c = header[i]
                    if (c == '\\' && i + 1 < n) {
                        sb.append(header[i + 1]); i += 2
                    } else if (c == quote) {
                        i++; break
                    } else {
                        sb.append(c); i++
                    }
                }
                value = sb.toString()
            } else {
                val valStart = i
                while (i < n && !header[i].isWhitespace() && header[i] != ',') i++
                value = header.substring(valStart, i)
            }
            attrs[key] = value
        }
        return attrs
    }

    private fun isAttrKeyChar(c: Char): Boolean =
        c.isLetterOrDigit() || c == '-' || c == '_' || c == '.'

    /**
     * Resuelve una línea-stream (posiblemente relativa) contra la URI del
     * playlist. Solo se resuelve contra bases http/https. Nunca lanza: ante
     * entrada inválida, absoluta o base de otro esquema, devuelve la entrada
     * trim'ada sin tocar.
     */
    internal fun resolveEntryUri(entry: String, sourceUri: String?): String {
        val trimmed = entry.trim()
        if (trimmed.isEmpty() || sourceUri.isNullOrBlank()) return trimmed
        if (hasScheme(trimmed)) return trimmed
        return runCatching {
            val base = URI(sourceUri)
            // Cualquier excepción cae al `getOrDefault` terminal devolviendo la entrada trim'ada.
            if (base.scheme?.lowercase(Locale.ROOT) in setOf("http", "https")) base.resolve(trimmed).toString() else trimmed
        }.getOrDefault(trimmed)
    }

    private fun hasScheme(uri: String): Boolean =
        runCatching { URI(uri).isAbsolute }.getOrDefault(false)

    data class Parsed(
        val categories: List<Category>,
        val byCategory: Map<String, List<Channel>>,
        val all: List<Channel>,
        val epgUrls: List<String> = emptyList(),
    )

    /**
     * True when the parsed output contains at least one entry whose stream
     * URL is not absolute (has no scheme).
     */
    fun hasUnresolvedLocalReferences(parsed: Parsed): Boolean =
        parsed.all.any { !hasScheme(it.streamUrl) }
}
