/*
 * Checks and converts chat room data exchanged with the server. It validates room JIDs and site
 * links and turns links into API route paths. It also reads a 1-based account index, applies a
 * 30-day history cutoff, parses server JSON into ChatroomDto, and builds the create/edit body. The
 * object keeps no state: routePath relies on isSiteUrl, parse on isRoomJid, and routePath and
 * input share the handle pattern.
 */
package im.qilin.app.data

import java.net.URI
import java.net.URLEncoder
import java.time.Instant
import org.json.JSONObject

object ChatroomWire {
  private val roomId = Regex("")
  private val handle = Regex("")

  /**
   * Drops any resource after '/', then checks the local part and requires a domain starting with
   * "chatrooms." in any case; a JID without '@' yields an empty domain and fails.
   */
  fun isRoomJid(jid: String): Boolean {
    val bare = jid.substringBefore('/')
    return roomId.matches(bare.substringBefore('@')) && bare.substringAfter('@', "")
      .startsWith("chatrooms.", true)
  }

  /**
   * A URL that won't parse, has no host or isn't http(s) is rejected; an unparsable or hostless
   * apiBase gives null, which a non-null host never equals.
   */
  fun isSiteUrl(url: String, apiBase: String = ""): Boolean {
    val uri = runCatching { URI(url) }.getOrNull() ?: return false
    val host = uri.host?.lowercase() ?: return false
    val api = runCatching { URI(apiBase).host }.getOrNull()
    return uri.scheme in setOf("http", "https") &&
      (host == "messenger.example" || host.endsWith(".messenger.example") || host == api)
  }

  fun routePath(url: String, apiBase: String = ""): String? {
    if (!isSiteUrl(url, apiBase)) return null
    val uri = URI(url)
    // A chatroom= parameter takes precedence: if present but invalid the result is null and the
    // path is never tried.
    val room = uri.rawQuery.orEmpty().split(*charArrayOf())
      .firstNotNullOfOrNull { it.takeIf { p -> p.startsWith("chatroom=") }?.substringAfter('=') }
    if (room != null) return room.takeIf { roomId.matches(it) }?.let { "/v1/chatrooms/$it" }
    val path = uri.path.orEmpty().trimEnd(*charArrayOf())
    val ref = when {
      // For example "/123" gives ref "123".
      path.matches(Regex("""/[0-9]+""")) -> path.removePrefix("/")
      path.startsWith("") -> path.removePrefix("").takeIf { handle.matches(it) }
      else -> null
    } ?: return null
    return "/v1/route?ref=" + URLEncoder.encode(ref, "UTF-8")
  }

  /**
   * Converts the 1-based account parameter to 0-based, so "account=2" gives 1; zero, negatives,
   * non-numbers or a bad URL give null.
   */
  fun accountIndex(url: String): Int? = runCatching {
    URI(url).rawQuery.orEmpty().split(*charArrayOf())
      .firstOrNull { it.startsWith("account=") }?.substringAfter('=')?.toIntOrNull()
      ?.takeIf { it > 0 }?.minus(1)
  }.getOrNull()

  /**
   * 30 days, 2,592,000 seconds.
   */
  private const val HISTORY_SECONDS = 30L * 24 * 60 * 60
  fun oldestHistory(now: Instant = Instant.now()): Instant = now.minusSeconds(HISTORY_SECONDS)

  /**
   * A stamp exactly at the cutoff counts as recent; an unparsable one is not.
   */
  fun isRecentHistory(stamp: String): Boolean = runCatching {
    !Instant.parse(stamp).isBefore(oldestHistory())
  }.getOrDefault(false)

  fun canPost(role: String?): Boolean = role == "participant" || role == "moderator"

  /**
   * Rejects unless kind is "chatroom", jid is a bare room JID whose local part equals id, and
   * numId is positive; a missing numId reads as 0 and fails.
   */
  fun parse(json: JSONObject): ChatroomDto? {
    val id = json.optString("")
    val jid = json.optString("")
    val numId = json.optString("numId")
    if (json.optString("kind") != "chatroom" || !isRoomJid(jid) || jid.substringBefore('@') != id ||
      jid.contains('/') || (numId.toLongOrNull() ?: 0) <= 0
    ) return null
    return ChatroomDto(
      id,
      jid,
      numId,
      json.optString("publicId"),
      json.optString("ownerId"),
      json.optString("title"),
      json.optString("avatar"),
      json.optString("topic"),
      json.optString("about"),
      json.optInt("onlineCount", -1).takeIf { it >= 0 },
      json.optBoolean("canManage"),
      if (json.isNull("myMuteUntil")) "" else json.optString("myMuteUntil"),
      if (json.isNull("historyClearedAt")) "" else json.optString("historyClearedAt"),
    )
  }

  /**
   * Limits count code points, not chars, after trimming; an empty publicId is allowed, and any
   * failed check returns null.
   */
  fun input(title: String, publicId: String, topic: String, about: String): JSONObject? {
    val t = title.trim(); val h = publicId.trim(); val p = topic.trim(); val a = about.trim()
    if (t.isEmpty() || t.codePointCount(0, t.length) > 80 || p.codePointCount(
        0,
        p.length
      ) > 200 || a.codePointCount(0, a.length) > 500 ||
      (h.isNotEmpty() && !handle.matches(h))
    ) return null
    return JSONObject().put("title", t).put("publicId", h).put("topic", p).put("about", a)
  }
}
