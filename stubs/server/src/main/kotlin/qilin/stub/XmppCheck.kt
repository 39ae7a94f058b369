// Small working replacement of Qilin's REST server for local runs and tests: a login check against Prosody.
package qilin.stub

import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.StanzaListener
import org.jivesoftware.smack.filter.MessageTypeFilter
import org.jivesoftware.smack.packet.Message
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration

/**
 * `java -cp qilin-stub-server.jar qilin.stub.XmppCheckKt <local> <password> [seconds]`: logs in to 127.0.0.1:5222 as
 * `<local>@im.localhost` like the app does (plain TCP), prints `login ok`, then prints each headline body received
 * within [seconds] (default 0). Exit code 1 when the login fails.
 */
fun main(args: Array<String>) {
    val cfg = XMPPTCPConnectionConfiguration.builder().setXmppDomain(DOMAIN).setHost("127.0.0.1").setPort(5222)
        .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled).setUsernameAndPassword(args[0], args[1]).setResource("check").build()
    val conn = XMPPTCPConnection(cfg)
    try {
        conn.connect().login()
    } catch (e: Exception) {
        println("login failed: $e"); kotlin.system.exitProcess(1)
    }
    println("login ok ${conn.user}")
    conn.addAsyncStanzaListener(StanzaListener { println("headline ${(it as Message).body}") }, MessageTypeFilter.HEADLINE)
    Thread.sleep((args.getOrNull(2)?.toLong() ?: 0) * 1000)
    conn.disconnect()
}
