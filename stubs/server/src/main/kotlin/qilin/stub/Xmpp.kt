// Small working replacement of Qilin's REST server for local runs and tests: XMPP side effects through Prosody.
package qilin.stub

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.ReconnectionManager
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.muc.MUCRole
import org.jivesoftware.smackx.muc.MultiUserChat
import org.jivesoftware.smackx.muc.packet.MUCUser
import org.jivesoftware.smackx.muc.MultiUserChatManager
import org.jxmpp.jid.impl.JidCreate
import org.jxmpp.jid.parts.Resourcepart
import java.util.concurrent.TimeUnit

/**
 * Accounts are provisioned with `prosodyctl shell user …` (admin socket of the running Prosody, so a password
 * change also closes that account's sessions); rooms, affiliations, roles and `qilin-*` headlines go through
 * Smack as `guard@im.localhost`, a server admin and so owner of every MUC room.
 */
object Xmpp {
    var enabled = false
    var prosodyCfg = ""
    private var conn: XMPPTCPConnection? = null
    private val nick = Resourcepart.from("guard")

    private fun shell(vararg args: String): String {
        val p = ProcessBuilder(listOf("prosodyctl", "--config", prosodyCfg, "shell") + args).redirectErrorStream(true).start()
        val out = p.inputStream.bufferedReader().readText()
        if (!p.waitFor(20, TimeUnit.SECONDS)) p.destroy()
        return out.trim()
    }

    /** Creates the account or, when it exists, sets its password. */
    fun setAccount(local: String, password: String) {
        if (!enabled) return
        val jid = "$local@$DOMAIN"
        val out = shell("user", "create", jid, password)
        if (!out.startsWith("OK")) {
            val again = shell("user", "password", jid, password)
            if (!again.startsWith("OK")) fail(500, "xmpp", "prosody: $out / $again")
        }
    }

    fun deleteAccount(local: String) { if (enabled) shell("user", "delete", "$local@$DOMAIN") }

    fun start() {
        val pw = Crypto.token(16)
        setAccount("guard", pw)
        val cfg = XMPPTCPConnectionConfiguration.builder()
            .setXmppDomain(DOMAIN).setHost("127.0.0.1").setPort(5222)
            .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
            .setUsernameAndPassword("guard", pw).setResource("rest").build()
        conn = XMPPTCPConnection(cfg).apply { setReplyTimeout(8000); connect(); login() }
        ReconnectionManager.getInstanceFor(conn).enableAutomaticReconnection()
        MultiUserChatManager.getInstanceFor(conn).setAutoJoinOnReconnect(true)
    }

    private fun safe(what: String, block: (XMPPTCPConnection) -> Unit) {
        val c = conn ?: return
        try {
            if (!c.isAuthenticated) { c.connect(); c.login() }
            block(c)
        } catch (e: Exception) {
            System.err.println("xmpp $what failed: $e")
        }
    }

    /** Sends `<message type='headline'>` with [text] to a user's bare JID. */
    fun headline(to: String, text: String) = safe("headline") { c ->
        c.sendStanza(c.stanzaFactory.buildMessageStanza().to(JidCreate.entityBareFrom(to)).ofType(Message.Type.headline).setBody(text).build())
    }

    /** Whether user id is muted in a room (set by the REST side); muted users who (re)join lose their voice. */
    var isMuted: (String, Long) -> Boolean = { _, _ -> false }

    private fun room(c: XMPPTCPConnection, jid: String): MultiUserChat {
        val muc = MultiUserChatManager.getInstanceFor(c).getMultiUserChat(JidCreate.entityBareFrom(jid))
        if (!muc.isJoined) {
            muc.addParticipantListener { p ->
                val n = p.from.resourceOrEmpty
                val id = n.toString().substringBefore('~').removePrefix("u").toLongOrNull() ?: return@addParticipantListener
                if (p.isAvailable && MUCUser.from(p)?.item?.role == MUCRole.participant && synchronized(Store) { isMuted(jid, id) })
                    runCatching { muc.revokeVoice(n) }
            }
            muc.createOrJoin(nick)?.makeInstant()
        }
        return muc
    }

    /** Creates (or joins) a persistent room; [membersOnly] for private groups, [title] as its name. */
    fun createRoom(jid: String, title: String, membersOnly: Boolean, owner: String?) = safe("create $jid") { c ->
        val muc = room(c, jid)
        val form = muc.configurationForm.fillableForm
        form.setAnswer("muc#roomconfig_persistentroom", true)
        if (title.isNotEmpty()) form.setAnswer("muc#roomconfig_roomname", title)
        form.setAnswer("muc#roomconfig_membersonly", membersOnly)
        form.setAnswer("muc#roomconfig_publicroom", !membersOnly)
        muc.sendConfigurationForm(form)
        if (owner != null) muc.grantOwnership(JidCreate.bareFrom(owner))
    }

    /** Sets a MUC affiliation: owner, admin, member, none or outcast. */
    fun affiliate(roomJid: String, user: String, aff: String) = safe("affiliate $roomJid $user $aff") { c ->
        val muc = room(c, roomJid)
        val j = JidCreate.bareFrom(user)
        when (aff) {
            "owner" -> muc.grantOwnership(j)
            "admin" -> muc.grantAdmin(j)
            "member" -> muc.grantMembership(j)
            "outcast" -> muc.banUser(j, "")
            else -> muc.revokeMembership(j)
        }
    }

    /** Sets [role] (visitor, participant, none = kick) for every occupant of [userId] (nicks `u<id>` or `u<id>~res`). */
    fun role(roomJid: String, userId: Long, role: String) = safe("role $roomJid $userId $role") { c ->
        val muc = room(c, roomJid)
        for (occ in muc.occupants) {
            val n = occ.resourceOrEmpty
            if (n.toString().substringBefore('~') != "u$userId") continue
            when (role) {
                "visitor" -> muc.revokeVoice(n)
                "participant" -> muc.grantVoice(n)
                else -> muc.kickParticipant(n, "")
            }
        }
    }

    /** Occupants' nick bases (u<id>) currently in the room. */
    fun occupants(roomJid: String): List<String> {
        val out = mutableListOf<String>()
        safe("occupants $roomJid") { c -> room(c, roomJid).occupants.forEach { out += it.resourceOrEmpty.toString().substringBefore('~') } }
        return out
    }

    fun destroy(roomJid: String) = safe("destroy $roomJid") { c -> room(c, roomJid).destroy("dissolved", null) }
}
