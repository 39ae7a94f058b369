/*
 * Builds outgoing message extensions and reads them back from received Smack `Message` stanzas. On
 * the write side, `extensions` turns `WireExtras` into `StandardExtensionElement`s, while
 * `retract`, `originId` and `receiptRequest` each build a single element. On the read side, the
 * `*Of` and `*Target` functions locate an extension by element name and namespace through `find`,
 * then read attributes through `attr` or `attrsOf`. A received extension may arrive as some other
 * `XmlElement` class rather than `StandardExtensionElement`, so those readers fall back to regex
 * over the element's serialized XML. Readers return "" or null when the extension or its key
 * attribute is absent.
 */
package im.qilin.xmpp

import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.packet.StandardExtensionElement
import org.jivesoftware.smack.packet.XmlElement
import org.jivesoftware.smack.packet.XmlEnvironment
import org.jivesoftware.smackx.message_correct.element.MessageCorrectExtension
import org.jivesoftware.smackx.sid.element.OriginIdElement

/**
 * XEP 消息扩展的编(写)/解(读)：reply / forward / file / notice / link / replace / retract / origin-id / 回执请求。
 */
object MessageRefs {

    // ── 命名空间 ────────────────────────────────────────────
    const val REPLY_NS = "urn:qilin:im:reply"
    const val FORWARD_NS = "urn:qilin:im:forward"
    const val NOTICE_NS = "urn:qilin:im:notice"
    const val FILE_NS = "urn:qilin:file"
    const val LINK_NS = "urn:qilin:link"
    const val CORRECT_NS = "urn:xmpp:message-correct:0"
    const val RETRACT_NS = "urn:xmpp:message-retract:0"
    const val FASTEN_NS = "urn:xmpp:fasten:0" // <apply-to> 包装 retract（XEP-0422）
    const val ORIGIN_NS = "urn:xmpp:sid:0" // <origin-id> / <stanza-id>
    const val RECEIPTS_NS = "urn:xmpp:receipts" // 回执请求 <request/>

    const val DELETED_BODY = "消息已删除"

    /** `<origin-id id>`（XEP-0359）。 */
    fun originId(id: String): XmlElement = OriginIdElement(id)

    /** 回执请求 `<request xmlns=urn:xmpp:receipts/>`。 */
    fun receiptRequest(): XmlElement =
        StandardExtensionElement.builder("request", RECEIPTS_NS).build()

    /** 写端：把 [WireExtras] 中的 file/notice/link/replace/forward/reply 编成扩展元素。 */
    fun extensions(extras: WireExtras): List<XmlElement> = buildList {
        // A null or empty file map emits nothing. Unlike notice and link below, every entry is
        // written, even one whose value is blank.
        extras.file?.takeIf { it.isNotEmpty() }?.let { f ->
            val b = StandardExtensionElement.builder("file", FILE_NS)
            for ((k, v) in f) b.addAttribute(k, v)
            add(b.build())
        }
        extras.notice?.takeIf { it.isNotEmpty() }?.let { n ->
            val b = StandardExtensionElement.builder("notice", NOTICE_NS)
            // Blank values are dropped. A non-empty map whose values are all blank still yields an
            // attribute-less `<notice/>`.
            for ((k, v) in n) if (v.isNotBlank()) b.addAttribute(k, v)
            add(b.build())
        }
        // 链接卡片：空值属性不写。
        extras.link?.takeIf { it.isNotEmpty() }?.let { l ->
            val b = StandardExtensionElement.builder("link", LINK_NS)
            for ((k, v) in l) if (v.isNotBlank()) b.addAttribute(k, v)
            add(b.build())
        }
        if (extras.replaceId.isNotBlank()) {
            // 编辑：直接构建 <replace id>（不带 body），正文由调用方另行设置。
            add(StandardExtensionElement.builder("replace", CORRECT_NS)
                .addAttribute("id", extras.replaceId).build())
        }
        // Forward is written when either `jid` or `name` is non-blank; the other attribute is then
        // written even if empty.
        extras.forward?.takeIf { it.jid.isNotBlank() || it.name.isNotBlank() }?.let { f ->
            add(StandardExtensionElement.builder("forward", FORWARD_NS)
                .addAttribute("jid", f.jid).addAttribute("name", f.name).build())
        }
        // Only the id must be non-blank; `jid` and `name` are written as given, possibly empty.
        extras.reply?.takeIf { it.id.isNotBlank() }?.let { r ->
            // 引用正文最多 200 字符。
            add(StandardExtensionElement.builder("reply", REPLY_NS)
                .addAttribute("id", r.id).addAttribute("jid", r.jid)
                .addAttribute("name", r.name).addAttribute("body", r.body.take(200)).build())
        }
    }

    // ── 撤回 / 编辑 ──────────────────────────────────────────
    /** 撤回指令：XEP-0422 `<apply-to id=target><retract/></apply-to>`。 */
    fun retract(targetId: String): XmlElement =
        StandardExtensionElement.builder("apply-to", FASTEN_NS).addAttribute("id", targetId)
            .addElement(StandardExtensionElement.builder("retract", RETRACT_NS).build()).build()

    /** message 携带的 **retract 目标**：`<apply-to id=target>` 内含 `<retract/>` → 目标 id；否则 ""。 */
    fun retractTarget(message: Message): String {
        // If `apply-to` is not a `StandardExtensionElement`, the `retract` child check is skipped
        // and its id is returned as-is.
        val a = find(message, "apply-to", FASTEN_NS) ?: return ""
        if (a is StandardExtensionElement &&
            a.getFirstElement("retract", RETRACT_NS) == null) return ""
        return a.attr("id") // attr 无则 ""
    }

    /** message 携带的 **replace 目标**：依次取 MessageCorrectExtension、`<replace id>` 属性、原始 XML 中的 `<replace id>`；都没有 → ""。 */
    fun replaceTarget(message: Message): String {
        // Takes the first `MessageCorrectExtension` found by class, trimmed. Missing or blank
        // falls through to the lookups below.
        val direct = message.getExtension(MessageCorrectExtension::class.java)
            ?.idInitialMessage?.trim().orEmpty()
        if (direct.isNotBlank()) return direct
        // The branch result is trimmed, and only a blank result triggers the raw-XML scan.
        return when (val el = find(message, "replace", CORRECT_NS)) {
            is MessageCorrectExtension -> el.idInitialMessage
            null -> ""
            else -> el.attr("id") // smack 未解析成 MessageCorrectExtension 的 <replace id>
        }.trim().ifBlank {
            runCatching { message.toXML(null as XmlEnvironment?).toString() }
                .getOrDefault("").let { xml ->
                    Regex("<replace\\b[^>]*\\bid=[\"']([^\"']+)[\"']").find(xml)?.groupValues?.getOrNull(1).orEmpty()
                }
        }
    }

    /** message 的 id：`<origin-id id>`（XEP-0359）优先，为空则回退 `<stanza-id id>`；都无 → ""。 */
    fun originOf(message: Message): String =
        find(message, "origin-id", ORIGIN_NS)?.attr("id").orEmpty()
            .ifBlank { find(message, "stanza-id", ORIGIN_NS)?.attr("id").orEmpty() }

    // ── 读端：从 Smack Message 解出结构化扩展 ──
    fun replyOf(message: Message): ReplyRef? =
        find(message, "reply", REPLY_NS)?.let {
            // A blank id means no reply. A blank name falls back to the jid before "@": jid "x@y"
            // gives "x". The body is trimmed and capped at 200 characters, matching the writer.
            val id = it.attr("id").trim()
            if (id.isBlank()) null
            else { val jid = it.attr("jid").trim()
                ReplyRef(id, jid, it.attr("name").trim().ifBlank { jid.substringBefore("@") }, it.attr("body").trim().take(200)) }
        }

    fun forwardOf(message: Message): ForwardRef? =
        find(message, "forward", FORWARD_NS)?.let {
            // Null only when both are blank. If the name is blank it comes from the jid's local
            // part; a jid without "@" is used whole.
            val j = it.attr("jid").trim(); val n = it.attr("name").trim()
            if (j.isBlank() && n.isBlank()) null
            else ForwardRef(j, n.ifBlank { j.substringBefore("@") })
        }

    /**
     * The map holds every attribute except `xmlns`. It is null when no file element exists and may
     * be empty.
     */
    fun fileOf(message: Message): Map<String,String>?
        = find(message, "file", FILE_NS)?.attrsOf()

    fun noticeOf(message: Message): Map<String,String>? =
        find(message, "notice", NOTICE_NS)?.attrsOf()

    fun linkOf(message: Message): Map<String,String>? =
        find(message, "link", LINK_NS)?.attrsOf()

    /** 扩展的全部属性（去掉 xmlns）；非 StandardExtensionElement 从 XML 开始标签中解析。 */
    private fun XmlElement.attrsOf(): Map<String,String> =
        (this as? StandardExtensionElement)?.getAttributes()?.filterKeys { it != "xmlns" }
            ?: toXML().toString().substringBefore(">")
                .let { Regex("\\s([\\w:.-]+)=(['\"])(.*?)\\2").findAll(it).associate { m -> m.groupValues[1] to m.groupValues[3] }.filterKeys { k -> k != "xmlns" } }

    // ── 内部：扩展查找 + 属性读取（非 StandardExtensionElement 走 XML 字符串解析）──
    private fun find(message: Message, element: String, namespace: String): org.jivesoftware.smack.packet.XmlElement? =
        message.getExtensions().firstOrNull { it.getElementName() == element && it.getNamespace() == namespace }

    /**
     * For other element classes, the whole serialized element is searched and the first match
     * wins, which may come from a child. The `\b` keeps "id" from matching inside "msgid". A
     * missing attribute gives "".
     */
    private fun org.jivesoftware.smack.packet.XmlElement.attr(name: String): String =
        if (this is StandardExtensionElement) getAttributeValue(name).orEmpty()
        else Regex("""\b$name=(['"])(.*?)\1""").find(toXML().toString())?.groupValues?.get(2).orEmpty()
}
