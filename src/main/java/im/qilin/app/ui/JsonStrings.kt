package im.qilin.app.ui

import org.json.JSONArray

/** The array's entries as strings; a missing (null) array gives an empty list. */
internal fun JSONArray?.toStrings(): List<String> {
    if (this == null) return emptyList()
    return List(length()) { i -> optString(i) }
}
