package com.belraren.udpvideo.message;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class Utils {

    /**
     * The address of a dotted IPv4 text; null gives the loopback address.
     */
    public static InetAddress getByAddress(String ip) throws UnknownHostException {
        // A literal address is parsed without a lookup, while a host name would be resolved.
        return InetAddress.getByName(ip);
    }
}
