package im.qilin.app.data

import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.util.concurrent.TimeUnit

/** Thin REST client. JSON in/out. */
class ApiClient(
  private val baseUrl: String,
  private val client: OkHttpClient = defaultClient(),
) {
  private val jsonMedia = "application/json; charset=utf-8".toMediaType()

  fun request(method: String, path: String, body: String? = null, token: String? = null): ApiResponse {
    val url = join(baseUrl, path)
    val builder = Request.Builder().url(url)
    if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
    when (method.uppercase()) {
      "GET" -> builder.method("GET", null)
      // DELETE carries a JSON body only when one is given.
      "DELETE" ->
        if (body == null) {
          builder.method("DELETE", null)
        } else {
          builder.method("DELETE", body.toRequestBody(jsonMedia))
          builder.header("Content-Type", "application/json")
        }
      else -> {
        builder.method(method.uppercase(), (body ?: "{}").toRequestBody(jsonMedia))
        builder.header("Content-Type", "application/json")
      }
    }
    client.newCall(builder.build()).execute().use { resp ->
      return ApiResponse(resp.code, resp.body?.string() ?: "")
    }
  }

  /** PUT bytes to a path relative to the base URL, or to an absolute http(s) URL. */
  fun putBytes(path: String, bytes: ByteArray, mime: String, token: String? = null): Int {
    val url = if (path.startsWith("http")) path else join(baseUrl, path)
    return putUrl(url, bytes, mime, token)
  }

  /**
   * PUT bytes to an absolute URL. When a token is given, the target must share the configured
   * base URL's scheme/host/port, so the bearer token never goes to a foreign host.
   */
  fun putUrl(url: String, bytes: ByteArray, mime: String, token: String? = null): Int {
    if (token != null) {
      val u = url.toHttpUrl()
      val b = baseUrl.toHttpUrl()
      require(u.scheme == b.scheme && u.host == b.host && u.port == b.port)
    }
    val builder = Request.Builder().url(url).put(bytes.toRequestBody(mime.toMediaType())).header("Content-Type", mime)
    if (!token.isNullOrBlank()) builder.header("Authorization", "Bearer $token")
    return client.newCall(builder.build()).execute().use { it.code }
  }

  companion object {
    fun defaultClient() = OkHttpClient.Builder()
      .connectTimeout(20, TimeUnit.SECONDS)
      .readTimeout(30, TimeUnit.SECONDS)
      .writeTimeout(30, TimeUnit.SECONDS)
      .build()

    fun normalizeBase(raw: String): String = raw.trim().trimEnd('/')

    fun join(base: String, path: String): String {
      val b = normalizeBase(base)
      val p = if (path.startsWith("/")) path else "/$path"
      return b + p
    }
  }
}
