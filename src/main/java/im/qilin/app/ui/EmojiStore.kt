/*
 * Loads the emoji catalog from a bundled JSON asset, keeping only emoji the device font has glyphs
 * for, and caches the parsed list so later calls skip parsing. Usage counts, the last emoji and
 * the skin tone are kept in a private SharedPreferences file, and bump reads, updates and rewrites
 * the counts.
 */
package im.qilin.app.ui

import android.content.Context
import android.content.SharedPreferences
import android.text.TextPaint
import im.qilin.app.data.EmojiCatalog
import java.io.BufferedReader
import java.io.InputStreamReader
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** Эмодзи-датасет клиента: assets/emoji/emoji-mart-15.json + фильтр по глифам шрифта устройства. */
internal object EmojiStore {

    @Volatile private var cached: List<EmojiCatalog.Category>? = null

    /** Каталог = assets + фильтр по шрифту устройства. Кэшируется; чтение
     * JSON идёт на [Dispatchers.Default]. */
    suspend fun load(context: Context): List<EmojiCatalog.Category> {
        // A cached list returns at once, without switching dispatcher.
        cached?.let { return it }
        return withContext(Dispatchers.Default) {
            val raw = context.assets.open("emoji/emoji-mart-15.json")
                .bufferedReader().use { it.readText() }
            val fp = TextPaint()
            EmojiCatalog.parse(raw, fp::hasGlyph).also { cached = it }
        }
    }

    // --- "Часто используемые" + тон кожи ---

    private fun prefs(context: Context): android.content.SharedPreferences =
        context.getSharedPreferences("emoji-mart", Context.MODE_PRIVATE)

    fun frequent(context: Context): EmojiCatalog.Frequent {
        val f = prefs(context)
        // With no stored counts, the map is null but the saved last value is kept.
        val raw = f.getString("frequently", null) ?: return EmojiCatalog.Frequent(
            null,
            f.getString("last", "") ?: "",
        )
        // Unparsable JSON falls back to a default Frequent, so the saved last value is dropped
        // too.
        val obj = runCatching { JSONObject(raw) }.getOrNull() ?: return EmojiCatalog.Frequent()
        // optInt turns non-numeric values into 0.
        val map = obj.keys().asSequence().associateWith { obj.optInt(it) }
        return EmojiCatalog.Frequent(map, f.getString("last", "") ?: "")
    }

    fun saveFrequent(context: Context, f: EmojiCatalog.Frequent) {
        prefs(context).edit()
            .putString("frequently", org.json.JSONObject(f.snapshot as Map<*, *>).toString())
            .putString("last", f.last)
            .apply()
    }

    /** Count one use of emoji [id] in the frequent list. */
    fun bump(context: Context, id: String) {
        saveFrequent(context, frequent(context).add(id))
    }

    /**
     * Stored values are clamped on read, so 9 reads as 6 and 0 reads as 1.
     */
    fun skin(context: Context): Int = prefs(context).getInt("skin", 1).coerceIn(1, 6)

    fun saveSkin(context: Context, skin: Int) {
        prefs(context).edit().putInt("skin", skin).apply()
    }
}
