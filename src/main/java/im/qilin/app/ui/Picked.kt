package im.qilin.app.ui

/** 一条已选资源。 */
private data class Picked(val id: String, val name: String, val type: String, val url: String)
