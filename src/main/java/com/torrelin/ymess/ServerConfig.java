package com.torrelin.ymess;

/**
 * Where the messaging server is. The system property "ymess.server" (host or host:port) names
 * it; without it the service's own host and its usual ports are used.
 */
public final class ServerConfig {
    public static final String SETTING = "ymess.server";

    private static final String DEFAULT_HOST = "scs.msg.yahoo.com";

    private static final int[] DEFAULT_PORTS = {5050, 80, 23, 25};

    private ServerConfig() {
    }

    /**
     * The host named by a "host[:port]" location, or null for none.
     */
    public static String parseLocation(String location) {
        if (location == null || location.trim().length() == 0) {
            return null;
        }
        location = location.trim();
        if (location.indexOf(':') >= 0) {
            return location.substring(0, location.indexOf(':'));
        }
        return location;
    }

    public static String getHost() {
        String host = parseLocation(System.getProperty(SETTING));
        return host == null ? DEFAULT_HOST : host;
    }

    public static int getDefaultPort() {
        return getPorts()[0];
    }

    /**
     * A port named in the setting is the only one tried.
     */
    public static int[] getPorts() {
        String location = System.getProperty(SETTING);
        if (parseLocation(location) != null && location.indexOf(':') >= 0) {
            return new int[] {Integer.parseInt(location.substring(location.indexOf(':') + 1).trim())};
        }
        return DEFAULT_PORTS;
    }
}
