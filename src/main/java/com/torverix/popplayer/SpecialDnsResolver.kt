/*
 * Resolves hostnames for OkHttp by asking fixed DNS servers directly through dnsjava instead of
 * the system resolver. lookup returns IP literals unchanged, turns other names into lowercase
 * ASCII, then asks for A and then AAAA records, trying each server in SERVERS in turn. For each
 * record type, the first server that returns any address is the last one asked. Answers from both
 * record types are merged without duplicates, and an empty result raises UnknownHostException.
 */
package com.torverix.popplayer

import java.net.IDN
import java.net.InetAddress
import java.net.UnknownHostException
import java.time.Duration
import java.util.Locale

import okhttp3.Dns

import org.xbill.DNS.AAAARecord
import org.xbill.DNS.ARecord
import org.xbill.DNS.Cache
import org.xbill.DNS.Lookup
import org.xbill.DNS.SimpleResolver
import org.xbill.DNS.Type

/**
 * query takes (hostname, server IP, record type). Passing a different function lets lookups run
 * without the network.
 */
class SpecialDnsResolver(
    private val query: (String, String, Int) -> List<InetAddress> = ::queryDnsJava,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        val trimmed = hostname.trim().trimEnd('.')
        ipLiteralAddress(trimmed)?.let { return listOf(it) }
        val host = normalizeHostname(trimmed)
        // Insertion order puts IPv4 answers before IPv6 ones. Keying by raw bytes drops repeated
        // addresses.
        val answers = linkedMapOf<String, InetAddress>()
        for (recordType in listOf(Type.A, Type.AAAA)) {
            // The first server that answers for a record type wins.
            for (server in SERVERS) {
                val found = try {
                    query(host, server, recordType)
                } catch (e: Exception) {
                    // A server that throws counts as having no answer, so the loop moves to the
                    // next server.
                    emptyList()
                }
                for (address in found) answers.putIfAbsent(addressKey(address), address)
                if (found.isNotEmpty()) break
            }
        }
        // Reached only when no server returned an address for either record type.
        if (answers.isEmpty()) throw UnknownHostException("No DNS answer for $host")
        return answers.values.toList()
    }

    private fun normalizeHostname(value: String): String {
        val trimmed = value.trim().trimEnd('.')
        if (trimmed.isEmpty()) throw UnknownHostException("Empty hostname")
        try {
            // STD3 rules reject characters other than letters, digits and hyphens by throwing
            // IllegalArgumentException, which is rethrown below as UnknownHostException.
            val ascii = IDN.toASCII(trimmed, IDN.USE_STD3_ASCII_RULES).lowercase(Locale.ROOT)
            // A name is limited to 253 characters and each label to 63, and an empty label such as
            // in "a..b" is rejected.
            if (ascii.length > 253 || ascii.split('.').any { it.isEmpty() || it.length > 63 }) {
                throw UnknownHostException("Invalid hostname")
            }
            return ascii
        } catch (error: IllegalArgumentException) {
            throw UnknownHostException("Invalid hostname").apply { initCause(error) }
        }
    }

    private fun ipLiteralAddress(host: String): InetAddress? {
        // Any colon marks the host as an IPv6 literal, and a failed parse is rethrown as
        // UnknownHostException.
        if (':' in host) {
            return try {
                InetAddress.getByName(host)
            } catch (error: Exception) {
                throw UnknownHostException("Invalid IP literal").apply { initCause(error) }
            }
        }
        if (!host.matches(Regex("""\d{1,3}(\.\d{1,3}){3}"""))) return null
        val parts = host.split('.').map { it.toInt() }
        if (parts.any { it !in 0..255 }) throw UnknownHostException("Invalid IPv4 literal")
        // toByte wraps 200 to -56, but the bit pattern, and so the address, stays the same.
        return InetAddress.getByAddress(parts.map { it.toByte() }.toByteArray())
    }

    private fun addressKey(address: InetAddress): String =
        address.address.joinToString("") { "%02x".format(it.toInt() and 0xff) }

    companion object {
        /**
         * The resolvers that DnsFallbackDialogs' help names, in that order. The system property
         * `popplayer.dns.servers` (comma-separated, read once) replaces them, e.g. with 127.0.0.1
         * for runs and tests, so that no DNS query leaves the machine.
         */
        val SERVERS = System.getProperty("popplayer.dns.servers")?.split(',')?.map { it.trim() }
            ?: listOf("203.0.113.10", "203.0.113.11")

        private fun queryDnsJava(hostname: String, serverIp: String, recordType: Int): List<InetAddress> {
            // The timeout applies to each server and record type separately.
            val resolver = SimpleResolver(InetAddress.getByName(serverIp)).apply {
                setTimeout(Duration.ofSeconds(2))
            }
            // The trailing dot makes the name absolute, so no search domains are appended.
            val lookup = Lookup("$hostname.", recordType).apply {
                setResolver(resolver)
                // A fresh cache means no answer is reused from an earlier call.
                setCache(Cache())
            }
            val records = lookup.run().orEmpty()
            // Any unsuccessful result returns an empty list, so lookup goes on to the next server.
            if (lookup.result != Lookup.SUCCESSFUL) return emptyList()
            // Records that are not A or AAAA are dropped.
            return records.mapNotNull { record ->
                when (record) {
                    is ARecord -> record.address
                    is AAAARecord -> record.address
                    else -> null
                }
            }
        }
    }
}
