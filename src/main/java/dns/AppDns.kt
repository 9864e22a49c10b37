package dns

import okhttp3.Dns
import java.net.InetAddress

class AppDns : Dns {
    override fun lookup(hostname: String): List<InetAddress> = TODO()
}
