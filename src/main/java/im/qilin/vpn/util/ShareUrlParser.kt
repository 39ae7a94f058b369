/*
 * Takes the scheme from the link, then reads the host, port and name in one of two ways. A vmess
 * link without '@' is base64 JSON. Every other link goes through java.net.URI, and an old base64
 * ss link is first rewritten into URI form. Any exception while parsing becomes null through
 * runCatching. A link with no scheme, no host or no positive port also gives null.
 */
package im.qilin.vpn.util

import im.qilin.vpn.dto.ServerConfig
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder

/**
 * Reads a node share URL (vmess://, vless://, trojan://, ss://, socks://, http://) into a
 * ServerConfig. Returns null when the link cannot be read.
 */
object ShareUrlParser {
    fun parse(url: String): ServerConfig? {
        val link = url.trim()
        // With no "://" the fallback is empty, so a bare "example.org" has no scheme and parse
        // returns null.
        val scheme = link.substringBefore("://", "").lowercase()
        if (scheme.isEmpty()) return null
        return runCatching {
            // In the JSON form the fields ps, add and port give remarks, host and port. The port
            // may be a number or a string, so it is read as text and then converted.
            if (scheme == "vmess" && !link.contains('@')) {
                val json = JSONObject(decodeBase64(link.substringAfter("://").substringBefore('#')))
                ServerConfig(
                    protocol = scheme,
                    remarks = json.optString("ps"),
                    host = json.getString("add"),
                    port = json.get("port").toString().toInt(),
                    url = link,
                )
            } else {
                // URI throws on a literal space, so spaces are escaped before parsing.
                var uri = URI(link.replace(" ", "%20"))
                if (scheme == "ss" && !link.substringBefore('#').contains('@')) {
                    // Older form: ss://base64(method:password@host:port)#name
                    val body = decodeBase64(link.substringAfter("://").substringBefore('#'))
                    // The decoded body takes the place of the link, and the original fragment is
                    // kept so the name survives.
                    uri = URI("ss://$body" + (uri.rawFragment?.let { "#$it" } ?: ""))
                }
                // Brackets are removed from an IPv6 host, so "[::1]" becomes "::1". A link without
                // a host returns null from parse.
                val host = uri.host?.removePrefix("[")?.removeSuffix("]") ?: return null
                // URI.port is -1 when the link gives no port, so a port is required.
                if (uri.port <= 0) return null
                ServerConfig(
                    protocol = scheme,
                    remarks = uri.rawFragment?.let { URLDecoder.decode(it, "UTF-8") }.orEmpty(),
                    host = host,
                    port = uri.port,
                    url = link,
                )
            }
        }.getOrNull()
    }

    private fun decodeBase64(text: String): String {
        // '-' and '_' are mapped to '+' and '/', so URL-safe base64 decodes too.
        val clean = text.trim().replace('-', '+').replace('_', '/')
        // Pads the length to a multiple of four: 10 characters get two '=', while 12 get none.
        val padded = clean + "=".repeat((4 - clean.length % 4) % 4)
        return String(java.util.Base64.getMimeDecoder().decode(padded), Charsets.UTF_8)
    }
}
