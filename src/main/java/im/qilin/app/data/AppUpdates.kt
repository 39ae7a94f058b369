/*
 * Checks the server for a newer Android build. check fetches a fixed JSON manifest under the API
 * origin, bypassing the cache and not following redirects, caps the body size, and hands the text
 * to parse. parse validates every field before comparing against the installed version code. A 404
 * or a version not above the installed one gives null; any other problem throws.
 */
package im.qilin.app.data

import im.qilin.app.BuildConfig
import java.util.concurrent.TimeUnit
import okhttp3.CacheControl
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

object AppUpdates {
    private val origin = BuildConfig.API_BASE.trimEnd('/')
    private val manifestUrl = "$origin/downloads/android/latest.json"
    /**
     * 16 KiB, that is 16384 bytes.
     */
    private const val maxManifestBytes = 16L * 1024
    private val client =
        OkHttpClient
            .Builder()
            .followRedirects(false)
            .callTimeout(10, TimeUnit.SECONDS)
            .build()

    fun check(): AppUpdate? {
        val request =
            Request.Builder()
                .url(manifestUrl)
                .cacheControl(CacheControl.FORCE_NETWORK)
                .header("Accept", "application/json")
                .build()
        // use closes the response on every path, including the early returns.
        client.newCall(request).execute().use { response ->
            if (response.code == 404) return null
            check(response.isSuccessful) { "Check failed." }
            val source = checkNotNull(response.body).source()
            // request(n) is true once n bytes are buffered, so asking for one byte past the cap
            // rejects any body over 16384 bytes while exactly 16384 passes.
            check(!source.request(maxManifestBytes + 1)) { "Check failed." }
            return parse(source.readUtf8(), BuildConfig.VERSION_CODE)
        }
    }

    internal fun parse(body: String, installedVersion: Int): AppUpdate? {
        val json = JSONObject(body)
        // get, not getInt, so a quoted "7" or 7.5 is not coerced and fails the Int check below.
        val code = json.get("versionCode")
        require(code is Int && code > 0)
        val name = json.getString("versionName").trim()
        require(name.isNotEmpty() && name.length <= 64)
        val downloadUrl = json.getString("downloadUrl")
        // The URL must match exactly, e.g. versionCode 42 requires
        // "<origin>/downloads/android/app-42.apk"; any mismatch throws IllegalArgumentException.
        require(downloadUrl == "$origin/downloads/android/app-$code.apk")
        // All checks above run first, so a malformed manifest throws even when it offers no newer
        // version.
        if (code <= installedVersion) return null
        // A missing notes field becomes an empty string, then is trimmed and cut to 2000
        // characters.
        val notes = json.optString("notes").trim().take(2000)
        return AppUpdate(code, name, downloadUrl, notes)
    }
}
