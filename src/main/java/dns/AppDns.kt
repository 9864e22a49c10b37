/*
 * Resolves every hostname with OkHttp's system resolver, passing its addresses or
 * UnknownHostException through unchanged.
 */
package dns

import okhttp3.Dns
import java.net.InetAddress

/** 应用的域名解析：交给系统解析 */
class AppDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> = Dns.SYSTEM.lookup(hostname)
}
