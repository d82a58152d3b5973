/*
 * Resolves hostnames with the system resolver, then reorders the addresses so that shorter address
 * strings, usually IPv4, come before longer ones, usually IPv6.
 */
package com.dorvodex.arthour.net

import java.net.InetAddress
import okhttp3.Dns

class MyDnsHelper : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        //调整ipv6和ipv4顺序 ipv6始终在后
        val addressList = Dns.SYSTEM.lookup(hostname)
        if (addressList.size > 1) {
            for (i in addressList.indices) {
                for (j in i + 1 until addressList.size) {
                    if (addressList.get(i).hostAddress.length > addressList.get(j).hostAddress.length) {
                        val temp = addressList.get(j)
                        addressList.set(j, addressList.get(i))
                        addressList.set(i, temp)
                    }
                }
            }
        }
        return addressList
    }
}
