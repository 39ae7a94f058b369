package im.qilin.app.data

/** 代理节点。 */
data class ProxyNode(val id: String, val name: String, val type: String, val url: String)
