/*
 * Returns the first non-loopback IPv4 or IPv6 address, in the order the network interfaces
 * enumerate, as text, or an empty string when none matches or the lookup throws.
 */
package com.torravik.cubiio2.helper

import java.net.NetworkInterface
import java.util.Collections

object IpHelper {
    fun getIPAddress(useIPv4: Boolean): String {
        try {
            val interfaces = Collections.list(NetworkInterface.getNetworkInterfaces())
            for (intf in interfaces) {
                val addrs = Collections.list(intf.inetAddresses)
                for (addr in addrs) {
                    if (!addr.isLoopbackAddress) {
                        val sAddr = addr.hostAddress
                        // The family is judged from the text form, where only IPv6 contains a
                        // colon.
                        val isIPv4 = sAddr.indexOf(':') < 0
                        // Addresses of the other family are skipped, not returned.
                        if (useIPv4) {
                            if (isIPv4) {
                                return sAddr
                            }
                        } else {
                            if (!isIPv4) {
                                val delim = sAddr.indexOf('%') // drop ip6 zone suffix
                                // IPv6 results are uppercased.
                                return if (delim < 0) sAddr.uppercase() else sAddr.substring(
                                    0,
                                    delim
                                ).uppercase()
                            }
                        }
                    }
                }
            }
        } catch (ignored: Exception) { } // errors fall through to an empty address
        return ""
    }
}
