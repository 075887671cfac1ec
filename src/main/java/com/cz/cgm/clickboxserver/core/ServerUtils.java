package com.cz.cgm.clickboxserver.core;

import java.net.InetAddress;

public class ServerUtils {

    /**
     * Name of this machine: COMPUTERNAME, else the local host name, else "localhost".
     */
    public static String getMachineName() {
        String name = System.getenv("COMPUTERNAME");
        if (name != null && !name.isEmpty()) {
            return name;
        }
        try {
            return InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            return "localhost";
        }
    }
}
